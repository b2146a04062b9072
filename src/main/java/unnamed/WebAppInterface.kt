/*
 * Bridge methods that page JavaScript calls on the WebView. Saving settings copies one JSON field
 * into shared preferences, resizes the WebView from that stored data and queues a relayout.
 * Opening and closing settings only pass a flag to the host callback.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(
    private val context: Context,
    private val webView: WebView,
    private val boundingView: View,
    private val reMeasureCallback: () -> Unit,
    private val updateSettingsStatus: (isOpen: Boolean) -> Unit
) {

    @JavascriptInterface
    @Throws(JSONException::class)
    fun saveLocalStorage(json: String) {
        val sharedPrefs = context.getSharedPreferences("WebViewStorage", Context.MODE_PRIVATE)
        val jsonObject = JSONObject(json)
        // getString throws JSONException if the key is absent, so nothing is stored or resized.
        val value = jsonObject.getString("auto-sync-settings-data")
        // apply updates the in-memory preferences at once, so the size read in updateWebView
        // already sees this value.
        sharedPrefs.edit().putString("localStorageData", value).apply()

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        windowManager?.let {
            updateWebView(webView, context, it)
            updateLayout()
        }
    }

    @JavascriptInterface
    fun closeSettings() {
        updateSettingsStatus(false)
    }

    @JavascriptInterface
    fun openSettings() {
        updateSettingsStatus(true)
    }

    @JavascriptInterface
    fun updateLayout() {
        // JavascriptInterface calls arrive off the UI thread, so view work is posted to it.
        boundingView.post {
            boundingView.requestLayout() // Request layout
            reMeasureCallback() // Invoke remeasure callback
        }
    }
}
