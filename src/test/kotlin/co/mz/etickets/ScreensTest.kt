/*
 * Opens every activity in the manifest with a session and checks that none finishes itself. Also
 * checks that screens that load data show no dialog when their request fails after the user has
 * left.
 */
package co.mz.etickets

import android.app.Activity
import co.mz.etickets.accesscontrol.AccessControlHomeActivity
import co.mz.etickets.boxoffice.TotalBilheteVendidoActivity
import co.mz.etickets.shop.TotalVendidoActivity
import co.mz.etickets.shop.VendasActivity
import co.mz.etickets.stubs.Backend
import co.mz.etickets.topup.TopUpHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreensTest : AppTest() {
    /**
     * Only relative names starting with a dot match, and each becomes a full class name under
     * co.mz.etickets, so an entry written with its full name is not counted.
     */
    private fun declared(): List<String> = Regex("android:name=\"\\.([\\w.]+)\"")
        .findAll(java.io.File("src/main/AndroidManifest.xml").readText()).map { "co.mz.etickets." + it.groupValues[1] }.toList()

    @Test
    fun everyDeclaredScreenOpensWithASession() {
        session(1)
        val screens = declared()
        assertEquals(35, screens.size)
        for (name in screens) {
            @Suppress("UNCHECKED_CAST")
            val a = start(Class.forName(name) as Class<Activity>).get()
            assertTrue(name, !a.isFinishing)
        }
    }

    @Test
    fun aScreenLeftBeforeItsFailedAnswerShowsNoDialog() {
        session(1)
        for (call in listOf("venda/total-vendido.php", "venda/lista-venda.php", "bilhete/total-vendido.php"))
            // Faults are keyed by the path after the API prefix; Backend then answers status 500
            // with this body instead of applying its rules.
            Backend.faults[call] = 500 to "Internal Server Error"
        for (screen in listOf(AccessControlHomeActivity::class.java, TotalVendidoActivity::class.java, VendasActivity::class.java,
            TopUpHomeActivity::class.java, TotalBilheteVendidoActivity::class.java)) {
            leaveEarly(screen)
            assertNull(screen.simpleName, dialog())
        }
    }
}
