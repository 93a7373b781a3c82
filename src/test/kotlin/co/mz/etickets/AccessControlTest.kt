/*
 * Drives the access-control screens against the seeded backend and simulated MIFARE cards. It
 * covers wedge and camera scanning, the valid, used and invalid result screens, admitting or
 * re-pairing tickets by card, card verification, the participant lists and the polled progress
 * figures. Users 1 and 2 differ in their stored access_mode, which decides whether a valid scan
 * admits the ticket at once or waits for a card.
 */
package co.mz.etickets

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import co.mz.etickets.accesscontrol.BilheteValidadoActivity
import co.mz.etickets.accesscontrol.DigitalizarActivity
import co.mz.etickets.accesscontrol.MeusAdmitidosActivity
import co.mz.etickets.accesscontrol.ParticipantesActivity
import co.mz.etickets.accesscontrol.ProgressoActivity
import co.mz.etickets.accesscontrol.VerificarNFCActivity
import co.mz.etickets.stubs.Backend
import co.mz.etickets.stubs.Camera
import co.mz.etickets.stubs.Cards
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccessControlTest : AppTest() {
    /** Types [code] as a keyboard-wedge scanner does; returns the result screen it opens. */
    private fun scan(code: String): Intent {
        val d = start(DigitalizarActivity::class.java).get()
        // Advancing the main looper 300 ms lets the screen act on the typed code before the test
        // waits for the next screen.
        d.type(R.id.txtScanner, code)
        later(300)
        return waitForStart(d)
    }

    @Test
    fun aValidTicketIsAdmittedInQrModeAndContinueReturnsToTheScanner() {
        session(1)
        val valid = scan("TK-0001")
        assertEquals(".accesscontrol.BilheteValidoActivity", valid.screen)
        val screen = open(valid).get()
        assertEquals("João Mabunda", screen.text(R.id.txtComprador))
        assertEquals("Normal", screen.text(R.id.txtItem))
        // Following on from the valid screen admits the ticket, and the backend records user 1 in
        // admittedBy.
        val done = follow(screen).get()
        assertEquals(BilheteValidadoActivity::class.java, done.javaClass)
        assertEquals(1, ticket("TK-0001").admittedBy)
        done.click(R.id.btnContinuar)
        assertEquals(".accesscontrol.DigitalizarActivity", shadowOf(done).nextStartedActivity.screen)
    }

    @Test
    fun aCodeScannedWhileOneIsCheckedIsDroppedNotJoinedToTheNext() {
        session(1)
        val d = start(DigitalizarActivity::class.java).get()
        // Holding the Backend lock keeps the first check's answer back, so the second code arrives
        // mid-check and must be cleared from the field rather than appended.
        synchronized(Backend) {
            d.type(R.id.txtScanner, "TK-0001")
            later(300)
            d.findViewById<EditText>(R.id.txtScanner).append("TK-0002")
            later(300)
            assertEquals("", d.text(R.id.txtScanner))
        }
        // Once the lock is released, only the first code reaches the result screen.
        assertEquals("TK-0001", waitForStart(d).getStringExtra("codigo"))
    }

    @Test
    fun theCameraDecodesATicketWhileItIsOn() {
        session(1)
        val d = start(DigitalizarActivity::class.java).get()
        d.click(R.id.btnCamera)
        assertEquals(View.VISIBLE, d.barcodeView.visibility)
        Camera.decode(d.barcodeView, "TK-0002")
        assertEquals(".accesscontrol.BilheteValidoActivity", waitForStart(d).screen)
    }

    @Test
    fun usedAndUnknownTicketsOpenTheirScreens() {
        session(1)
        val used = scan("TK-0003")
        assertEquals(".accesscontrol.BilheteUsadoActivity", used.screen)
        // The used screen is told who admitted the ticket earlier.
        assertEquals("Bruno Cartão", used.getStringExtra("scanned_by"))
        assertEquals(".accesscontrol.BilheteInvalidoActivity", scan("XX-9999").screen)
    }

    @Test
    fun inNfcModeATappedCardGetsTheCodeAndTheTicketIsAdmitted() {
        session(2)
        val c = open(scan("TK-0002"))
        // In card mode a valid scan alone does not admit the ticket. The blank card tapped next is
        // written with the ticket's code, and only then is the ticket admitted.
        assertNull(ticket("TK-0002").admittedBy)
        val uid = tap(c, null)
        assertEquals("TK-0002", Cards.code(uid))
        assertEquals(BilheteValidadoActivity::class.java.name, waitForStart(c.get()).component!!.className)
        assertEquals(2, ticket("TK-0002").admittedBy)
    }

    @Test
    fun aCardAlreadyLinkedToTheEventIsRefused() {
        session(2)
        val c = open(scan("TK-0001"))
        // The card already holds another ticket of this event, so the tap is refused, the card
        // keeps its code and the ticket stays unadmitted.
        val uid = tap(c, "TK-0003")
        assertEquals("Este cartão já está vinculado a este evento", waitForDialog())
        assertEquals("TK-0003", Cards.code(uid))
        assertNull(ticket("TK-0001").admittedBy)
    }

    @Test
    fun aUsedTicketIsPairedToANewCardOnConfirmation() {
        session(2)
        val c = open(scan("TK-0003"))
        val uid = tap(c, null)
        // A used ticket on a blank card asks for confirmation, and confirming writes the ticket's
        // code to the card.
        assertEquals("Reemparelhar Pulseira", shadowOf(dialog()).title)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(".accesscontrol.BilheteValidadoActivity", waitForStart(c.get()).screen)
        assertEquals("TK-0003", Cards.code(uid))
    }

    @Test
    fun aCardCheckThatFailsIsReportedAndTheCardIsLeftAsItWas() {
        // The card-check endpoint answers 500, so after confirmation the failure is reported and
        // the card keeps its code.
        Backend.faults["cartao-nfc/verificar-cartao.php"] = 500 to "Internal Server Error"
        session(2)
        val c = open(scan("TK-0003"))
        val uid = tap(c, "TK-0001")
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Erro ao verificar cartão", waitForDialog())
        assertEquals("TK-0001", Cards.code(uid))
    }

    @Test
    fun aCardWhoseKeyBDiffersIsStillRead() {
        session(2)
        val c = start(VerificarNFCActivity::class.java)
        val uid = Cards.issue("TK-0003")
        // Overwrites bytes 10 to 15 of block 11 of the issued card. The tap must still resolve to
        // the used-ticket screen.
        Cards.card(uid)[11].fill(0x11, 10, 16)
        c.newIntent(Cards.tapIntent(uid))
        assertEquals(".accesscontrol.BilheteUsadoActivity", waitForStart(c.get()).screen)
    }

    @Test
    fun verifyingACardShowsTheAdmittedTicket() {
        session(2)
        val c = start(VerificarNFCActivity::class.java)
        tap(c, "TK-0003")
        val details = waitForStart(c.get())
        assertEquals(".accesscontrol.BilheteUsadoActivity", details.screen)
        assertEquals("Pedro Langa", details.getStringExtra("comprador"))
        assertEquals("Bruno Cartão", details.getStringExtra("scanned_by"))
    }

    @Test
    fun verifyingACardCheckedBeforeUnknownOrNotAdmitted() {
        session(2)
        val c = start(VerificarNFCActivity::class.java)
        // Walks the verify outcomes in turn: a card checked before, an unknown code, a ticket not
        // yet admitted, and an ok reply without data.
        tap(c, "TK-0004")
        assertEquals(".accesscontrol.NfcUsadoActivity", waitForStart(c.get()).screen)
        tap(c, "XX-9999")
        assertEquals(".accesscontrol.NfcInvalidoActivity", waitForStart(c.get()).screen)
        tap(c, "TK-0001")
        assertEquals("Bilhete ainda não admitido", waitForDialog())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // The missing data key makes the screen's parse throw, and the exception text reaches the
        // dialog.
        Backend.faults["cartao-nfc/buscar-dados-cartao.php"] = 200 to """{"status":"ok"}"""
        tap(c, "TK-0003")
        assertEquals("Erro ao buscar dados do bilhete: No value for data", waitForDialog())
    }

    @Test
    fun participantsAreListedAndATappedCardNarrowsTheList() {
        session(1)
        val c = start(ParticipantesActivity::class.java)
        val a = c.get()
        // All four seeded tickets are listed, and a tapped card narrows the list to that card's
        // ticket.
        waitFor("the participants") { a.rows(R.id.recyclerView) == 4 }
        tap(c, "TK-0002")
        waitFor("the card's ticket") { a.rows(R.id.recyclerView) == 1 }
        assertEquals("Maria Cossa", a.rowText(R.id.recyclerView, 0, R.id.txtName))
    }

    @Test
    fun myAdmittedListsOnlyMineAndATappedCardNarrowsTheList() {
        session(2)
        val c = start(MeusAdmitidosActivity::class.java)
        val a = c.get()
        // Only TK-0003 is listed for user 2 at first. A tapped card then puts its own ticket in
        // the first row.
        waitFor("my admitted") { a.rows(R.id.recyclerView) == 1 }
        assertEquals("TK-0003", a.rowText(R.id.recyclerView, 0, R.id.txtCodigo))
        tap(c, "TK-0004")
        waitFor("the card's ticket") { a.rowText(R.id.recyclerView, 0, R.id.txtCodigo) == "TK-0004" }
        assertEquals("Rosa Tembe", a.rowText(R.id.recyclerView, 0, R.id.txtName))
    }

    @Test
    fun progressIsPolledEveryFiveSeconds() {
        session(1)
        val a = start(ProgressoActivity::class.java).get()
        // With 4 issued and 2 admitted, progress is 2/4 = 50%. Admitting TK-0001 as user 1 and
        // advancing 5 s makes the next poll show 3/4 = 75%.
        waitFor("the figures") { a.text(R.id.txtTotalEmitido) == "4" }
        assertEquals("2", a.text(R.id.txtAdmitidos))
        assertEquals("2", a.text(R.id.txtBilhetesPorValidar))
        assertEquals("1", a.text(R.id.txtMeusAdmitidos))
        assertEquals("50%", a.text(R.id.txtProgressoEvento))
        ticket("TK-0001").admittedBy = 1
        later(5000)
        waitFor("the next poll") { a.text(R.id.txtProgressoEvento) == "75%" }
        assertEquals("2", a.text(R.id.txtMeusAdmitidos))
    }
}
