/*
 * Drives a companion app that reads a game's saved-state folder, uploads it for a tracker, and
 * shows a draggable web tracker overlay on top of the game. On older Android versions it asks for
 * folder access, through the storage access framework or the runtime storage permission, and then
 * uploads by hand or through a foreground service. On newer versions, or once the auto_sync_mode
 * preference is "1", it asks the server for a profile and swaps to an auto-sync screen chosen by
 * the answer. The API token arrives as a deep-link query parameter, is kept in shared preferences
 * and is sent with each server call. Network calls run on GlobalScope IO coroutines and return to
 * the main thread with runOnUiThread, while the floating overlay and a full-screen pass-through
 * overlay share drag state and a faded or opaque alpha that acts as a mode flag.
 */
package com.jalririo.snapsync

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalririo.snapsync.com.example.snapupload.models.AutoSyncResponse
import com.jalririo.snapsync.com.example.snapupload.models.ProfileResponse
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import unnamed.WebAppInterface
import unnamed.getWebViewSize

/**
 * All state lives in activity fields, so a recreated activity starts over: treeUri is rebuilt in
 * onCreate and currentPlayerID is filled only by checkAutoSync.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The overlay currently attached to the WindowManager. launchFloating keeps it so it can
     * remove the old window before adding a new one; it is null when no overlay is shown.
     */
    private var _floatingView: View? = null
    /**
     * Launcher for the folder picker. It is registered in onCreate through getIntentActivity and
     * used by getAccess, which does nothing while this is still null.
     */
    var handleIntentActivityResult: ActivityResultLauncher<Intent>? = null
    /**
     * Document URI of the game's save folder. onCreate builds it from the Android version,
     * checkIfGotAccess overwrites it with the persisted grant it finds, and it serves both as the
     * picker's starting location and as the upload source.
     */
    var treeUri : Uri? = null;
    protected val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Player id from the profile lookup, appended to both tracker URLs. It starts as an empty
     * string and becomes null when the profile has none; string concatenation then writes the text
     * "null" into the URL.
     */
    var currentPlayerID: String? = "";

    /**
     * Receives the toggle action as a local broadcast so any in-process sender can open the
     * overlay. It is registered in onCreate and unregistered in onDestroy.
     */
    private val toggleReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            launchFloating();
        }
    }
    /**
     * A separate preference file from the one holding the token; restoreLocalStorage reads the
     * saved widget settings from it.
     */
    private val PREFS_NAME = "WebViewStorage"
    private val LOCAL_STORAGE_KEY = "localStorageData"
    /**
     * Ties the notification permission request in showNotification to its handling in
     * onRequestPermissionsResult.
     */
    private val REQUEST_CODE_POST_NOTIFICATIONS = 1001
    private var overlayPermissionLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Holds the pass-through overlay while it is attached, so the overlay's close button can
     * remove it together with the floating view.
     */
    private var passThroughHolder: PassThroughOverlayHolder? = null

    /**
     * Registration has to happen before the activity reaches STARTED, which is why onCreate calls
     * this; calling it later from a click handler would throw. On an OK result the chosen tree's
     * read grant is made persistable, so it survives restarts and shows up in
     * persistedUriPermissions.
     */
    fun getIntentActivity() {
        handleIntentActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
            if(it?.resultCode == Activity.RESULT_OK){
                var intent = it.data;
                var uri: Uri? =  null;
                if(intent != null && intent.data != null){
                    uri = intent.data
                    // The grant is persisted even when the user picks the wrong folder.
                    // checkIfGotAccess then succeeds only if some persisted URI matches the game
                    // folder, and a mismatch is only logged.
                    this.contentResolver.takePersistableUriPermission(uri!!, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if(checkIfGotAccess()){
                        println("success")
                    }else{
                        Log.d("AppLog", "you didn't grant permission to the correct folder")
                    }
                }
            }
        }
    }
    /**
     * Can return null, in which case checkIn sends no device_id field.
     */
    fun getAndroidID(): String? {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Sends a fire-and-forget usage ping. With encodeInQuery set, Ktor sends the form as a GET
     * with the parameters in the query string. Each call opens a new client that use closes
     * afterwards, and failures are only printed, so callers never learn the outcome.
     */
    fun checkIn(action: String) {
        GlobalScope.launch(Dispatchers.IO) {
            // Create and use a temporary HttpClient instance
            HttpClient(Android).use { tempClient ->
                try {
                    tempClient.submitForm(
                        url = "https://cardsync.example/api/snap/analytics/record_activity",
                        formParameters = Parameters.build {
                            var android_id = getAndroidID()
                            if(android_id != null){
                                append("device_id", android_id)
                            }

                            // onCreate passes "install" or "online" here, depending on
                            // checkFirstTime.
                            append("action", action)
                            append("platform", "android")

                        },
                        encodeInQuery = true
                    )
                } catch (e: Exception) {
                    println(e)
                }
            }
        }
    }

    /**
     * Shown on Android 9 and later when no folder grant exists; its button opens the folder picker
     * through getAccess.
     */
    fun showAccessPrompt() {
        val builder = getAccessAlert()
        builder.setMessage("We need access to your snap folder to access your game data")
        builder.setPositiveButton("Give Access") { _, _ ->
            getAccess()
        }
        builder.show()
    }

    /**
     * True on Android 13 and newer (SDK above S_V2, which is 32) whatever the preference says, or
     * on any version once the swap button has stored "1". For example, SDK 31 with an empty
     * preference gives false, so the local upload screen is kept.
     */
    fun requiresAutoSync(): Boolean{
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 || getPreferenceString("auto_sync_mode", "")   == "1";
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so the broadcast manager stops holding a
        // receiver that refers to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleReceiver);
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // setupUI may already start checkAutoSync when a token is stored, so the layout has to be
        // set first for its view lookups.
        setupUI()


        // Only broadcasts sent through LocalBroadcastManager inside this process reach the
        // receiver, not system-wide ones.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            toggleReceiver,
            IntentFilter("com.example.ACTION_TOGGLE_OVERLAY")
        )


        // Picks the folder URI used as the picker's starting point. Only SDK 32 and below reach
        // these branches, because newer versions always require auto-sync.
        if(!requiresAutoSync()){
            // SDK 30 addresses the folder through its data_mirror path.
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                treeUri = DocumentsContract.buildDocumentUri(
                    EXTERNAL_STORAGE_PROVIDER_AUTHORITY,
                    "/data_mirror/data_ce/null/com.nvsgames.snap/files/Standalone/States/nvprod")
            }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                treeUri = DocumentsContract.buildDocumentUri(
                    EXTERNAL_STORAGE_PROVIDER_AUTHORITY,
                    "/data/data/com.nvsgames.snap/files/Standalone/States/nvprod")
            }else {
                // On SDK 31 and 32 the document id is ANDROID_DOCID followed by the path, so under
                // the external storage provider it reads "primary:Android/data/...".
                treeUri = DocumentsContract.buildDocumentUri(
                    EXTERNAL_STORAGE_PROVIDER_AUTHORITY,
                    ANDROID_DOCID + "/data/com.nvsgames.snap/files/Standalone/States/nvprod");
            }
        }

            // Handles a deep-link launch. When the intent's URI carries a token query parameter,
            // the token is stored, the login controls are removed and the auto-sync profile is
            // looked up at once. Non-hierarchical URIs are skipped because getQueryParameter
            // throws on them.
            val intent = this.getIntent()
            val data = intent.data
            if (data != null && data.isHierarchical) {
                if((data.getQueryParameter("token")) != null){
                    var token = data.getQueryParameter("token")


                    // The !! holds because the same parameter was just checked for null.
                    tokenRecieved(token!!)
                    disableLogin();

                    checkAutoSync();

                }
            }


        // Both launchers are registered in either mode: the swap button turns on auto-sync later,
        // and Start asks for the folder on Android 8 too.
        overlayPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // The settings screen returns no useful result code, so the grant is checked directly
            // with canDrawOverlays before the overlay is tried again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                launchFloating()
            } else {
                Toast.makeText(applicationContext, "Please give Permission to Use the Overlay", Toast.LENGTH_SHORT).show()
            }
        }
        // Must run here in onCreate, for the same registration-timing reason as the overlay
        // launcher above.
        getIntentActivity();


        //permissions
        if(!requiresAutoSync()){
            // On Android 9 and later with no folder grant, the picker prompt is shown. With a
            // grant already present nothing is prompted, because the branch below only covers
            // Android 6 through 8.1.
            if (!checkIfGotAccess() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                showAccessPrompt()
            }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                // Android 6 through 8.1 use the runtime storage permission instead of the folder
                // picker. Its result arrives with request code 1, which onRequestPermissionsResult
                // does not act on.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission has not been granted, request it
                    val builder = getAccessAlert()
                    builder.setMessage(
                            "We need access to your snap folder to access your game data"
                    )
                    builder.setPositiveButton("Give Access") { dialog, which ->
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Permission has not been granted, request it
                            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 1);
                        }


                    }

                    builder.show()
                }

            }
        }

        // checkFirstTime writes its flag as a side effect, so only the first creation without a
        // stored token reports "install"; every later creation reports "online".
        if(checkFirstTime()){
            checkIn("install");
        }else{
            checkIn("online");
        }

    }

    /**
     * Shared builder so that both access prompts get the same title. Callers add the message and
     * buttons and then show it.
     */
    fun getAccessAlert(): AlertDialog.Builder {
        val builder = AlertDialog.Builder(this)

        // Set the alert dialog title
        builder.setTitle("Access Needed")
        return builder
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Handles the actions set by the notification intents. The toggle intent carries
        // SINGLE_TOP, which hands it to a running top instance here instead of creating a new one.
        // A null action matches no branch.
        when(intent?.action) {
            "GAME" -> {
                launchGame(applicationContext);
            }
            "TRACKER" -> {
                // Relaunches this app with a navigation_info extra. getLaunchIntentForPackage can
                // return null, and then nothing starts.
                var explicitIntent = packageManager.getLaunchIntentForPackage("com.jalririo.snapsync")

                explicitIntent?.putExtra("navigation_info", "tracker")
                explicitIntent?.let { startActivity(it) }
            }
            "com.example.ACTION_TOGGLE_OVERLAY" -> {
                // Opens the overlay first and then brings the game forward, so the overlay floats
                // over it.
                launchFloating();
                launchGame(applicationContext);

            }

        }

    }

    /**
     * Any non-empty stored token counts; the token is not checked against the server here.
     */
    fun hasToken(): Boolean {

        var token = getToken();
        if(token != ""){
            return true;
        }
        return false;
    }

    /**
     * Returns def when the key is missing.
     */
    fun getPreferenceString(key: String, def: String): String? {
        return applicationContext.getSharedPreferences("com.jalririo.snapsync.preferences.json",
                Context.MODE_PRIVATE).getString(key, def)
    }
    /**
     * apply writes to disk asynchronously, but later reads of the same file see the new value at
     * once.
     */
    fun putPreferenceString(key: String, value: String) {
        val sharedPrefs = this.getSharedPreferences(
                this.getString(R.string.preference_name), Context.MODE_PRIVATE);

        val edit = sharedPrefs.edit()
        edit.putString(key, value)
        edit.apply()
    }

    fun getToken(): String {
        // The "" default makes getString non-null, so the !! holds; an empty token means the user
        // is not logged in.
        return getPreferenceString("token", "")!!;
    }

    fun tokenRecieved(token: String){
        // Stores the token taken from the deep link; later server calls read it back through
        // getToken.
        putPreferenceString("token", token);
    }
    fun getPreference(name: String): String? {
        return applicationContext.getSharedPreferences("com.jalririo.snapsync.preferences.json",
            Context.MODE_PRIVATE).getString(name, "")
    }
    /**
     * True only when neither a firstTime flag nor a token is stored, and it sets the flag in the
     * same call, so a second call returns false. For example, a fresh install returns true and
     * stores firstTime "1".
     */
    fun checkFirstTime(): Boolean {
        if(getPreference("firstTime") == "" && getPreference("token") == ""){

            val sharedPrefs = this.getSharedPreferences(
                this.getString(R.string.preference_name), Context.MODE_PRIVATE);

            val edit = sharedPrefs.edit()
            edit.putString("firstTime", "1")
            edit.apply()

            return true
        }else{

            return false;
        }
    }
    /**
     * Opens the token page in an external browser. This activity reads a token only from a launch
     * URI, in onCreate.
     */
    fun loginClicked(){

        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://cardsync.example/u/app-token/")
        )
        // start your next activity
        startActivity(intent)
    }
    /**
     * Without a folder grant on Android 8 and later, this opens the picker and returns without
     * starting the service, so the user has to press Start again after granting. Below Android 8
     * the service starts whether or not a grant exists.
     */
    fun StartClicked(){
        var gotAccess = this.checkIfGotAccess();
        if(!gotAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                getAccess();
            }catch (ex: Exception){
                println(ex);
            }

        }else{
            startForeground()

            // The click handler already runs on the main thread, so the toast is posted at once.
            runOnUiThread {
                Toast.makeText(
                        this.applicationContext,
                        "Service Started",
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    /**
     * Removes the login button and its label from the button's parent. Once the button is gone,
     * later calls find nothing and do nothing.
     */
    fun disableLogin(){
        var login_button = this.findViewById<View>(R.id.button_login)
        if(login_button != null) {
            var layout = login_button.parent as ViewGroup?
            removeView(layout, login_button);

            var loginTextView = this.findViewById<View>(R.id.text_login_label)
            removeView(layout, loginTextView)
        }
    }

    fun removeView(layout: ViewGroup?, view: View){
        if(layout != null){
            layout?.removeView(view)
        }
    }

    /**
     * Every control is removed from the stop button's parent, so they must all share that parent.
     * If the stop button is already gone, layout is null and nothing is removed.
     */
    fun disableLocalOptions(){
            var layout = this.findViewById<View>(R.id.button_stop)?.parent as ViewGroup?
  removeView(layout, this.findViewById<View>(R.id.button_stop));
            removeView(layout, this.findViewById<View>(R.id.button_start))
            removeView(layout, this.findViewById<View>(R.id.button_manual))
            removeView(layout, this.findViewById<View>(R.id.text_service_label))
            removeView(layout, this.findViewById<View>(R.id.text_manual_label))
            removeView(layout, this.findViewById<View>(R.id.swapToAutoSyncButton))
    }

    fun setupUI() {

        // The local controls are removed first, so the findViewById calls below return null for
        // them and their listeners are skipped in auto-sync mode.
        if(requiresAutoSync()) {
            disableLocalOptions();
            if(hasToken()){
                checkAutoSync();
            }
        }

        var stop_button = this.findViewById<Button>(R.id.button_stop)
        if (stop_button != null) {
            stop_button.setOnClickListener {

                // The stop request is sent as an intent action through startService rather than
                // stopService, so the service has to recognise ACTION_STOP_FOREGROUND.
                val stopIntent = Intent(this, SampleForegroundService::class.java)
                stopIntent.action = ACTION_STOP_FOREGROUND

                startService(stopIntent)
                runOnUiThread {
                    Toast.makeText(
                        this.applicationContext,
                        "Service Stopped",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        var swap_auto_sync_button = this.findViewById<Button>(R.id.swapToAutoSyncButton)
        if (swap_auto_sync_button != null) {
            swap_auto_sync_button.setOnClickListener {
                // Storing the flag makes requiresAutoSync true on later launches as well;
                // checkAutoSync then replaces the layout for this launch.
                putPreferenceString("auto_sync_mode", "1");
                checkAutoSync();
            }
        }

        var manual_button = this.findViewById<Button>(R.id.button_manual)

        if (manual_button != null) {
            manual_button.setOnClickListener {
                manualUploadClicked();

            }
        }

        // With a token present the login controls are removed; otherwise the login button opens
        // the token page.
        if(hasToken()){
           disableLogin();
        }else {

            var login_button = this.findViewById<Button>(R.id.button_login)

            if (login_button != null) {
                login_button.setOnClickListener {
                    loginClicked();
                }
            }
        }
        var start_button = this.findViewById<Button>(R.id.button_start)

        if (start_button != null) {
            start_button.setOnClickListener {

                StartClicked();
            }

        }

    }


    /**
     * Posts the token in the form body (encodeInQuery is false) and decodes an AutoSyncResponse.
     * Only a success shows a toast. A false success, a network error or a body that doesn't decode
     * is printed and otherwise goes unnoticed.
     */
    fun onClickAutoSyncNow(){
        GlobalScope.launch(Dispatchers.IO) {
            // Create and use a temporary HttpClient instance
            HttpClient(Android).use { tempClient ->
                try {
                    val response: HttpResponse = tempClient.submitForm(
                            url = "https://cardsync.example/u/sync-player/",
                            formParameters = Parameters.build {
                                append("api_key", getToken())
                            },
                            encodeInQuery = false
                    )

                    var body = response.bodyAsText();
                    var asyncResponse = Json.decodeFromString<AutoSyncResponse>(body)
                    if(asyncResponse.success) {
                        runOnUiThread {
                            Toast.makeText(
                                    applicationContext,
                                    "Data Synced",
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    println(e)
                }
            }
        }
    }



    /**
     * On Android 13 and later without the notification permission, this only requests it and
     * returns; onRequestPermissionsResult calls it again once the permission is granted. On
     * Android 8 and later the channel must exist before notify, and its id must match the one
     * given to the builder.
     */
    fun showNotification(context: Context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if the permission has already been granted
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request the permission
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_POST_NOTIFICATIONS)
                return
            }
        }

        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists makes no duplicate, so this can run on every
            // call.
            val channelId = "auto_sync_service_channel"
            val channelName = "Channel Name"
            val channelDescription = "Channel Description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = channelDescription
            }

            // Register the channel with the system
            val notificationManager: NotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Define the intents for the notification actions
        try {
            // An explicit component in the game's package; NEW_TASK lets it start from outside an
            // activity task, and REORDER_TO_FRONT brings an existing instance forward.
            var gameIntent = Intent(Intent.ACTION_MAIN)
            gameIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            gameIntent.setClassName("com.nvsgames.snap", "com.nvgames.snap.player.CubePlayerActivity")



            // Both app intents come from getLaunchIntentForPackage, which can return null. The
            // toggle action and SINGLE_TOP make the overlay button arrive in onNewIntent of a
            // running instance.
            var overlayIntent = packageManager.getLaunchIntentForPackage("com.jalririo.snapsync")
            overlayIntent?.action = "com.example.ACTION_TOGGLE_OVERLAY"
            overlayIntent?.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK


            var trackerIntent = packageManager.getLaunchIntentForPackage("com.jalririo.snapsync")
            trackerIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT


            // The game and tracker intents share request code 0 but name different components, so
            // they stay separate PendingIntents. FLAG_UPDATE_CURRENT refreshes their extras each
            // time they are rebuilt.
            val gamePendingIntent = PendingIntent.getActivity(this, 0, gameIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE );
            val trackerPendingIntent = PendingIntent.getActivity(this, 0, trackerIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE );


            val overlayPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    overlayIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )





            // Uses the channel id created above; a mismatch would leave the notification unposted
            // on Android 8 and later.
            val builder = NotificationCompat.Builder(context, "auto_sync_service_channel")
                    .setSmallIcon(R.drawable.ic_upload)
                    .setContentTitle("Snap Sync Tracker")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .addAction(0, "View Game", gamePendingIntent)
                    .addAction(0, "View Tracker", trackerPendingIntent)
                    .addAction(0, "View Overlay", overlayPendingIntent)


            with(NotificationManagerCompat.from(context)) {
                // The fixed id 1 makes each call replace the same notification instead of adding
                // another.
                notify(1, builder.build())
            }
        }catch (e: Exception) {
            // Any failure while building the intents or posting is only logged, and no
            // notification appears.
            Log.e("IntentTest", "Error starting activity", e)
        }







    }
    /**
     * The started service has to call startForeground soon after a startForegroundService call, or
     * the system stops it with an error.
     */
    fun startAutoSyncService(){
        ContextCompat.startForegroundService(this, Intent(this, AutoSyncService::class.java))
        showNotification(applicationContext);
    }

    /**
     * The JSON stored under the key is pasted into the script as a literal and then stringified
     * into the page's localStorage. For example, a stored {"cols":4} becomes
     * localStorage['auto-sync-settings-data'] = '{"cols":4}', and with nothing stored "{}" is
     * written. Stored text that isn't a JSON literal makes the script throw inside the page, and
     * the null callback ignores the error.
     */
    fun restoreLocalStorage(webView: WebView) {
        // Access the app's shared preferences
        val sharedPreferences = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Retrieve the saved localStorage data as a JSON string
        val localStorageData = sharedPreferences.getString(LOCAL_STORAGE_KEY, "{}")

        // Inject the localStorage data into the WebView
        val js = "(function() { var data = $localStorageData;  localStorage.setItem('auto-sync-settings-data', JSON.stringify(data)); })();"
        webView.evaluateJavascript(js, null)
    }
    /**
     * Without overlay permission the settings screen opens, and the launcher's callback calls this
     * method again once permission is granted.
     */
    fun launchFloating(){
        if (!Settings.canDrawOverlays(this)) {
            val uri = "package:" + this.packageName
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(uri))
            overlayPermissionLauncher?.launch(intent)
            return
        }

        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Remove the old view if it exists
        _floatingView?.let {
            try {
                windowManager.removeView(it)
            } catch (e: Exception) {
                // Ignore: view might already be detached
            }
            _floatingView = null
        }


        // Inflate the layout
        var floatingView = inflater.inflate(R.layout.auto_sync_floating, null)
        // An alpha of 0.3 marks the faded state. The WebView touch listener compares against this
        // exact value to decide when to bring the overlay forward, so both literals must change
        // together.
        floatingView?.alpha = 0.3f;
        _floatingView = floatingView
        // Get the WebView from the layout
        val floatingWebView = floatingView?.findViewById<WebView>(R.id.autoSyncFloatingTrackerWebView)
        // The close handler removes the floating window and then the pass-through overlay, and
        // tolerates the overlay having already detached itself.
        val floatingCloseView = floatingView?.findViewById<View>(R.id.floatingViewCloseButton)
        floatingCloseView?.setOnClickListener {
            // Clean up your WebView before removing the overlay
            floatingWebView?.destroy()
            // Now remove the view from the WindowManager
            windowManager.removeView(floatingView)

            // clean up pass-through overlay too, if present
            passThroughHolder?.let {
                try {
                    windowManager.removeView(it.overlayView)
                } catch (e: Exception) {
                    // Overlay might already be gone
                }
                passThroughHolder = null
            }

        }

        // Turns on remote debugging for every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true)


        // Optionally, enable JS or other settings for your WebView
        val webSettings = floatingWebView!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true


        // Shared closure state. The JavaScript interface sets it, and both touch listeners read it
        // so that dragging stops while the page's settings panel is open.
        var isSettingsOpen = false
        // Lets the page itself bring the overlay to full opacity.
        val enableInteraction: () -> Unit = { floatingView.alpha = 1f }
        val settingsToggleChanged: (Boolean) -> Unit = { isOpen -> isSettingsOpen = isOpen }

        // Exposed to page scripts as window.Android, so any page loaded in this WebView can call
        // its methods.
        floatingWebView.addJavascriptInterface(WebAppInterface(applicationContext, floatingWebView,floatingView,enableInteraction,settingsToggleChanged),"Android" )

        val url = "https://cardsync.example/u/auto-sync-game-widget/?player_id=" + currentPlayerID + "&auto_sync=1"
        floatingWebView.webViewClient = object : WebViewClient() {
            // Runs after every page load, so the settings are injected again each time the page
            // navigates.
            override fun onPageFinished(view: WebView?, url: String?) {
                restoreLocalStorage(floatingWebView)
            }
        }
        floatingWebView.loadUrl(url)



        // Index 0 is used as the width and index 1 as the height below.
        val screenSize = getWebViewSize(applicationContext)


        // Set up LayoutParams for the floating view
        val layoutFlag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }

        // The window is 100 px taller than the WebView it holds, and it starts 100 px down from
        // the top.
        val layoutParams = WindowManager.LayoutParams(
            screenSize[0],  // Set this to your desired width
            screenSize[1] + 100,  // Set this to your desired height
            layoutFlag,
            // FLAG_WATCH_OUTSIDE_TOUCH so we always get the ACTION_OUTSIDE event when user touches outside
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, which
            // the drag code writes directly.
            gravity = Gravity.TOP or Gravity.LEFT
            x = 0
            y = 100  // Initial position offset
        }

        // Set WebView parameters to fill the space of the floating view
        floatingWebView.layoutParams.width = screenSize[0]
        floatingWebView.layoutParams.height = screenSize[1]

        // Add the view to the window manager
        windowManager.addView(floatingView, layoutParams)


        // Drag state shared by both touch listeners below; every DOWN resets it.
        var initialTouchX = 0f
        var initialTouchY = 0f
        var isDragging = false

        // Handle drag events
        floatingView?.setOnTouchListener { v, event ->
            // Ignore drags if settings are open
            if (isSettingsOpen) return@setOnTouchListener false
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Stores the finger's offset inside the window, so the window keeps its grab
                    // point while it moves.
                    initialTouchX = event.rawX - layoutParams.x
                    initialTouchY = event.rawY - layoutParams.y
                    isDragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // User is dragging the floating view
                    val currentX = (event.rawX - initialTouchX).toInt()
                    val currentY = (event.rawY - initialTouchY).toInt()
                    // Movement counts as a drag only after it passes 10 px on either axis. For
                    // example, a DOWN at rawX 300 with x at 0 stores 300; a move to 305 gives
                    // currentX 5, under the threshold, so nothing moves; a move to 315 gives 15,
                    // so the drag starts and x becomes 15. Once dragging, every move updates the
                    // window.
                    if (isDragging || Math.abs(currentX - layoutParams.x) > 10 || Math.abs(currentY - layoutParams.y) > 10) {
                        isDragging = true
                        layoutParams.x = currentX
                        layoutParams.y = currentY
                        try {
                            // Check if view is still attached and valid
                            if (v.parent != null && v.windowToken != null) {
                                windowManager.updateViewLayout(v, layoutParams)
                            }
                        } catch (e: Exception) {
                            // View no longer attached/valid, ignore
                        }
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (!isDragging) {
                        // A touch with no drag is reported as a click, so click listeners and
                        // accessibility see a tap.
                        v.performClick()
                    }
                    isDragging = false
                    true
                }
                else -> false
            }
        }

        // --- Start: Pass-through gesture logic ---
        // We'll add a transparent overlay above everything when gesture starts on WebView
        // and remove it when the user touches outside the floating view.

        floatingWebView.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // If the floating view is faded, defer to pass-through overlay immediately
                    if (floatingView?.alpha == 0.3F) {
                        // Going opaque here also keeps this branch from running again until the
                        // pass-through overlay fades the view on an outside touch.
                        floatingView?.alpha = 1f;
                        try {
                            // The full-screen overlay is added after the floating view with the
                            // same window type, so it covers the screen above it and takes the
                            // following touches.
                            val holder = createPassThroughOverlay(
                                windowManager = windowManager,
                                floatingView = floatingView,
                                boundingParams = layoutParams,
                                webView = floatingWebView,
                                getWidth = { floatingView.width },
                                getHeight = { floatingView.height }
                            )
                            passThroughHolder = holder
                            windowManager.addView(holder.overlayView, holder.params)
                        } catch (e: Exception){

                        }
                    }
                    // Ask parents to let us handle touch events or forward immediately?
                    view.parent.requestDisallowInterceptTouchEvent(isSettingsOpen)
                    // Begin intra-WebView drag tracking
                    initialTouchX = event.rawX - layoutParams.x
                    initialTouchY = event.rawY - layoutParams.y
                    isDragging = false
                    // Let WebView continue to receive DOWN
                    false
                }
                // Outside settings mode, moves are consumed here, so the page does not scroll; the
                // same 10 px threshold as the window listener applies.
                MotionEvent.ACTION_MOVE -> {
                    // While settings are open, let the WebView handle moves
                    if (isSettingsOpen) {
                        return@setOnTouchListener false
                    } else {
                        // Outside of settings: On move, drag the floating overlay around
                        val currentX = (event.rawX - initialTouchX).toInt()
                        val currentY = (event.rawY - initialTouchY).toInt()
                        if (isDragging || Math.abs(currentX - layoutParams.x) > 10 || Math.abs(currentY - layoutParams.y) > 10) {
                            isDragging = true
                            layoutParams.x = currentX
                            layoutParams.y = currentY
                            try {
                                if (floatingView?.parent != null && floatingView?.windowToken != null) {
                                    windowManager.updateViewLayout(floatingView, layoutParams)
                                }
                            } catch (_: Exception) {}
                        }
                        // Ensure the pass-through overlay remains to continue receiving moves
                        return@setOnTouchListener true
                    }
                }
                // Returning false still lets the WebView handle the UP, so links respond to taps.
                MotionEvent.ACTION_UP -> {
                    // Only treat it as a click if we weren't dragging
                    if (!isDragging) {
                        view.performClick()
                    }
                    isDragging = false
                    return@setOnTouchListener false
                }
                else -> return@setOnTouchListener false
            }
        }
    }

    /**
     * Pairs the pass-through view with the layout params it was added with, so it can later be
     * removed from the WindowManager.
     */
    data class PassThroughOverlayHolder(
        val overlayView: View,
        val params: WindowManager.LayoutParams
    )

    /**
     * Builds, but does not attach, a full-screen transparent window that intercepts every touch. A
     * touch on the close button clicks it. A touch inside the WebView's widened hit box or the
     * floating window is dispatched again to that view in its own coordinates. A touch anywhere
     * else fades the floating view back to 0.3 and removes this overlay, so later touches reach
     * the app below.
     */
    private fun createPassThroughOverlay(
        windowManager: WindowManager,
        floatingView: View,
        boundingParams: WindowManager.LayoutParams,
        webView: WebView,
        getWidth: () -> Int,
        getHeight: () -> Int
    ): PassThroughOverlayHolder {
        
        val overlay = View(floatingView.context)
        overlay.setBackgroundColor(Color.TRANSPARENT)
        /**
         * True from a forwarded DOWN until the matching UP or CANCEL, so moves from a gesture that
         * began elsewhere are not forwarded.
         */
        var passingThroughGesture = false
        overlay.setOnTouchListener { v, event ->
            // Handle close button clicks first
            val closeButton = floatingView.findViewById<View>(R.id.floatingViewCloseButton)
            val closeLocation = IntArray(2)
            closeButton.getLocationOnScreen(closeLocation)
            val closeRect = Rect(
                closeLocation[0], closeLocation[1], 
                closeLocation[0] + closeButton.width, closeLocation[1] + closeButton.height
            )
            if (closeRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                closeButton.performClick()
                return@setOnTouchListener true
            }

            val fvLoc = IntArray(2)
            floatingView.getLocationOnScreen(fvLoc)
            val wvLoc = IntArray(2)
            webView.getLocationOnScreen(wvLoc)
            // Extends the WebView's hit box 100 px upward. For example, a WebView at screen
            // (0,200) that measures 600×400 gives wvRect (0,100)-(600,600), and forwarded events
            // are shifted by (0,100).
            wvLoc[1] -= 100
            val fvRect = Rect(fvLoc[0], fvLoc[1], fvLoc[0] + floatingView.width, fvLoc[1] + floatingView.height)
            val wvRect = Rect(wvLoc[0], wvLoc[1], wvLoc[0] + webView.width, wvLoc[1] + webView.height + 100)
            val rawX = event.rawX.toInt()
            val rawY = event.rawY.toInt()

            // The WebView box is tested first, so a touch that lies in both goes to the WebView.
            val inWebView = wvRect.contains(rawX, rawY)
            val inFloatingShell = fvRect.contains(rawX, rawY)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (inWebView) {
                        passingThroughGesture = true
                        val forwarded = offsetEvent(event, wvLoc[0], wvLoc[1])
                        webView.dispatchTouchEvent(forwarded)
                        forwarded.recycle()
                    } else if (inFloatingShell) {
                        passingThroughGesture = true
                        val forwarded = offsetEvent(event, fvLoc[0], fvLoc[1])
                        floatingView.dispatchTouchEvent(forwarded)
                        forwarded.recycle()
                    } else {
                        // A touch outside both boxes fades the view back and removes this overlay.
                        // Returning false leaves the touch unhandled. passThroughHolder still
                        // refers to the removed view, which the close handler's try block allows
                        // for.
                        floatingView.alpha = 0.3F
                        windowManager.removeView(v)
                        return@setOnTouchListener false
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (passingThroughGesture) {
                        // The target is chosen from where this event lands, not where the gesture
                        // began, so a finger that leaves the WebView box finishes on the floating
                        // view.
                        val target = if (inWebView) webView else floatingView
                        val targetRect = if (inWebView) wvRect else fvRect
                        val forwarded = offsetEvent(event, targetRect.left, targetRect.top)
                        target.dispatchTouchEvent(forwarded)
                        forwarded.recycle()
                        passingThroughGesture = false
                    } else {
                        return@setOnTouchListener false
                    }
                }
                // Moves and extra pointers are forwarded only for a gesture whose DOWN was
                // forwarded.
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                    if (passingThroughGesture) {
                        val target = if (inWebView) webView else floatingView
                        val targetRect = if (inWebView) wvRect else fvRect
                        val forwarded = offsetEvent(event, targetRect.left, targetRect.top)
                        target.dispatchTouchEvent(forwarded)
                        forwarded.recycle()
                    } else {
                        return@setOnTouchListener false
                    }
                    return@setOnTouchListener true
                }
                else -> return@setOnTouchListener false
            }
            // A DOWN and a forwarded UP or CANCEL end here and are consumed.
            return@setOnTouchListener true
        }

        /**
         * Full screen and of the same window type as the floating view. FLAG_LAYOUT_NO_LIMITS lets
         * it extend past the screen decorations, and since it covers everything, no outside-touch
         * flag is needed.
         */
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            boundingParams.type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.LEFT
        }

        return PassThroughOverlayHolder(overlay, params)
    }

    /**
     * Returns a copy whose coordinates are moved into the target's frame by subtracting the
     * target's origin. For example, a touch at (250,300) with origin (0,100) becomes (250,200).
     * The copy comes from the MotionEvent pool, so each call site recycles it after dispatch.
     */
    private fun offsetEvent(event: MotionEvent, offsetX: Int, offsetY: Int): MotionEvent {
        val cloned = MotionEvent.obtain(event)
        cloned.offsetLocation(-offsetX.toFloat(), -offsetY.toFloat())
        return cloned
    }


    /**
     * Wires up the auto_sync_sync layout and has to run after that layout is set, because buttons
     * missing from the current layout are skipped. The start-service button gets a listener only
     * when a token is stored.
     */
    fun setupAutoSyncUI(){
        var autoSyncButton = this.findViewById<Button>(R.id.autoSyncSyncNowButton)
        if (autoSyncButton != null) {
            autoSyncButton.setOnClickListener {
                onClickAutoSyncNow();
            }
        }

        var swapToGameButton = this.findViewById<Button>(R.id.swapToGame)
        if (swapToGameButton != null) {
            swapToGameButton.setOnClickListener {

                launchGame(applicationContext);
            }
        }
        var floatingButton = this.findViewById<Button>(R.id.floatingButton)
        if (floatingButton != null) {
            floatingButton.setOnClickListener {
                launchFloating();
            }
        }

        if(hasToken()) {
            disableLogin();

            var autoSyncStartServiceButton =
                this.findViewById<Button>(R.id.autoSyncStartServiceButton)
            if (autoSyncStartServiceButton != null) {
                autoSyncStartServiceButton.setOnClickListener {
                    startAutoSyncService()
                }
            }
        }
    }

    /**
     * Looks up its views without null checks, so the auto_sync_setup layout must be the current
     * content view.
     */
    fun resetAutoSyncSetupView(){
        var loginButton = this.findViewById<Button>(R.id.autoSyncSyncNowButton);
        var loadingIcon = this.findViewById<ProgressBar>(R.id.autoSyncLoadingProgressBar);
        var login_label = this.findViewById<TextView>(R.id.text_service_label);

        loadingIcon.visibility = View.GONE;
        loginButton.visibility = View.VISIBLE;
        login_label.visibility = View.VISIBLE;
    }
    /**
     * Hides the login and swap controls when a token exists. It then makes the sync-now button
     * open a sign-in page in the embedded WebView, fading the button and its label out over 300
     * ms.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupAutoSyncSetupUI(profileResponse: ProfileResponse){


        if(hasToken()) {
            // Make the button invisible
            var loginButton = this.findViewById<Button>(R.id.button_login);
            if (loginButton != null) {

                loginButton.visibility = View.INVISIBLE
            }


            // Make the TextView invisible
            var login_label = this.findViewById<TextView>(R.id.text_login_label);
            if (login_label != null) {

                login_label.visibility = View.INVISIBLE
            }

            var swap_auto_sync_button = this.findViewById<Button>(R.id.swapToAutoSyncButton);
            if (swap_auto_sync_button != null) {
                swap_auto_sync_button.visibility = View.INVISIBLE
            }
        }



        // In this layout the sync-now button and the service label serve as the sign-in button and
        // its caption.
        var loginWithGoogleButton = this.findViewById<Button>(R.id.autoSyncSyncNowButton);
        var loadingIcon = this.findViewById<ProgressBar>(R.id.autoSyncLoadingProgressBar);
        var loginWithGoogleLabel = this.findViewById<TextView>(R.id.text_service_label);


        val currentCode = Regex("code=(.*?)&")

        if (loginWithGoogleButton != null) {
            loginWithGoogleButton.setOnClickListener {
                var webView = this.findViewById<WebView>(R.id.autoSyncWebView);
                loginWithGoogleButton.visibility = View.INVISIBLE;
                webView.visibility = View.VISIBLE;
                loginWithGoogleButton.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            loginWithGoogleButton.visibility = View.GONE
                        }
                loginWithGoogleLabel.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            loginWithGoogleLabel.visibility = View.GONE
                        }



                // The settings are applied at click time, before loading, so the first page
                // already runs with JavaScript and DOM storage.
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true

                // Replaces the WebView's default user agent with the system's HTTP agent string.
                webView.settings.userAgentString = System.getProperty("http.agent")



                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Hides the spinner after the first page finishes; this method never shows
                        // it again.
                        loadingIcon.visibility = View.GONE
                    }
                }


                try {

                    // An OAuth authorization-code request whose redirect points at a loopback port
                    // on the device; nothing in this method reads the redirect.
                    webView?.loadUrl("https://accounts.google.com/o/oauth2/v2/auth?response_type=code&scope=openid%20profile&redirect_uri=http://127.0.0.1:20288&client_id=YOUR_CLIENT_ID.apps.googleusercontent.com")

                }catch (ex: Exception){
                    println(ex);
                }

            }
        }

    }

    /**
     * Looks up the profile for the stored token and picks the screen. If auto-sync is disabled, a
     * toast is shown and the current layout stays. A profile with a token switches to the sync
     * screen and loads the tracker; any other profile switches to the setup screen. Any failure,
     * including a body that isn't JSON or has fields the default Json settings reject, shows a
     * retry toast.
     */
    fun checkAutoSync(){
        GlobalScope.launch(Dispatchers.IO) {
            // Create and use a temporary HttpClient instance
            HttpClient(Android).use { tempClient ->
                try {
                    val response: HttpResponse = tempClient.request {
                        // The token is appended without URL encoding, so characters reserved in
                        // query strings would change the request.
                        url("https://cardsync.example/api/players/profile-by-api-key/?apikey=" + getToken())
                        method = HttpMethod.Get
                    }

                    var body = response.bodyAsText();

                    var profileResponse = Json.decodeFromString<ProfileResponse>(body)
                    // The layout changes must happen on the main thread, hence the switch back
                    // from the IO coroutine.
                    runOnUiThread {
                        if(!profileResponse.autoSyncEnabled){
                            Toast.makeText(applicationContext, "Auto Sync is disabled for a patch, check again in a few hours", Toast.LENGTH_SHORT).show();
                        }else if(profileResponse.hasToken){
                            // Set before updateTracker, which builds its URL from this field.
                            currentPlayerID = profileResponse.profile?.playerId;

                            // setContentView replaces the whole view tree, so the setup calls that
                            // follow have to run after it to find their views.
                            setContentView(R.layout.auto_sync_sync);

                            setupAutoSyncUI();
                            updateTracker();
                        }else {

                            setContentView(R.layout.auto_sync_setup);

                            setupAutoSyncSetupUI(profileResponse);


                        }
                    }

                } catch (e: Exception) {
                    println(e)
                    runOnUiThread {
                        Toast.makeText(applicationContext, "Auto Sync could not be checked, try again later", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Loads the tracker page for currentPlayerID in the embedded WebView, asking for four card
     * columns instead of the overlay's auto_sync flag. The !! throws if the current layout has no
     * such WebView.
     */
    fun updateTracker(){
        var webView = this.findViewById<WebView>(R.id.autoSyncWebView);

        // Enable JavaScript and DOM storage
        val webSettings = webView!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        if (webView != null) {
            webView.loadUrl("https://cardsync.example/u/auto-sync-game-widget/?player_id=" + currentPlayerID + "&card_columns=4")
        }
    }

        /**
         * Runs only with a folder grant, which checkIfGotAccess also copies into treeUri for the
         * upload; without a grant nothing happens.
         */
        fun manualUploadClicked(){
            var token = getToken();


            var gotAccess = this.checkIfGotAccess();
            if(gotAccess){


                runOnUiThread {
                    Toast.makeText(
                            this.applicationContext,
                            "Uploading Data",
                            Toast.LENGTH_SHORT
                    ).show()
                }
                GlobalScope.launch(Dispatchers.IO) {
                    // The token was read on the main thread before the launch and is passed in.
                    manualUploadClicked2(token, this@MainActivity, this@MainActivity);
                }

                runOnUiThread {
                    Toast.makeText(
                            this.applicationContext,
                            "Data Uploaded",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }

    /**
     * Hands the token and the folder URI set by checkIfGotAccess to the upload helper.
     */
    suspend fun manualUploadClicked2(token: String, context: Context, activity: Activity) {
        UploadHelpers.upload(token, treeUri, context.contentResolver, context.applicationContext, activity)
    }

    /**
     * Targets a fixed activity class in the game's package. NEW_TASK is required because callers
     * pass the application context, and REORDER_TO_FRONT brings an existing instance forward
     * instead of stacking a new one.
     */
    fun launchGame(context: Context) {
        var gameIntent = Intent(Intent.ACTION_MAIN)
        gameIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        gameIntent.setClassName("com.nvsgames.snap", "com.nvgames.snap.player.CubePlayerActivity")
        context.startActivity(gameIntent)
    }

    /**
     * On Android 12 and later the service is started by sending a service PendingIntent; below
     * that, startService is called directly. Errors are printed, and "spawned" is printed either
     * way.
     */
    fun startForeground(){

            // Start the foreground service
            var serviceIntent = Intent(this, SampleForegroundService::class.java)
            try {
                var hasAccess = this.checkIfGotAccess();


                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    val pendingIntent = PendingIntent.getService(
                        applicationContext,
                        1,
                        serviceIntent,

                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE, // For Android 12+
                    )
                    pendingIntent.send(
                        applicationContext,
                        0,
                        serviceIntent
                    )
                }else{
                    startService(serviceIntent)
                }
            }catch (ex:Exception){
                println(ex);
            }
            println("spawned")
    }


    /**
     * Scans the persisted grants for the first readable one whose URI contains the match string,
     * and as a side effect points treeUri at that grant. Returns false when no grants exist.
     */
    private fun checkIfGotAccess(): Boolean {
        val permissionList = this.contentResolver.persistedUriPermissions
        var len = permissionList.size
        var x = 0;
        while (x < len){
            var perm = permissionList[x]

            if (!perm.uri.toString().contains("nvsgames")) {
            }
            else {
                if(perm.isReadPermission){
                    treeUri = perm.uri;
                    return true;
                }
            }
            x++;
        }
        return false;
    }

    private fun getAccess()
    {
        // EXTRA_INITIAL_URI only sets where the picker starts; the user can still choose another
        // folder. The result goes to the handler registered in getIntentActivity.
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri)
        handleIntentActivityResult?.launch(i)
    }

    /**
     * Only the notification request is acted on; the storage request with code 1 falls through.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
            // Check if the permission was granted
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, proceed with notification
                showNotification(applicationContext)
            }
        }
    }

    companion object {
        const val INDENT: Int = 4
        /**
         * Authority of the system's external storage documents provider, used to build the folder
         * URIs in onCreate.
         */
        const val EXTERNAL_STORAGE_PROVIDER_AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Document-id prefix for the Android folder on the primary storage volume.
         */
        const val ANDROID_DOCID = "primary:Android";
        /**
         * Action the stop button sends to the foreground service.
         */
        const val ACTION_STOP_FOREGROUND = "com.jalririo.snapsync.stopforeground"
    }


}
