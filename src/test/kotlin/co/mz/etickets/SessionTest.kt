/*
 * Covers the session's life on the screens. It checks sign-out through a confirmation dialog, the
 * redirect to login when a guarded screen opens without a session, and the header a home fills in.
 * Sign-out is checked by three effects: every pref removed, the login screen started, and the task
 * cleared so Back cannot return to the home.
 */
package co.mz.etickets

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import co.mz.etickets.accesscontrol.AccessControlHomeActivity
import co.mz.etickets.accesscontrol.DigitalizarActivity
import co.mz.etickets.accesscontrol.ProgressoActivity
import co.mz.etickets.boxoffice.BoxOfficeHomeActivity
import co.mz.etickets.boxoffice.CestaBilheteActivity
import co.mz.etickets.cashout.CashoutHomeActivity
import co.mz.etickets.cashout.TotalRetiradoActivity
import co.mz.etickets.login.LoginActivity
import co.mz.etickets.shop.CestaActivity
import co.mz.etickets.shop.ShopHomeActivity
import co.mz.etickets.shop.TotalVendidoActivity
import co.mz.etickets.topup.RecarregarActivity
import co.mz.etickets.topup.TopUpHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SessionTest : AppTest() {
    @Test
    fun signOutAsksThenClearsTheSessionAndOpensLogin() {
        session(4)
        val home = start(ShopHomeActivity::class.java).get()
        home.click(R.id.btnTerminar)
        assertEquals("Deseja realmente sair do E-Tickets Pro?", shadowOf(dialog()).message)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // The whole prefs map must be empty, not just isLogged false, so sign-out drops every
        // stored key.
        assertTrue(prefs.all.isEmpty())
        val login = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun aGuardedScreenWithoutASessionGoesToLogin() {
        val guarded = listOf(
            AccessControlHomeActivity::class.java, DigitalizarActivity::class.java, ProgressoActivity::class.java,
            BoxOfficeHomeActivity::class.java, CestaBilheteActivity::class.java, CashoutHomeActivity::class.java,
            TotalRetiradoActivity::class.java, ShopHomeActivity::class.java, CestaActivity::class.java,
            TotalVendidoActivity::class.java, TopUpHomeActivity::class.java, RecarregarActivity::class.java,
        )
        for (cls in guarded) {
            // Only create() runs, so each screen must find the missing session during onCreate,
            // finish itself and start login before it is ever shown.
            val a: Activity = Robolectric.buildActivity(cls).create().get()
            assertTrue(cls.simpleName, a.isFinishing)
            assertEquals(cls.simpleName, LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theHomeHeaderShowsUserEventModeDateAndStore() {
        session(5)
        val home = start(TopUpHomeActivity::class.java).get()
        // The store name arrives with a later reply, so the test waits for it before reading the
        // other header fields.
        waitFor("the store name") { home.text(R.id.txtLoja) == "Banca de Recargas" }
        assertEquals("Eva Recarga", home.text(R.id.txtUserName))
        assertEquals("Festival da Marrabenta", home.text(R.id.txtEventName))
        assertEquals("Leitura: NFC", home.text(R.id.txtModoLeitura))
        // Only the shape is checked (two, two and four digits, then hour and minute) because the
        // value is the current time.
        assertTrue(home.text(R.id.txtDataAtual).matches(Regex("\\d{2}/\\d{2}/\\d{4} - \\d{2}:\\d{2}")))
    }
}
