package com.caldavia.android.toolbar

import com.caldavia.android.fragments.qwvf.JSBridge
import org.json.JSONObject

/**
 * The editor's native toolbar, driven by EditorManager from the page's editor messages.
 */
interface QToolbarController {
    fun setup()

    fun onResume()

    fun onPause()

    fun updateToolbar(data: JSONObject)

    fun remove()

    /**
     * @return true if the toolbar consumed the back press
     */
    fun onBackPressed(): Boolean

    fun setJsInterface(jsInterface: JSBridge)
}
