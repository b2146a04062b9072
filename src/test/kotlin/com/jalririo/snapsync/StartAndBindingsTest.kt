/*
 * Checks the first screen at the default SDK with no saved token. It also checks that each
 * generated binding class inflates its layout with the views the app uses.
 */
package com.jalririo.snapsync

import android.view.View
import android.widget.TextView
import com.jalririo.snapsync.databinding.ActivityMainBinding
import com.jalririo.snapsync.databinding.AutoSyncFloatingBinding
import com.jalririo.snapsync.databinding.AutoSyncSetupBinding
import com.jalririo.snapsync.databinding.AutoSyncSyncBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndBindingsTest : AppRun() {

    @Test
    fun launcherStartShowsTheMainScreen() {
        val activity = launch()

        // With no token saved, the login button and its label show.
        assertEquals("Login", activity.findViewById<TextView>(R.id.button_login).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_login_label).visibility)
        // Android 13+ runs auto-sync mode: the local-mode buttons are gone.
        assertNull(activity.findViewById(R.id.button_start))
        assertNull(activity.findViewById(R.id.swapToAutoSyncButton))
    }

    @Test
    fun bindingsBindTheShippedLayouts() {
        // Each binding inflates through the activity's inflater, and a missing required view makes
        // inflate throw.
        val inflater = launch().layoutInflater

        assertNotNull(ActivityMainBinding.inflate(inflater).buttonManual)
        assertNotNull(AutoSyncSetupBinding.inflate(inflater).autoSyncLoadingProgressBar)
        assertNotNull(AutoSyncSyncBinding.inflate(inflater).autoSyncWebView)
        assertNotNull(AutoSyncFloatingBinding.inflate(inflater).floatingViewCloseButton)
    }
}
