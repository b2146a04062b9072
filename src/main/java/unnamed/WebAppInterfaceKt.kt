/*
 * Sizes a WebView from a stored card-column count. getCardColumns parses the preferences entry
 * that saveLocalStorage writes, and getWebViewSize maps that count to a fixed width and height in
 * pixels. updateWebView then applies the size on the UI thread to the WebView and to its parent,
 * with 100 extra pixels of height. When the parent has window layout params and is attached, the
 * window is updated through the WindowManager as well.
 */
@file:JvmName("WebAppInterfaceKt")

package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView

import java.util.Vector

import org.json.JSONObject

private const val PREFS_NAME = "WebViewStorage"

private const val LOCAL_STORAGE_KEY = "localStorageData"

fun getCardColumns(applicationContext: Context): Int {
    val sharedPrefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // The "{}" default parses to an empty object, so the column count falls back to 3.
    val localStorageData = sharedPrefs.getString(LOCAL_STORAGE_KEY, "{}")
    val localStorageJson = JSONObject(localStorageData)
    val cardColumns = localStorageJson.optInt("CardColumns", 3) // Default to 3 if not found

    return cardColumns
}

fun getWebViewSize(applicationContext: Context): Vector<Int> {
    // Index 0 holds the width and index 1 holds the height.
    val newDimensions = Vector<Int>()

    // Only 2, 3, 4 and 6 columns map to a width and height in pixels; any other count gets the
    // default 3 columns' size.
    when (getCardColumns(applicationContext)) {
        2 -> {
            newDimensions.add(360)
            newDimensions.add(1055)
        }
        3 -> {
            newDimensions.add(460)
            newDimensions.add(975)
        }
        4 -> {
            newDimensions.add(520)
            newDimensions.add(755)
        }
        6 -> {
            newDimensions.add(600)
            newDimensions.add(455)
        }
        else -> {
            newDimensions.add(460)
            newDimensions.add(975)
        }
    }

    return newDimensions
}

fun updateWebView(webView: WebView, applicationContext: Context, windowManager: WindowManager) {
    // Only the size lookup is covered here, because code in the posted runnables runs later,
    // outside this try.
    try {
        val dimensions = getWebViewSize(applicationContext)

        // The size is read on the calling thread, but the layout changes run on the UI thread.
        webView.post {
            val params: ViewGroup.LayoutParams = webView.layoutParams
            params.width = dimensions[0]
            params.height = dimensions[1]
            webView.layoutParams = params
            webView.requestLayout()

            val parent = webView.parent as? ViewGroup
            parent?.let {
                // With the default 3 columns, the parent becomes 460 by 1075 pixels.
                it.post {
                    val parentParams = it.layoutParams
                    parentParams.width = dimensions[0]
                    parentParams.height = dimensions[1] + 100

                    it.layoutParams = parentParams
                    it.requestLayout()
                }
            }


            // This is the same parent as above. Its params are WindowManager.LayoutParams only if
            // it was added directly as a window.
            val rootView = webView.parent as? View
            rootView?.let {
                val rootLayoutParams = it.layoutParams as? WindowManager.LayoutParams
                    rootLayoutParams?.let { layoutParams ->

                    layoutParams.width = dimensions[0]
                    layoutParams.height = dimensions[1] + 100

                    // updateViewLayout needs a view that is attached to the window, so a detached
                    // view is skipped.
                    if (it.parent != null && it.windowToken != null) {
                        windowManager.updateViewLayout(it, layoutParams)
                    }
                }
            }
        }
    } catch (e: Exception) {
    }
}
