/*
 * Drives the login screen through one helper: start it, fill email and password, press the button,
 * and hand back the activity. Each test judges the outcome by its effects together: which home
 * screen starts, which keys land in prefs, and whether a dialog appears. A refused or incomplete
 * sign-in must leave isLogged false and start nothing.
 */
package co.mz.etickets

import co.mz.etickets.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /**
     * Returns the activity right after the click, before any reply has arrived, so callers wait
     * for the outcome through waitForStart or waitForDialog.
     */
    private fun signIn(email: String, password: String): LoginActivity {
        val a = start(LoginActivity::class.java).get()
        a.type(R.id.edtEmail, email)
        a.type(R.id.edtPassword, password)
        a.click(R.id.btnLogin)
        return a
    }

    @Test
    fun signInStoresTheSessionAndOpensTheHomeOfTheArea() {
        val a = signIn("nfc@etickets.example", "nfc123")
        assertEquals(".accesscontrol.AccessControlHomeActivity", waitForStart(a).screen)
        // Every value except isLogged is read with getString, because Backend's login route sends
        // id and event_id as text ("2", "7").
        assertEquals(true, prefs.getBoolean("isLogged", false))
        assertEquals("2", prefs.getString("id", null))
        assertEquals("Bruno Cartão", prefs.getString("nome", null))
        assertEquals("7", prefs.getString("event_id", null))
        assertEquals("Festival da Marrabenta", prefs.getString("event_name", null))
        assertEquals("NFC", prefs.getString("access_mode", null))
        assertEquals("OFFLINE", prefs.getString("event_payment_method", null))
    }

    @Test
    fun eachAreaOpensItsOwnHome() {
        val homes = mapOf(
            "bilheteira" to ".boxoffice.BoxOfficeHomeActivity", "loja" to ".shop.ShopHomeActivity",
            "recarga" to ".topup.TopUpHomeActivity", "levantamento" to ".cashout.CashoutHomeActivity",
        )
        // Each area's credentials follow one pattern: the email starts with the area name and the
        // password is that name followed by 123. So one map drives four sign-ins, and each must
        // open the home tied to its area.
        for ((who, home) in homes) assertEquals(home, waitForStart(signIn("$who@etickets.example", "${who}123")).screen)
    }

    @Test
    fun anEmptyFieldIsMarkedAndNothingIsSent() {
        val a = signIn("", "porta123")
        assertNotNull(a.findViewById<android.widget.EditText>(R.id.edtEmail).error)
        val b = signIn("porta@etickets.example", "")
        assertNotNull(b.findViewById<android.widget.EditText>(R.id.edtPassword).error)
        // The pause and later(100) give any request that was wrongly sent time to answer, so the
        // null dialog below means none was sent rather than none yet.
        Thread.sleep(300)
        later(100)
        assertNull(dialog())
        assertNull(shadowOf(b).nextStartedActivity)
        assertFalse(prefs.getBoolean("isLogged", false))
    }

    @Test
    fun aWrongPasswordShowsTheServerMessageAndStoresNoSession() {
        val a = signIn("porta@etickets.example", "errada")
        // This is the message Backend's login route returns when no user matches both fields.
        assertEquals("Email ou palavra-passe inválidos", waitForDialog())
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(prefs.getBoolean("isLogged", false))
    }
}
