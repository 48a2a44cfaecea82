/*
 * Packs an event name and optional arguments into JSON and sends them to JavaScript as a toolbar
 * action.
 */
package com.caldavia.android.managers

import com.caldavia.android.fragments.qwvf.JSBridge
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object EditorManagerUtil {

	@JvmStatic
	fun sendEvent(eventName: String?, args: Any?, jsBridge: JSBridge?) {
		if (jsBridge == null || eventName == null) {
			return
		}
		val eventObj = JSONObject()
		try {
			eventObj.put("eventName", eventName)
			if (args != null) {
				// Arrays become a JSONArray, other values are stored as they are, and null args
				// leave out the key.
				when (args) {
					is Array<*> -> eventObj.put("args", JSONArray(args))
					else -> eventObj.put("args", args)
				}
			}
			jsBridge.sendMessageToJavaScript(EditorManager.QTEXT_TOOLBAR_ACTION, eventObj)
		} catch (e: JSONException) {
			e.printStackTrace()
		}

	}

}
