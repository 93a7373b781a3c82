// Device stand-in start (not part of the app): runs the app under Robolectric from its launcher,
// LoginActivity, against the backend stand-in, and does the device's part for a person at the
// console: it opens started screens on a back stack as Android does, taps MIFARE cards, lets the
// camera decode a code, draws screenshots. Sunmi printer present, NFC present. Commands, one a
// line, from standard input (stubs/console.sh starts it; README lists the commands).
package co.mz.etickets.stubs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.login.LoginActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Runs ConsoleRun's single test under JUnit, prints each failure's trace to standard error, and
 * exits with 1 on failure and 0 otherwise. ConsoleRun keeps its own stack of activity controllers:
 * after every command it settles for 400 ms, and during that time follow() pushes screens for
 * started intents and pops finished ones. screen() then lays out and prints the top screen's
 * views, any showing dialog and any toast that is new since the last print.
 */
object ConsoleMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(ConsoleRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowMifareClassic::class], qualifiers = "w360dp-h640dp-xhdpi")
class ConsoleRun {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val top get() = stack.last().get()
    private val stopped = HashSet<ActivityController<out Activity>>()
    private var toasts = 0

    @Test
    fun console() {
        Backend.start()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowBuild.setManufacturer("SUNMI")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        stack += Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup()
        println("READY: type ID TEXT | click ID or LABEL [N] | card [CODE] | scan CODE | back | wait MS | shot FILE.png | quit")
        settle(400)
        screen()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            if (line == "quit") break
            try {
                command(line)
            } catch (e: Throwable) {
                println("ERROR $e")
            }
            if (stack.isEmpty()) { println("(the app has closed)"); break }
            screen()
        }
        println("BYE")
    }

    private fun command(line: String) {
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (cmd) {
            "type" -> (view(arg.substringBefore(' ')) as? TextView ?: error("no field ${arg.substringBefore(' ')}"))
                .setText(arg.substringAfter(' ', ""))
            "click" -> click(arg)
            "card" -> {
                val adapter = NfcAdapter.getDefaultAdapter(app)
                val uid = Cards.issue(arg.ifEmpty { null })
                // Only the screen holding foreground dispatch gets the tap; Android would instead
                // route an undispatched tag through intent filters.
                if (shadowOf(adapter).enabledActivity !== top) println("(this screen does not read cards)")
                else stack.last().newIntent(Cards.tapIntent(uid))
                println("(card $uid holds \"${Cards.code(uid)}\")")
            }
            "scan" -> {
                val camera = views(top.window.decorView).filterIsInstance<DecoratedBarcodeView>().firstOrNull { it.isShown }
                if (camera == null) println("(the camera is off)") else Camera.decode(camera, arg)
            }
            "back" -> top.onBackPressed()
            "wait" -> settle(arg.toLongOrNull() ?: 1000)
            "shot" -> println("(wrote ${shot(File(arg))})")
            else -> println("? $cmd")
        }
        settle(400)
    }

    private fun click(arg: String) {
        val n = arg.substringAfterLast(' ', "").toIntOrNull()
        val label = if (n == null) arg else arg.substringBeforeLast(' ')
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (dialog != null && dialog.isShowing) {
            val button = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
                .map { dialog.getButton(it) }.firstOrNull { it != null && it.isShown && it.text.toString() == label }
            if (button != null) { button.performClick(); return }
        }
        val all = views(top.window.decorView).filter { it.isShown }
        val hits = all.filter { it.id != View.NO_ID && idName(it) == label }
            .ifEmpty { all.filter { it.isClickable && text(it) == label } }
            .ifEmpty { if (label == "row") rows() else emptyList() }
        (hits.getOrNull((n ?: 1) - 1) ?: error("nothing to click named $label")).performClick()
    }

    /** Lets [ms] pass on the device: background work runs, and the clock moves with it. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            follow()
        } while (System.currentTimeMillis() < end && stack.isNotEmpty())
    }

    /** Opens started screens and closes finished ones, as Android's back stack does. */
    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Implicit intents are skipped, never resolved to a matching activity as Android
            // would.
            val name = intent.component?.className ?: continue   // e.g. a permission request, granted already
            val index = stack.indexOfLast { it.get().javaClass.name == name }
            val flags = intent.flags
            // Only intent flags are read: a manifest launchMode is ignored, and when no branch
            // applies a new instance is always pushed.
            when {
                // Clears the whole stack even without FLAG_ACTIVITY_NEW_TASK, which Android
                // requires before it honours CLEAR_TASK.
                flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 -> while (stack.isNotEmpty()) close(stack.removeLast())
                flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && index >= 0 -> {
                    while (stack.size > index + 1) close(stack.removeLast())
                    if (flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) { show(stack.last()); stack.last().newIntent(intent); continue }
                    close(stack.removeLast())
                }
                flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 && index >= 0 && index == stack.lastIndex -> {
                    stack.last().newIntent(intent); continue
                }
            }
            val below = stack.lastOrNull()?.takeIf { it !in stopped }
            below?.pause()
            @Suppress("UNCHECKED_CAST")
            stack += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
            below?.stop()?.also { stopped += it }
        }
        while (stack.isNotEmpty()) {
            val done = stack.lastOrNull { it.get().isFinishing } ?: break
            val wasTop = done === stack.last()
            stack.remove(done)
            if (wasTop) { done.pause(); stack.lastOrNull()?.let { show(it) }; done.stop() }
            done.destroy()
            stopped -= done
        }
    }

    /** Brings a stopped screen back to the front. */
    private fun show(c: ActivityController<out Activity>) {
        if (stopped.remove(c)) c.restart().resume()
    }

    private fun close(c: ActivityController<out Activity>) {
        if (c !in stopped) c.pause().stop()
        c.destroy()
        stopped -= c
    }

    private fun screen() {
        if (stack.isEmpty()) return
        val decor = top.window.decorView
        val dm = top.resources.displayMetrics
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels)
        println("== ${top.javaClass.simpleName} (${stack.joinToString(" > ") { it.get().javaClass.simpleName }})")
        dump(decor, "  ")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (dialog != null && dialog.isShowing) {
            val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
                .mapNotNull { dialog.getButton(it)?.takeIf { b -> b.isShown }?.text }
            val message = shadowOf(dialog).message?.toString()?.trim()?.replace(Regex("\\s*\n\\s*"), " / ")
            println("  [dialog] ${shadowOf(dialog).title ?: ""} | ${message ?: ""} | buttons: ${buttons.joinToString(", ")}")
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount()
            println("  [toast] ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun dump(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) idName(v)?.let { " $it" } ?: "" else ""
        when {
            v is EditText -> println("$indent[field$id] ${v.text}${if (v.text.isEmpty()) "(${v.hint ?: ""})" else ""}${v.error?.let { "  ! $it" } ?: ""}")
            v is Button -> println("$indent[button$id] ${v.text}")
            v is TextView -> if (v.text.isNotEmpty() || id.isNotEmpty()) println("$indent[text$id] ${v.text.trim().replace(Regex("\\s*\n\\s*"), " / ")}")
            v is ImageView && v.isClickable -> println("$indent[button$id] (${v.contentDescription ?: ""})")
            v is DecoratedBarcodeView -> println("$indent[camera$id] on: scan CODE")
            v is ViewGroup && v.isClickable && id.isNotEmpty() -> { println("$indent[button$id] ${text(v)}"); return }
            v is RecyclerView -> { println("$indent[list$id] ${v.adapter?.itemCount ?: 0} rows"); (0 until v.childCount).forEach { i ->
                println("$indent  row ${i + 1}:"); dump(v.getChildAt(i), "$indent    ") }; return }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), indent)
    }

    /**
     * Draws only the activity window, so dialogs and toasts, which sit in their own windows, are
     * missing from the picture.
     */
    private fun shot(file: File): String {
        val decor = top.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    private fun view(name: String) = views(top.window.decorView).firstOrNull { it.isShown && it.id != View.NO_ID && idName(it) == name }
    private fun rows() = views(top.window.decorView).filterIsInstance<RecyclerView>().flatMap { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    private fun idName(v: View) = runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()
    private fun text(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).map { text(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
