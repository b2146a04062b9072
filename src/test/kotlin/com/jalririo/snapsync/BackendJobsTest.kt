/*
 * Tests the app's backend calls around startup: the analytics check-in, signing in through the
 * token page and its link back, and the profile answers for disabled auto-sync or an unlinked key.
 * It also covers switching out of local mode and Sync Now. Each test sets up players and a saved
 * token before launching.
 */
package com.jalririo.snapsync

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest : AppRun() {

    /**
     * Only this device's check-ins count, listed by their action field in order of arrival.
     */
    private fun checkIns() = backend.received("/api/snap/analytics/record_activity")
        .filter { it.fields["device_id"] == "device-1" }.map { it.fields["action"] }

    private fun trackerUrl(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.autoSyncWebView)).lastLoadedUrl

    @Test
    fun firstStartChecksInAsInstallThenOnline() {
        // Fixes the device id that the check-in reports.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        launch()
        waitFor("the first check-in") { checkIns().isNotEmpty() }
        // A second launch in the same test checks in as online, because the first start is
        // remembered.
        launch()
        waitFor("the second check-in") { checkIns().size == 2 }
        assertEquals(listOf("install", "online"), checkIns())
        assertEquals("android", backend.received("/api/snap/analytics/record_activity").last().fields["platform"])
    }

    @Test
    fun loginOpensTheTokenPageAndTheLinkBackSignsIn() {
        backend.players["key-1"] = BackendStub.Player("p1", "Ana")
        // Makes the token page redirect with key-1 instead of answering 401.
        backend.signedIn = "key-1"
        val start = launch()
        start.findViewById<Button>(R.id.button_login).performClick()
        val browser = shadowOf(start).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)

        // The browser's part: follow the token page to the link back into the app.
        val page = URL(browser.dataString).openConnection() as HttpURLConnection
        // The test plays the browser: redirects are not followed, so the 302 and its Location
        // header, the app's link back, stay readable.
        page.instanceFollowRedirects = false
        val linkBack = Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
        // The manifest must route that link to MainActivity.
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(linkBack, 0)!!.activityInfo.name)

        val activity = launch(linkBack)
        assertEquals("key-1", activity.getToken())
        assertNull(activity.findViewById(R.id.button_login))
        assertNull(activity.findViewById(R.id.text_login_label))
        waitFor("the tracker screen") { activity.findViewById<View>(R.id.swapToGame) != null }
        // The main tracker's URL carries card_columns=4 and the player id from the profile answer.
        assertEquals("https://cardsync.example/u/auto-sync-game-widget/?player_id=p1&card_columns=4", trackerUrl(activity))
    }

    @Test
    fun autoSyncDisabledForTheKeyShowsTheToast() {
        backend.players["key-2"] = BackendStub.Player("p2", "Bo", autoSyncEnabled = false)
        saveToken("key-2")
        launch()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Auto Sync is disabled"))
    }

    @Test
    fun notLinkedShowsSetupWhoseButtonShowsTheSignInPage() {
        backend.players["key-3"] = BackendStub.Player("p3", "Cy", linked = false)
        saveToken("key-3")
        val activity = launch()
        // An unlinked key gets the setup screen with the web view hidden; the screen's progress
        // bar is the wait's signal.
        waitFor("the setup screen") { activity.findViewById<View>(R.id.autoSyncLoadingProgressBar) != null }
        val webView = activity.findViewById<WebView>(R.id.autoSyncWebView)
        assertEquals(View.GONE, webView.visibility)

        activity.findViewById<Button>(R.id.autoSyncSyncNowButton).performClick()
        assertEquals(View.VISIBLE, webView.visibility)
        // Sync Now then shows the web view on an OAuth authorization page.
        assertTrue(trackerUrl(activity).startsWith("https://accounts.google.com/o/oauth2/v2/auth?"))
    }

    @Test
    fun localModeSwitchesToAutoSync() {
        // At SDK 30 the app starts in local mode; the swap button stores auto_sync_mode 1 and
        // brings up the tracker screen.
        runAsSdk(30)
        backend.players["key-4"] = BackendStub.Player("p4", "Di")
        saveToken("key-4")
        val activity = launch()
        activity.findViewById<Button>(R.id.swapToAutoSyncButton).performClick()
        assertEquals("1", activity.getPreferenceString("auto_sync_mode", ""))
        waitFor("the tracker screen") { activity.findViewById<View>(R.id.swapToGame) != null }
        // The floating tracker then asks for the overlay permission.
        activity.findViewById<Button>(R.id.floatingButton).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun syncNowSyncsALinkedKeyAndStaysQuietForAnUnknownOne() {
        backend.players["key-5"] = BackendStub.Player("p5", "Ed")
        saveToken("key-5")
        val activity = launch()
        waitFor("the tracker screen") { activity.findViewById<View>(R.id.swapToGame) != null }
        activity.findViewById<Button>(R.id.autoSyncSyncNowButton).performClick()
        // The toast follows the backend's answer, so the wait pumps the looper until it shows.
        waitFor("Data Synced") { ShadowToast.getTextOfLatestToast() == "Data Synced" }
        assertEquals("key-5", backend.received("/u/sync-player/").single().apiKey)

        // Clears the latest toast so that the final check sees only the second sync.
        ShadowToast.reset()
        saveToken("unknown")
        activity.onClickAutoSyncNow()
        waitFor("the second sync") { backend.received("/u/sync-player/").size == 2 }
        // After the request lands, 300 ms lets the reply reach the app and idle runs what it
        // posted. The unknown key gets a 404 and no toast.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
