/*
 * Base for the app's Robolectric tests. Each test starts with a freshly reset backend, no issued
 * cards, NFC and camera available, and media playback that needs no files. The app's background
 * work runs on real threads and posts to the main looper, which runs only when a test idles it.
 * For that reason waitFor keeps idling and polling until a condition holds, and the screen helpers
 * follow the intents a shadow activity records.
 */
package co.mz.etickets

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.stubs.Backend
import co.mz.etickets.stubs.Cards
import co.mz.etickets.stubs.ShadowMifareClassic
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * The device around the app: the backend stand-in (seeded afresh for each test), NFC with MIFARE
 * cards, media, and a Sunmi printer. Every test class shares this one configuration, so all run in
 * one Robolectric sandbox with one backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMifareClassic::class])
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("user_session_etickets", Context.MODE_PRIVATE)

    @Before
    fun device() {
        // Each test begins with a reset backend and no issued cards, so no test sees another's
        // tickets or cards.
        Backend.start()
        Backend.reset()
        Cards.cards.clear()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Supplies default media info for any source, so the app's sounds play without real files.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowBuild.setManufacturer("SUNMI")
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
    }

    fun ticket(code: String) = Backend.tickets.first { it.codigo == code }

    /** A stored session of a seeded user, as a sign-in leaves it. */
    fun session(userId: Int) {
        // Writes the same keys LoginActivity stores, taking nome and access_mode from the seeded
        // user and the event fields from the seeded event. commit makes them visible before a
        // screen starts.
        val u = Backend.users.first { it.getInt("id") == userId }
        prefs.edit().putBoolean("isLogged", true).putString("id", "$userId").putString("nome", u.getString("nome"))
            .putString("event_id", Backend.event.getInt("id").toString()).putString("event_name", Backend.event.getString("name"))
            .putString("access_mode", u.getString("access_mode"))
            .putString("event_payment_method", Backend.event.getString("payment_method")).commit()
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup()

    /** Opens the screen [from] starts next, as Android would. */
    fun follow(from: Activity) = open(waitForStart(from))

    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent) = start(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /** Lets background work finish and its posted results show, until [done] holds. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // Gives up after 10 s of wall time, sleeping 20 ms between polls so background threads can
        // progress.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The next screen [from] starts, once it has started one. */
    fun waitForStart(from: Activity): Intent {
        waitFor("a started screen") { shadowOf(from).peekNextStartedActivity() != null }
        // The peek waits without consuming, then nextStartedActivity removes the intent, so the
        // next call sees the following start.
        return shadowOf(from).nextStartedActivity
    }
    val Intent.screen get() = component!!.shortClassName

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    fun waitForDialog(): String {
        waitFor("a dialog") { dialog()?.isShowing == true }
        return shadowOf(dialog()).message.toString()
    }
    fun clickDialog(which: Int) {
        dialog()!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)

    /** Taps a card holding [code] (a blank card when null) on the screen of [c]. */
    fun tap(c: ActivityController<out Activity>, code: String?): String {
        val uid = Cards.issue(code)
        // Delivers the card to the running activity as a new intent.
        c.newIntent(Cards.tapIntent(uid))
        return uid
    }

    /** Row [pos] of a list, laid out as on a phone screen. */
    fun RecyclerView.row(pos: Int): View {
        // Laying the list out at 1080 by 4000 px creates holders for the visible rows. Without a
        // layout, findViewHolderForAdapterPosition returns null.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }
    fun Activity.rows(id: Int) = findViewById<RecyclerView>(id).adapter!!.itemCount
    fun Activity.rowText(id: Int, pos: Int, field: Int) = findViewById<RecyclerView>(id).row(pos).findViewById<TextView>(field).text.toString()

    /** What the Sunmi printer stand-in prints while [block] runs. */
    fun printed(block: () -> Unit): String {
        val out = System.out
        val buffer = java.io.ByteArrayOutputStream()
        System.setOut(java.io.PrintStream(buffer, true))
        // System.out is restored even if block throws.
        try { block() } finally { System.setOut(out) }
        return buffer.toString()
    }

    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** Opens [cls] and leaves it while the backend holds its answer back, then lets the answer come. */
    fun leaveEarly(cls: Class<out Activity>) {
        // Holding the Backend lock keeps the answer back while the screen is paused, stopped and
        // destroyed. The loop then gives the answer about one second, 50 × 20 ms, to arrive at the
        // destroyed screen.
        synchronized(Backend) { start(cls).pause().stop().destroy() }
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

}
