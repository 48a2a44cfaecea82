/*
 * Records a clip on disk the way the camera would, then sends the feed page's video messages and
 * reads their answers. answer waits for the last evaluated script to be the callback for an id and
 * parses its JSON. The single test goes through a video's life in order: it lists, plays, submits,
 * uploads, gets a thumbnail and deletes. Each step relies on the state the step before it left:
 * state 0 when listed, 1 after Done and 3 after the upload.
 */
package com.caldavia.android.videos

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.caldavia.android.AppDriver
import com.caldavia.android.R
import com.caldavia.android.videos.model.Clip
import com.caldavia.android.videos.model.Video
import com.caldavia.stubserver.SiteServerRule
import java.io.File
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** A page's video messages on the clips the app keeps, the video screen and the chunked upload. */
@RunWith(RobolectricTestRunner::class)
class VideoAPITest {
    companion object {
        @ClassRule @JvmField val site = SiteServerRule()
    }

    private lateinit var main: Activity

    private fun send(name: String, data: String) =
        AppDriver.send(main, AppDriver.FEED, """{"messageName":"$name","data":$data}""")

    /** The page's callback id's answer, once the app gave it. */
    private fun answer(id: Int): JSONObject? = AppDriver.await {
        // Only the latest evaluated script is examined, so each answer has to be read before
        // another message's script replaces it.
        shadowOf(AppDriver.page(main, AppDriver.FEED)).lastEvaluatedJavascript
            ?.takeIf { it.startsWith("client.invokeCallback($id,") }
    }?.let { JSONObject(it.removePrefix("client.invokeCallback($id,").removeSuffix(");")) }

    /** A 3 s, 640x480 recording of 6 MB and a bit (two chunks), kept as the camera leaves it. */
    private fun recordClip(): Video {
        // Random(1) gives the same bytes on every run: 6 × 1,048,576 + 1,000 = 6,292,456 bytes.
        val file = File(main.filesDir, "clip.mp4").apply { writeBytes(Random(1).nextBytes(6 * 1024 * 1024 + 1000)) }
        val source = DataSource.toDataSource(main, Uri.fromFile(file))
        // Robolectric's retriever returns these values for this file: 3000 ms later lists as
        // length 3, and the width as 640.
        mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "3000", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "0",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "640", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "480")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
        // The one frame is 64 × 48, and the thumbnail check at the end expects a width of 48.
        ShadowMediaMetadataRetriever.addFrame(source, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        // As the recorder does: the clip is hashed off the main thread and stored before the video lists it.
        val video = Video()
        // Reading hash on a separate thread and joining it computes the hash off the main thread
        // before the clip is used.
        val clip = Clip(file, video.vid).also { thread { it.hash }.join() }
        AppDriver.await { Clip.getByHash(clip.hash, false) }!!
        video.addClip(clip)
        // Waits until the video saved on disk lists exactly one clip.
        AppDriver.await { Video.loadFromDisk(video.vid)?.takeIf { it.numClips() == 1 } }!!
        return video
    }

    @Test
    fun aRecordedVideoIsShownUploadedInItsChunksReportedAndDeleted() {
        main = AppDriver.launchSignedIn()
        send("PageReady", "{}")
        val vid = recordClip().vid
        val file = File(main.filesDir, "clip.mp4")

        send("getExistingVideos", """{"callbackId":1}""")
        val listed = answer(1)!!.getJSONArray("videos").getJSONObject(0)
        // Compared in the order uuid, length in seconds, state and video width.
        assertEquals(listOf(vid, 3, 0, 640), listOf(listed["uuid"], listed["length"], listed["state"], listed["videoWidth"]))

        // The video screen plays it; Done hands it to the editor.
        send("showVideoPlayer", """{"uuid":"$vid"}""")
        val screen = AppDriver.startNext() as VideoEditActivity
        assertEquals(screen.getString(R.string.video_title_preview), screen.findViewById<TextView>(R.id.video_top_title).text)
        listOf(R.id.video_player_container, R.id.play_pause_button_center, R.id.player_progress_wrapper, R.id.back_button)
            .forEach { assertEquals(View.VISIBLE, screen.findViewById<View>(it).visibility) }
        screen.findViewById<View>(R.id.video_submit_button).performClick()
        // Done finishes the screen with RESULT_OK and the video's id as the result extra.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(vid, shadowOf(screen).resultIntent.getStringExtra(VideoEditActivity.VIDEO_ID_EXTRA_RESULT))
        // After Done, the saved video's state becomes 1.
        AppDriver.await { Video.loadFromDisk(vid)?.takeIf { it.state == 1 } }!!

        // The metadata post answers the page; the chunks go once the page is dismissed.
        send("uploadVideos", """{"videoUuids":["$vid"],"callbackId":2}""")
        assertEquals(true, answer(2)!!.getBoolean("success"))
        send("dismiss", "{}")
        // Resends the status request on each poll until the answer reports state 3.
        val status = AppDriver.await {
            send("getVideoUploadingStatus", """{"uuid":"$vid","callbackId":3}""")
            answer(3)?.takeIf { it.getInt("state") == 3 }
        }
        assertEquals(vid, status!!.getString("uuid"))
        // distinctBy keeps one copy of each chunk number, so a resent chunk is counted once;
        // joined in number order, the chunks must equal the file byte for byte.
        val chunks = site.server().chunks().distinctBy { it.number }.sortedBy { it.number }
        assertEquals(listOf(1, 2), chunks.map { it.number })
        assertArrayEquals(file.readBytes(), chunks.flatMap { it.bytes.toList() }.toByteArray())

        send("getVideoThumbnail", """{"uuid":"$vid","callbackId":4}""")
        // The thumbnail comes as a PNG data URL; removing the prefix leaves the Base64 that is
        // decoded here.
        val thumb = Base64.decode(answer(4)!!.getString("thumb").removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        assertEquals(48, BitmapFactory.decodeByteArray(thumb, 0, thumb.size).width)

        send("deleteVideo", """{"uuid":"$vid"}""")
        send("getExistingVideos", """{"callbackId":5}""")
        assertEquals(0, answer(5)!!.getJSONArray("videos").length())
        // Deleting the video also deletes its clip file.
        assertTrue(!file.exists())
    }
}
