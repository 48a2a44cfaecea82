/*
 * Posts an action through QNetworkCalls.callApi and pumps the main looper until the callback fills
 * answer or ten seconds pass. It then checks both the request the site server kept and the data
 * the callback received.
 */
package com.caldavia.android.networking

import android.os.Looper
import com.caldavia.android.util.QJSONObject
import com.caldavia.stubserver.SiteServerRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QNetworkCallsTest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    @Test
    fun postsAnActionAndHandsTheServersAnswerToTheCallback() {
        var answer: JSONObject? = null
        // The "subdomain" value decides the host: "es" sends the request to es.caldavia.com, as
        // asserted below.
        val data = QJSONObject().put("action", "log_background_fetch").put("subdomain", "es").put("note", "x y")
        QNetworkCalls.callApi(data as QJSONObject, object : QNetworkCalls.QApiCallback {
            override fun onFinish(data: JSONObject) { answer = data }
            // A failure also fills answer, so the wait ends early and the final assertion then
            // shows "failure" instead of timing out.
            override fun onFailure() { answer = JSONObject().put("result", "failure") }
        })
        val end = System.currentTimeMillis() + 10000
        // Each pass runs the callbacks posted to the main thread, then sleeps 20 ms so the request
        // on its own thread can advance.
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val kept = site.server().actions("log_background_fetch").single()
        assertEquals("es.caldavia.com", kept.host)
        assertEquals("x y", kept.data.get("note").asString)
        // The app identifies itself through the qapp header, which the server keeps with the
        // action.
        assertEquals("Quora-Android-App", kept.headers["qapp"])
        assertEquals("success", answer!!.getString("result"))
        assertEquals("x y", answer!!.getString("note"))
    }
}
