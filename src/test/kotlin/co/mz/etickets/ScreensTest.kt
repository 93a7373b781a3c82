package co.mz.etickets

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreensTest : AppTest() {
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
}
