/*
 * Tests the tracker screen at the default SDK for a linked player saved under the token key. It
 * covers opening the game, the floating overlay with its permission, web view and JavaScript
 * bridge, the tracker notification and AutoSyncService's ping loop. Overlays are read from the
 * shadow window manager. Started activities and services come from the shadow application's
 * queues, and each read of a queue consumes one entry.
 */
package com.jalririo.snapsync

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.backend.BackendStub
import unnamed.WebAppInterface
import unnamed.getWebViewSize

/** Android 13+: the auto_sync_sync screen of a linked player. */
@RunWith(RobolectricTestRunner::class)
class AutoSyncModeTest : AppRun() {
    private lateinit var screen: ActivityController<MainActivity>
    private val activity get() = screen.get()

    @Before
    fun linkedPlayerOnTheTrackerScreen() {
        backend.players["key"] = BackendStub.Player("p1", "Ana")
        saveToken("key")
        screen = start()
        // The tracker screen only appears after the backend's profile answer, so the wait pumps
        // the looper until its game button exists.
        waitFor("the tracker screen") { activity.findViewById<View>(R.id.swapToGame) != null }
    }

    private fun assertGameStarted() {
        // nextStartedActivity takes the start off the queue, so each call checks a separate start.
        val game = app.nextStartedActivity
        assertEquals("com.nvsgames.snap", game.component!!.packageName)
        assertEquals("com.nvgames.snap.player.CubePlayerActivity", game.component!!.className)
    }

    private fun overlays() =
        Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE)).views.filter { it.id == R.id.autoSyncFloatingRoot }

    private fun floatingWebView() = overlays().single().findViewById<WebView>(R.id.autoSyncFloatingTrackerWebView)

    private fun click() = activity.findViewById<Button>(R.id.floatingButton).performClick()

    private fun touch(view: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 300f, 0))
    }

    @Test
    fun openTheGameFromTheButtonAndTheGameIntent() {
        activity.findViewById<Button>(R.id.swapToGame).performClick()
        assertGameStarted()
        // newIntent delivers the intent to the running activity, a second route to the same game
        // start.
        screen.newIntent(Intent("GAME"))
        assertGameStarted()
    }

    @Test
    fun floatingTrackerAsksForTheOverlayPermissionFirst() {
        // ShadowSettings reports no overlay permission until told otherwise, so the click asks for
        // it through a result-returning settings activity and shows no overlay.
        click()
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.action)
        assertTrue(overlays().isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        // Robolectric opens no settings screen, so the result is delivered by hand after the
        // permission is set.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertNotNull(floatingWebView())
    }

    @Test
    fun floatingTrackerShowsThePlayersTrackerAndCloses() {
        ShadowSettings.setCanDrawOverlays(true)
        click()
        val webView = floatingWebView()
        // The player id comes from the backend profile for key; unlike the main tracker's URL,
        // this one carries auto_sync=1.
        assertEquals("https://cardsync.example/u/auto-sync-game-widget/?player_id=p1&auto_sync=1", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)

        // The saved settings go back to the page once it has loaded.
        context.getSharedPreferences("WebViewStorage", Context.MODE_PRIVATE).edit().putString("localStorageData", """{"CardColumns":6}""").commit()
        // The shadow WebView loads nothing, so the page-finished callback is called by hand with
        // the last URL.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("""var data = {"CardColumns":6};"""))

        overlays().single().findViewById<View>(R.id.floatingViewCloseButton).performClick()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun trackerBridgeSavesSettingsResizesAndStopsDragging() {
        ShadowSettings.setCanDrawOverlays(true)
        click()
        val floating = overlays().single()
        val webView = floatingWebView()
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface

        // The page sends its whole storage, and the settings key holds a JSON string of its own;
        // the idle lets any resize posted to the main looper run.
        bridge.saveLocalStorage("""{"auto-sync-settings-data":"{\"CardColumns\":2}"}""")
        shadowOf(Looper.getMainLooper()).idle()
        // Two columns give 360 by 1055, and the overlay window is 100 taller than its web view:
        // 1155.
        assertEquals(listOf(360, 1055), listOf(webView.layoutParams.width, webView.layoutParams.height))
        assertEquals(1055 + 100, (floating.layoutParams as WindowManager.LayoutParams).height)
        assertEquals(1f, floating.alpha)
        // A count with no size of its own gets the default three columns' size.
        bridge.saveLocalStorage("""{"auto-sync-settings-data":"{\"CardColumns\":5}"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(460, 975), listOf(webView.layoutParams.width, webView.layoutParams.height))

        // Without the settings key the page saved nothing.
        try { bridge.saveLocalStorage("""{"other":1}""") } catch (e: org.json.JSONException) { }
        assertEquals("""{"CardColumns":5}""", context.getSharedPreferences("WebViewStorage", Context.MODE_PRIVATE).getString("localStorageData", null))

        val params = floating.layoutParams as WindowManager.LayoutParams
        bridge.openSettings()
        // With settings open, a drag from x 100 to 200 leaves x at 0; once they are closed, the
        // same drag moves it by 200 − 100 = 100.
        touch(floating, MotionEvent.ACTION_DOWN, 100f)
        touch(floating, MotionEvent.ACTION_MOVE, 200f)
        assertEquals(0, params.x)
        bridge.closeSettings()
        touch(floating, MotionEvent.ACTION_DOWN, 100f)
        touch(floating, MotionEvent.ACTION_MOVE, 200f)
        assertEquals(100, params.x)
    }

    @Test
    fun cardColumnsDefaultToThree() {
        // With no saved settings the size falls back to three columns, 460 by 975, the same size
        // that five columns got above.
        assertEquals(listOf(460, 975), getWebViewSize(context).toList())
    }

    @Test
    fun trackerNotificationAsksForPermissionThenPostsItsShortcuts() {
        // The service starts at once, but the notification waits for POST_NOTIFICATIONS, which the
        // activity requests.
        activity.findViewById<Button>(R.id.autoSyncStartServiceButton).performClick()
        assertEquals(AutoSyncService::class.java.name, app.nextStartedService.component!!.className)
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric shows no permission dialog: the grant is made on the shadow application and
        // the result is delivered by hand with request code 1001.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val posted = notifications.allNotifications.single()
        assertEquals("Snap Sync Tracker", posted.extras.getString("android.title"))
        assertEquals(listOf("View Game", "View Tracker", "View Overlay"), posted.actions.map { it.title.toString() })
    }

    @Test
    fun notificationIntentsToggleTheOverlayAndRelaunchTheTracker() {
        ShadowSettings.setCanDrawOverlays(true)
        // The toggle action both opens the overlay and starts the game.
        screen.newIntent(Intent("com.example.ACTION_TOGGLE_OVERLAY"))
        assertNotNull(floatingWebView())
        assertGameStarted()

        screen.newIntent(Intent("TRACKER"))
        // The TRACKER intent is answered with a fresh start of MainActivity carrying
        // navigation_info tracker.
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertEquals("tracker", relaunch.getStringExtra("navigation_info"))
    }

    @Test
    fun autoSyncServicePingsWithTheTokenUntilStopped() {
        activity.findViewById<Button>(R.id.autoSyncStartServiceButton).performClick()
        // Robolectric only records startService, so the test creates the service from the recorded
        // intent and delivers it as start id 1.
        val service = Robolectric.buildService(AutoSyncService::class.java, app.nextStartedService).create().startCommand(0, 1)
        val foreground = shadowOf(service.get()).lastForegroundNotification
        assertEquals(listOf("Game", "Tracker"), foreground.actions.map { it.title.toString() })

        // Pings come from a background thread, so the wait polls what the backend recorded.
        waitFor("the ping") { backend.received("/u/api/api-set-auto-sync-active/").isNotEmpty() }
        assertEquals("key", backend.received("/u/api/api-set-auto-sync-active/")[0].apiKey)

        // The stop action arrives as another start command, with start id 2.
        service.withIntent(Intent("com.jalririo.snapsync.stopforeground")).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(service.get().isStarted!!)
    }

    @Test
    fun autoSyncServiceOutlivesAFailedPingAndPingsNoMoreOnceDestroyed() {
        backend.close()
        val service = Robolectric.buildService(AutoSyncService::class.java).create().startCommand(0, 1)
        // lastActive is set even though the ping failed, and the wait relies on this to know the
        // attempt happened.
        waitFor("the failed ping") { service.get().lastActive != null }

        // The new backend takes over the field, so stopBackend closes this one.
        backend = BackendStub()
        backend.players["key"] = BackendStub.Player("p1", "Ana")
        // Started again, it still pings once a round.
        service.startCommand(0, 2)
        service.get().lastActive = null
        waitFor("the next ping") { backend.received("/u/api/api-set-auto-sync-active/").isNotEmpty() }
        // 1.5 s gives a second loop, had the restart begun one, time to send its own ping; the
        // count must still be one.
        Thread.sleep(1500)
        assertEquals(1, backend.received("/u/api/api-set-auto-sync-active/").size)

        // Destroyed without the stop action, it pings no more.
        service.destroy()
        service.get().lastActive = null
        // With the count still at one 2.5 s after destroy, no loop outlived it.
        Thread.sleep(2500)
        assertEquals(1, backend.received("/u/api/api-set-auto-sync-active/").size)
    }
}
