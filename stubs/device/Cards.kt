// Device stand-in: MIFARE Classic 1K cards in memory (16 sectors x 4 blocks x 16 bytes, keyed by
// UID) and a Robolectric shadow of android.nfc.tech.MifareClassic that reads and writes them. A
// ticket's code sits in sector 2, block 1 (block 9), NUL-padded. Shared by the tests and the console.
package co.mz.etickets.stubs

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

/**
 * Cards live only in this process's map, keyed by upper-case UID hex; looking up an unknown UID
 * creates a blank card, so any tapped UID reads as an existing card.
 */
object Cards {
    val cards = HashMap<String, Array<ByteArray>>()

    fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }

    fun card(uidHex: String): Array<ByteArray> = cards.getOrPut(uidHex.uppercase()) {
        Array(64) { b ->   // sector trailers: key A and key B are the default FF..FF
            if (b % 4 == 3) ByteArray(6) { -1 } + byteArrayOf(0xFF.toByte(), 0x07, 0x80.toByte(), 0x69) + ByteArray(6) { -1 }
            else ByteArray(16)
        }
    }

    /** The code held in sector 2, block 1, or "" for a blank card. */
    fun code(uidHex: String) = card(uidHex)[9].takeWhile { it != 0.toByte() }.toByteArray().toString(Charsets.UTF_8)

    /** A card holding [code] (a new blank card when code is null), as its UID. */
    fun issue(code: String?): String {
        val uid = if (code == null) "B%07X".format(cards.size) else "%08X".format(code.hashCode())
        val block = card(uid)[9]
        if (code != null) { block.fill(0); code.toByteArray().copyInto(block, 0, 0, minOf(16, code.length)) }
        return uid
    }

    /** A Tag that MifareClassic.get() accepts: NFC_A (SAK 0x08, 1K) + MIFARE_CLASSIC. */
    fun tag(uidHex: String): Tag {
        val uid = uidHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val nfcA = Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(0x04, 0x00)) }
        return Tag.createMockTag(uid, intArrayOf(TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC), arrayOf(nfcA, Bundle()), 0L)
    }

    /** The intent the NFC foreground dispatch hands to the resumed screen when the card is tapped. */
    fun tapIntent(uidHex: String) =
        Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(uidHex))
}

/** MifareClassic over [Cards]: connect/close come from ShadowBasicTagTechnology. */
@Implements(MifareClassic::class)
class ShadowMifareClassic : ShadowBasicTagTechnology() {
    @RealObject lateinit var real: MifareClassic
    private var authSector = -1

    private fun mem() = Cards.card(Cards.hex(real.tag.id))
    private fun auth(sector: Int, key: ByteArray, offset: Int): Boolean {
        if (!isConnected()) throw IllegalStateException("Call connect() first!")
        val trailer = mem()[sector * 4 + 3]
        authSector = if (key.contentEquals(trailer.copyOfRange(offset, offset + 6))) sector else -1
        return authSector == sector
    }
    private fun checkBlock(block: Int) {
        if (!isConnected()) throw IllegalStateException("Call connect() first!")
        if (block / 4 != authSector) throw IOException("Transceive failed")
    }

    @Implementation protected fun authenticateSectorWithKeyA(sector: Int, key: ByteArray) = auth(sector, key, 0)
    @Implementation protected fun authenticateSectorWithKeyB(sector: Int, key: ByteArray) = auth(sector, key, 10)
    /**
     * Unlike a real card, a read here returns key A as stored, and writes reach block 0 and the
     * sector trailers, because the access bits are never checked.
     */
    @Implementation protected fun readBlock(block: Int): ByteArray { checkBlock(block); return mem()[block].copyOf() }
    @Implementation protected fun writeBlock(block: Int, data: ByteArray) {
        require(data.size == 16) { "must write 16-bytes" }
        checkBlock(block); data.copyInto(mem()[block])
    }
}
