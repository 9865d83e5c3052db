package com.evvotec.player

import android.graphics.Bitmap
import android.view.KeyEvent
import android.graphics.Canvas
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a TV does and presses the remote keys given in -Dkeys (comma separated: up,
 * down, left, right, ok, back, menu, info, 0-9, wait). After the start and after each key it
 * prints the text on the screen and saves a PNG of it under target/launcher/.
 * Not part of the test run; README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val remote = Remote()

    @Test fun run() {
        val out = File("target/launcher").apply { deleteRecursively(); mkdirs() }
        settle()
        show(out, 0, "start")
        System.getProperty("keys").orEmpty().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, key ->
                if (key == "wait") settle(3_000) else {
                    remote.press(KEYS[key] ?: error("Unknown key $key; known: ${KEYS.keys} and wait"))
                    settle()
                }
                show(out, i + 1, key)
            }
    }

    /** Lets the app work (network, player) while the clock runs. */
    private fun settle(ms: Long = 1_500) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            remote.compose.mainClock.advanceTimeBy(100)
            Thread.sleep(50)
        }
        remote.compose.waitForIdle()
    }

    private fun show(out: File, step: Int, key: String) {
        val png = File(out, "%02d-%s.png".format(step, key))
        val view = remote.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── after $key ── ${png.path}")
        remote.screenText().forEach { println("  $it") }
    }

    companion object {
        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
            "menu" to KeyEvent.KEYCODE_MENU, "info" to KeyEvent.KEYCODE_INFO,
        ) + (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it }
    }
}
