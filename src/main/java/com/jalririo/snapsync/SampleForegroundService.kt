/*
 * Runs a foreground service that watches three game state files and uploads data when their
 * modification times change. Each start shows an ongoing notification, then launches a coroutine
 * loop that reads each file's last-modified time once per second. Before Android O it reads
 * external storage directly; on O and later it goes through a persisted document tree permission.
 * The loop compares each new time with a stored timestamp field, updates that field, and calls the
 * upload helpers with a token from private shared preferences. The loop job is kept in one field,
 * so a stop action or destruction can cancel it.
 */
package com.jalririo.snapsync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SampleForegroundService : Service() {

    private var notification: Notification? = null
    private var iconNotification: Bitmap? = null
    /**
     * Created lazily in generateForegroundNotification and stays null below O, so the notify in
     * onDestroy does nothing there.
     */
    var mNotificationManager: NotificationManager? = null
    private val mNotificationId = 123
    /**
     * Set by checkIfGotAccess and passed to every upload helper; it stays null until a matching
     * permission is found.
     */
    var treeUri : Uri? = null
    /**
     * These three fields hold the last seen modification time of each state file; null means not
     * yet seen or unreadable.
     */
    var gameTimestamp : Long? = null
    var collectionTimestamp : Long? = null
    var playTimestamp : Long? = null
    private var polling: Job? = null

    /**
     * Scans persisted permissions in order and keeps the first readable one whose URI contains the
     * fixed marker. It returns true on a match and false otherwise, never null. A scan with no
     * match leaves any earlier treeUri in place.
     */
    private fun checkIfGotAccess(): Boolean?{
        val persistedUris = contentResolver.persistedUriPermissions
        for (i in 0 until persistedUris.size) {
            val permission = persistedUris[i]
            if (permission.uri.toString().contains("nvsgames") && permission.isReadPermission) {
                treeUri = permission.uri
                return true
            }
        }
        return false
    }

    /**
     * Returns the file's last-modified time in milliseconds, or null on O and later when there is
     * no access or no such file.
     */
    fun checkTimeStamp(path : String): Long? {
       // File.lastModified returns 0 for a missing file, so on this branch a missing file reads as
       // 0 rather than null.
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val root = Environment.getExternalStorageDirectory().path
            val pathToFile = "$root/Android/data/com.nvsgames.snap/files/Standalone/States/nvprod/"
            val stateFile = File(pathToFile + path)
            val lastModified = stateFile.lastModified()
           return lastModified
        } else {
           // Runs on every call, so a permission granted while the loop is running is picked up on
           // the next tick.
           checkIfGotAccess()
           if (treeUri == null) {
               return null
           }
           // findFile looks only at the tree's direct children, so path must be a plain file name
           // inside the granted folder.
           val documentTree = DocumentFile.fromTreeUri(this, treeUri!!) ?: return null
           val gameStateFile: DocumentFile =
               documentTree.findFile(path) ?: return null
           return gameStateFile.lastModified()
       }
    }

    /**
     * A missing or empty token skips the upload silently. The three upload methods differ only in
     * which helper they call.
     */
    suspend fun uploadData() {
        var token = this@SampleForegroundService.applicationContext
            .getSharedPreferences("com.jalririo.snapsync.preferences.json", MODE_PRIVATE)
            .getString("token", "")

        if(token != null && token != ""){
            UploadHelpers.upload(token, treeUri, contentResolver, applicationContext, null)
        }
    }

    suspend fun uploadGame() {
        var token = this@SampleForegroundService.applicationContext
            .getSharedPreferences("com.jalririo.snapsync.preferences.json", MODE_PRIVATE)
            .getString("token", "")

        if(token != null && token != ""){
            UploadHelpers.uploadGame(token, treeUri, contentResolver, applicationContext, null)
        }
    }

    suspend fun uploadCurrentDeck() {
        var token = this@SampleForegroundService.applicationContext
            .getSharedPreferences("com.jalririo.snapsync.preferences.json", MODE_PRIVATE)
            .getString("token", "")

        if(token != null && token != ""){
            UploadHelpers.uploadCurrentDeck(token, treeUri, contentResolver, applicationContext, null)
        }
    }

    override fun onDestroy() {
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext, "service_channel")
        val notification = notificationBuilder
            .setSmallIcon(R.drawable.ic_upload)
            .setContentTitle("App Destroyed")
            .setContentText("Service was destroyed")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        polling?.cancel()
        mNotificationManager?.notify(mNotificationId, notification.build())
        super.onDestroy()
    }

    /**
     * Counts the game as finished only when its UTF-8 text contains the results key. A null read
     * or a file without the key returns false, so an unfinished game is not uploaded.
     */
    fun isGameValid() : Boolean {
        var stateBytes = UploadHelpers.getGameStateFile(treeUri, contentResolver, applicationContext, null)

        if(stateBytes != null) {
            val stateString = String(stateBytes, Charsets.UTF_8)

            if (stateString.contains("GameResultAccountItems")) {
                return true
            }
        }

        return false
    }

    /**
     * The stop action ends the service and the loop, and START_NOT_STICKY keeps the system from
     * restarting it. Any other start, including a null intent, restarts the loop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action.equals("com.jalririo.snapsync.stopforeground", ignoreCase = true)) {
            stopForeground(true)
            stopSelf()
            polling?.cancel()
            return START_NOT_STICKY
        }
        generateForegroundNotification()

        // Poll the game's state files once per second, in one loop however often it starts
        polling?.cancel()
        polling = GlobalScope.launch(Dispatchers.IO) {
            while (true) {
                val currentGameTimestamp: Long? = checkTimeStamp("GameState.json")
                val currentCollectionTimestamp: Long? = checkTimeStamp("CollectionState.json")
                val currentPlayTimestamp: Long? = checkTimeStamp("PlayState.json")

                // All three stored timestamps start null, so the first tick runs every branch whose
                // file can be read. A missing file reads null, the same as the stored value, so its
                // branch waits until the file appears.
                launch(Dispatchers.IO) {
                    // Because of the else-if, a collection change in the same tick waits one tick.
                    // For example, if the game time goes from 100 to 200 and the collection from
                    // 50 to 60, only the game is handled now; the next tick sees 60 != 50. An
                    // invalid game is not retried until its file changes again.
                    if(currentGameTimestamp != gameTimestamp){
                        // First time running OR a game's timestamp changed
                        gameTimestamp = currentGameTimestamp

                        // Check if the game json has results
                        if(isGameValid()){
                            // Submit the game
                            uploadGame()
                        }
                    } else if(currentCollectionTimestamp != collectionTimestamp){
                        // First time running OR the collection has changed
                        collectionTimestamp = currentCollectionTimestamp
                        uploadData()
                    }

                    // This check stands apart from the branch above, so a deck upload can happen
                    // in the same tick as either of them.
                    if(currentPlayTimestamp != playTimestamp){
                        // First time running OR the play state changed
                        playTimestamp = currentPlayTimestamp

                        uploadCurrentDeck()
                    }
                }

                // The inner launch is not awaited, so the next tick starts one second later even
                // while uploads are still running.
                delay(1000)
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    /**
     * Does nothing below O, so on those versions startForeground is never called.
     */
    private fun generateForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intentMainLanding = Intent(this, MainActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(this, 0, intentMainLanding, PendingIntent.FLAG_IMMUTABLE)
            iconNotification = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            if (mNotificationManager == null) {
                mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager?.createNotificationChannelGroup(NotificationChannelGroup("chats_group", "Chats"))
                // Creating a channel again with the same id does not duplicate it. Minimum
                // importance and secret lockscreen visibility keep the ongoing notice out of the
                // way.
                val notificationChannel = NotificationChannel("service_channel", "Service Notifications", NotificationManager.IMPORTANCE_MIN)
                notificationChannel.enableLights(false)
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET)
                mNotificationManager?.createNotificationChannel(notificationChannel)
            }
            val builder = NotificationCompat.Builder(this, "service_channel")

            // setWhen(0) and setOnlyAlertOnce keep repeated starts from alerting again.
            builder.setContentTitle(StringBuilder(resources.getString(R.string.app_name)).append(" service is running").toString())
                .setTicker(StringBuilder(resources.getString(R.string.app_name)).append("service is running").toString())
                .setContentText("Touch to open")
                .setSmallIcon(R.drawable.ic_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setWhen(0)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
            if (iconNotification != null) {
                builder.setLargeIcon(Bitmap.createScaledBitmap(iconNotification!!, 128, 128, false))
            }
            builder.color = resources.getColor(R.color.purple_200)
            notification = builder.build()
            // Uses the same id as the notice posted in onDestroy, so that notice takes this one's
            // slot.
            startForeground(mNotificationId, notification)
        }
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
