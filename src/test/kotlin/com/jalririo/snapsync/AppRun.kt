/*
 * Base class for the app's tests: each test gets a new BackendStub before it runs, which is closed
 * after it. Its helpers save a token, fake an older SDK, launch MainActivity and pump the main
 * looper until a condition holds.
 */
package com.jalririo.snapsync

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers
import stubs.backend.BackendStub

/** Runs each test against a fresh backend stand-in, starting the app as the phone does. */
abstract class AppRun {
    lateinit var backend: BackendStub
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test object is built, before any runAsSdk, so stopBackend can restore it and a
     * faked SDK does not reach later tests.
     */
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun startBackend() {
        backend = BackendStub()
    }

    @After
    fun stopBackend() {
        backend.close()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    /** An older phone for this run: local mode below SDK 33. */
    fun runAsSdk(version: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", version)

    /**
     * commit writes before returning, so an activity launched right afterwards already sees the
     * token.
     */
    fun saveToken(token: String) =
        context.getSharedPreferences("com.jalririo.snapsync.preferences.json", Context.MODE_PRIVATE)
            .edit().putString("token", token).commit()

    /** What the app started, services and activities, as the phone recorded it. */
    val app: ShadowApplication get() = shadowOf(context as Application)

    /**
     * Defaults to the launcher intent, and the !! fails at once if the manifest has none; the
     * controller is returned so tests can send new intents to the running activity.
     */
    fun start(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun launch(): MainActivity = start().get()

    fun launch(intent: Intent): MainActivity = start(intent).get()

    /** Runs the main looper until [done] holds; fails after ten seconds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // done is checked before each pump, so a condition that already holds returns at once.
        // Between checks the sleep gives background threads time, and idle runs whatever they
        // posted to the main looper.
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
