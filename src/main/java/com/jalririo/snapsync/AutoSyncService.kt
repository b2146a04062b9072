/*
 * Runs a foreground service that shows an ongoing notification and, while started, posts the saved
 * token to a server about every two minutes. onStartCommand either handles the stop action, which
 * stops the service and cancels the loop, or builds the notification, sets isStarted and starts a
 * fresh coroutine loop. The loop reads isStarted and lastActive and calls pingService, which gets
 * its key from getToken. onDestroy cancels the loop and posts a separate notice under the same
 * notification id.
 */
package com.jalririo.snapsync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AutoSyncService : Service() {
    /**
     * Used by both startForeground and the notice in onDestroy, so the two notifications share one
     * slot.
     */
    private val mNotificationId = 123
    var mNotificationManager: NotificationManager? = null
    private var notification: Notification? = null
    /**
     * Null until the first start command; the loop pings only while this is true.
     */
    var isStarted: Boolean? = null
    /**
     * Time the last ping returned. Null makes the first loop pass ping at once. It is kept across
     * start commands, so a new start within two minutes of a ping does not ping again straight
     * away.
     */
    var lastActive : LocalDateTime? =  null
    /**
     * Holds the one running loop, so each start or stop can cancel the previous one before
     * anything else happens.
     */
    private var pinging: Job? = null
    private var iconNotification : Bitmap? =  null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * mNotificationManager is set only by generateForegroundNotification, so if that never ran,
     * the safe calls skip creating the channel and posting the notice.
     */
    override fun onDestroy() {
        val builder = NotificationCompat.Builder(applicationContext, "auto_service_channel")
            .setSmallIcon(R.drawable.ic_upload)
            .setContentTitle("App Destroyed")
            .setContentText("Service was destroyed")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        pinging?.cancel()
        // The channel must exist before notify, or the notice is not shown on Android O and later.
        mNotificationManager?.createNotificationChannel(NotificationChannel("auto_service_channel", "Service Notifications", NotificationManager.IMPORTANCE_MIN))
        mNotificationManager?.notify(mNotificationId, builder.build())
        super.onDestroy()
    }

    /**
     * Android's getString returns the given default when the key is missing, so an unsaved token
     * comes back as an empty string.
     */
    fun getToken(): String {
        val settings = applicationContext.getSharedPreferences("com.jalririo.snapsync.preferences.json", MODE_PRIVATE)
        val token = settings.getString("token", "")
        return token!!
    }


    /**
     * Opens a new client for each call and closes it through use. Any exception is printed and
     * swallowed, so the loop keeps running.
     */
    suspend fun pingService() {

        HttpClient(Android).use{
        try {
        it.submitForm(
            url = "https://snapsync.example/u/api/api-set-auto-sync-active/",
            formParameters = parameters {
                this.append("apikey", getToken())
                this.append("secret", "abcd")
            }
        )
        } catch (e: Exception) {
            println(e)
        }
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Check if intent is not empty to identify signal to stop
        val action = intent?.action
        // A null or empty action skips the stop check and goes straight to the start path.
        if (action.isNullOrEmpty().not()) {
            if (action!!.equals("com.jalririo.snapsync.stopforeground", ignoreCase = true))
            { // check for the message
                stopForeground(true)
                stopSelf()
                isStarted = false
                pinging?.cancel()
                // Not sticky, so the system does not recreate the service after an explicit stop.
                return Service.START_NOT_STICKY
            }
        }
        // proceed with creating foreground notification
        generateForegroundNotification()
        isStarted = true

        // ping the server on a background thread while active, one loop however often it starts
        pinging?.cancel()
        // GlobalScope is not tied to the service, so the loop ends only when the stop action or
        // onDestroy cancels it.
        pinging = GlobalScope.launch(Dispatchers.IO) {
            while (true) {
                // toMinutes truncates. With a last ping at 10:00:00, it reads 1 at 10:01:59, which
                // is not above 1, so the next ping waits until 10:02:00 or later.
                if (isStarted == true && (lastActive == null || Duration.between(lastActive!!, LocalDateTime.now()).toMinutes() > 1))
                {
                    pingService()
                    // Set after the call returns, whether it succeeded or failed, so the interval
                    // counts from the end of each ping.
                    lastActive = LocalDateTime.now()
                }
                // delay suspends rather than blocks, so the IO thread is free between one-second
                // checks; the loop ends when the stop action or onDestroy cancels it.
                delay(1000)
            }
        }
        // Sticky, so the system may restart the service with a null intent, which takes the start
        // path.
        return Service.START_STICKY
    }

    /**
     * Everything runs only on Android O and later. On earlier versions startForeground is never
     * called.
     */
    private fun generateForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val intentgame = Intent(Intent.ACTION_MAIN).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                component = ComponentName("com.nvsgames.snap", "com.nvgames.snap.player.CubePlayerActivity")
            }

            val intenttracker = packageManager.getLaunchIntentForPackage("com.jalririo.snapsync")?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }

            val pendingIntentgame = PendingIntent.getActivity(this, 0, intentgame, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val pendingIntenttracker = PendingIntent.getActivity(this, 0, intenttracker, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


            val notificationIntent = Intent(this, MainActivity::class.java)
            val pendingIntent =
                PendingIntent.getActivity(
                    this, 0, notificationIntent,
                    PendingIntent.FLAG_MUTABLE
                )


            iconNotification = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            // The manager is fetched once and then reused here and in onDestroy.
            if (mNotificationManager == null) {
                mNotificationManager =  getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager?.createNotificationChannelGroup(
                    NotificationChannelGroup("chats_group", "Chats")
                )
            }

            // IMPORTANCE_MIN together with VISIBILITY_SECRET keeps the notification quiet and
            // hidden from the lock screen.
            val notificationChannel = NotificationChannel("service_channel", "Service Notifications",
                NotificationManager.IMPORTANCE_MIN)
            notificationChannel.enableLights(false)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            mNotificationManager?.createNotificationChannel(notificationChannel)

            val builder = NotificationCompat.Builder(this, "service_channel")
            builder.setContentTitle(
                StringBuilder().append(resources.getString(R.string.app_name)).append(" service is running")
                    .toString()
            )
            builder.setTicker(
                StringBuilder().append(resources.getString(R.string.app_name)).append("service is running")
                    .toString()
            )
            builder.setContentText("Touch to open")
            builder.setSmallIcon(R.drawable.ic_upload)
            builder.priority = NotificationCompat.PRIORITY_HIGH
            builder.setWhen(0)
            // A repeated start command posts the notification again, and this flag stops it from
            // alerting each time.
            builder.setOnlyAlertOnce(true)
            builder.setContentIntent(pendingIntent)
            builder.setOngoing(true)

            builder.addAction(0, "Game", pendingIntentgame)
            builder.addAction(0, "Tracker", pendingIntenttracker)

            if (iconNotification != null) {
                // Scaled to 128 by 128 pixels without filtering.
                builder.setLargeIcon(Bitmap.createScaledBitmap(iconNotification!!, 128, 128, false))
            }
            builder.color = resources.getColor(R.color.purple_200)
            notification = builder.build()
            // Promotes the service to the foreground using the shared notification id.
            startForeground(mNotificationId, notification!!)
        }
    }
}
