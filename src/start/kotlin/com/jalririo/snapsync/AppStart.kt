/*
 * Drives one run of the app on Robolectric against a fresh BackendStub. It lets background threads
 * and the looper clock advance together, walks the decor view tree for text, renders the tree into
 * a bitmap and lists the recorded requests. `use` closes the backend whether start returns or
 * throws.
 */
package com.jalririo.snapsync

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub

/**
 * The app's start on this machine: Robolectric is the phone and stubs/backend the web backend.
 * Launches MainActivity from the launcher intent, runs its main looper a few seconds, prints the
 * screen's texts and what the backend received, and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() = BackendStub().use { backend ->
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Each round sleeps 100 ms of real time so network threads can progress, then moves the
        // looper clock 100 ms so posted and delayed tasks run; 30 rounds give three seconds of
        // each.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        val root = activity.window.decorView
        println("== ${activity.title}: the screen shows")
        printTexts(root)
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screenshot))
        File("target/screenshot.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/screenshot.png")
        backend.received.forEach { println("== the backend received ${it.path} ${it.fields}") }
    }

    private fun printTexts(view: View) {
        // An INVISIBLE or GONE view hides its whole subtree, even children marked visible; Buttons
        // print too, being TextViews.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  [${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
