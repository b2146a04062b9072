/*
 * Tests local mode on a phone set to SDK 30, where the app reads the game's state files through a
 * document-tree grant. Before each test, five state files are written into a temporary folder
 * served by ExternalStorageProvider under the app's storage authority. The tests then drive the
 * activity's buttons and the SampleForegroundService it starts, checking what reaches the backend
 * and the notifications. The grant is taken either through the folder picker or recorded directly
 * by grant().
 */
package com.jalririo.snapsync

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.BackendStub
import stubs.documents.ExternalStorageProvider

/** Android 12 and below: the game folder is granted as a document tree and read from there. */
@RunWith(RobolectricTestRunner::class)
class LocalModeTest : AppRun() {
    @get:Rule val storage = TemporaryFolder()
    private lateinit var gameFolder: File
    /**
     * The tree URI of the game's nvprod folder: the grant that the tests record and that the
     * picker hands back.
     */
    private val tree = DocumentsContract.buildTreeDocumentUri(MainActivity.EXTERNAL_STORAGE_PROVIDER_AUTHORITY,
        MainActivity.ANDROID_DOCID + "/data/com.nvsgames.snap/files/Standalone/States/nvprod")

    @Before
    fun olderPhoneWithTheGame() {
        runAsSdk(30)
        backend.players["key"] = BackendStub.Player("p1", "Ana")
        saveToken("key")
        // Set before the provider is created, so the provider serves this test's folder.
        ExternalStorageProvider.storage = storage.root
        gameFolder = storage.newFolder("Android", "data", "com.nvsgames.snap", "files", "Standalone", "States", "nvprod")
        // Registers the provider under the app's authority so the content resolver reaches it.
        Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(MainActivity.EXTERNAL_STORAGE_PROVIDER_AUTHORITY)
        write("GameState.json", """{"GameId":"g1"}""")
        write("CollectionState.json", """{"Cards":["Hulk"]}""")
        write("ProfileState.json", """{"Name":"Ana"}""")
        write("RewardState.json", """{"Gold":5}""")
        write("PlayState.json", """{"Deck":"d1"}""")
    }

    private fun write(name: String, text: String) {
        val file = File(gameFolder, name)
        val before = file.lastModified()
        file.writeText(text)
        // Pushes the modification time at least 2 s past the old one, so a poll sees every
        // rewrite. A file stamped 1 000 000 and rewritten at 1 000 500 gets 1 002 000; a new file
        // reads 0, so it gets the current time.
        file.setLastModified(maxOf(System.currentTimeMillis(), before + 2000))
    }

    /**
     * Records a persisted read grant for the tree without going through the picker.
     */
    private fun grant() = context.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)

    private fun notificationTitles() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getString("android.title") }

    /**
     * Robolectric records the start but runs no service, so the test builds one from the recorded
     * intent.
     */
    private fun startSync(activity: MainActivity): ServiceController<SampleForegroundService> {
        activity.findViewById<Button>(R.id.button_start).performClick()
        // The phone runs the service that the app started.
        return Robolectric.buildService(SampleForegroundService::class.java, app.nextStartedService)
            .create().startCommand(0, 1)
    }

    private fun stopSync(activity: MainActivity, service: ServiceController<SampleForegroundService>) {
        activity.findViewById<Button>(R.id.button_stop).performClick()
        // The Stop button's intent is delivered to the same service as start id 2.
        service.withIntent(app.nextStartedService).startCommand(0, 2)
    }

    @Test
    fun accessPromptKeepsThePickedFolderAsAPersistedGrant() {
        val activity = launch()
        val prompt = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Access Needed", shadowOf(prompt).title)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle runs anything the click posted, so the picker's start is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)

        // Returning the tree from the picker must leave it among the persisted grants, with read
        // access.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        val kept = context.contentResolver.persistedUriPermissions.single()
        assertEquals(tree, kept.uri)
        assertTrue(kept.isReadPermission)
        // With the grant found, the next start asks nothing and Start starts the sync.
        ShadowAlertDialog.reset()
        val next = launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        next.findViewById<Button>(R.id.button_start).performClick()
        assertNotNull(app.nextStartedService)
    }

    @Test
    fun startWithoutAGrantAsksForItInstead() {
        val activity = launch()
        activity.findViewById<Button>(R.id.button_start).performClick()
        // Without a grant, Start opens the picker and no service is started.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertNull(app.nextStartedService)
        // Android 8 asks for the folder the same way.
        runAsSdk(26)
        val older = launch()
        older.findViewById<Button>(R.id.button_start).performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(older).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun backgroundSyncUploadsGamesProfileDataAndTheDeck() {
        grant()
        val activity = launch()
        val service = startSync(activity)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        // The deck upload carries PlayState.json unchanged; the profile upload carries the texts
        // of the other four files.
        waitFor("the deck") { backend.received("/u/set-current-deck/").size == 1 }
        assertEquals("""{"Deck":"d1"}""", backend.received("/u/set-current-deck/")[0].fields["current_deck"])
        waitFor("the profile data") { backend.received("/u/api-upload-data/").size == 1 }
        val data = backend.received("/u/api-upload-data/")[0].fields
        assertEquals(listOf("""{"Cards":["Hulk"]}""", """{"Name":"Ana"}""", """{"Gold":5}""", """{"GameId":"g1"}"""),
            listOf(data["collection"], data["profile"], data["reward"], data["game"]))
        waitFor("Profile Data Synced") { "Profile Data Synced" in notificationTitles() }
        // The game so far has no results: it is not uploaded.
        assertTrue(backend.received("/u/api-upload-game/").isEmpty())

        // Adding GameResultAccountItems finishes the game, which is then uploaded with the saved
        // key.
        write("GameState.json", """{"GameId":"g1","GameResultAccountItems":[1]}""")
        waitFor("the finished game") { backend.received("/u/api-upload-game/").size == 1 }
        assertEquals("key", backend.received("/u/api-upload-game/")[0].apiKey)
        waitFor("Match Synced") { "Match Synced" in notificationTitles() }
        write("PlayState.json", """{"Deck":"d2"}""")
        waitFor("the changed deck") { backend.received("/u/set-current-deck/").size == 2 }
        stopSync(activity, service)
    }

    @Test
    fun stopOrDestroyEndsTheBackgroundSync() {
        grant()
        val activity = launch()
        val service = startSync(activity)
        // Started twice, it still polls once.
        service.startCommand(0, 2)
        waitFor("the deck") { backend.received("/u/set-current-deck/").size == 1 }
        stopSync(activity, service)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        write("PlayState.json", """{"Deck":"d2"}""")
        // 2.5 s after the stop, the changed deck must still not have been uploaded.
        Thread.sleep(2500)
        assertEquals(1, backend.received("/u/set-current-deck/").size)

        // A service the phone destroys without the stop action stops polling too.
        val again = startSync(activity)
        waitFor("the changed deck") { backend.received("/u/set-current-deck/").size == 2 }
        again.destroy()
        write("PlayState.json", """{"Deck":"d3"}""")
        Thread.sleep(2500)
        assertEquals(2, backend.received("/u/set-current-deck/").size)
    }

    @Test
    fun uploadSendsTheFourStateFiles() {
        grant()
        launch().findViewById<Button>(R.id.button_manual).performClick()
        waitFor("the upload") { backend.received("/u/api-upload-data/").isNotEmpty() }
        // The upload sends exactly the api key and the four state files, as collection, profile,
        // reward and game.
        assertEquals(setOf("apikey", "collection", "profile", "reward", "game"), backend.received("/u/api-upload-data/")[0].fields.keys)
    }

    @Test
    fun uploadSendsNothingWithoutAGrantAGameOrAnyStateFile() {
        // Three clicks, none of which may upload: first with no grant, then with RewardState.json
        // missing, then with GameState.json missing.
        launch().findViewById<Button>(R.id.button_manual).performClick()
        grant()
        File(gameFolder, "RewardState.json").delete()
        launch().findViewById<Button>(R.id.button_manual).performClick()
        // Let that upload read the folder before the files change again.
        Thread.sleep(1500)
        File(gameFolder, "GameState.json").delete()
        write("RewardState.json", """{"Gold":5}""")
        launch().findViewById<Button>(R.id.button_manual).performClick()
        // 1.5 s lets the last upload run before the check.
        Thread.sleep(1500)
        assertTrue(backend.received("/u/api-upload-data/").isEmpty())
    }
}
