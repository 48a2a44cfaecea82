/*
 * Uploads one image together with a JSON array as a multipart/form-data POST. It overrides
 * makeRequest, so it runs inside the base class's permit, counter and callback flow. The body has
 * two parts: a "file" part streamed from a content URI or a file path, and a "data" part holding
 * the JSON array. The body ends with the closing boundary. Unlike the base class, it does not set
 * up cookies or a referer and does not catch IOException, so network errors reach doInBackground,
 * which logs them.
 */
package com.caldavia.android.networking

import android.net.Uri
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.caldavia.android.Quora
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException

class QMultipartFormRequest(url: String, method: String) : QAsyncHTTPRequest(url, method) {

    private val twoHyphens = "--"
    /**
     * The current time in milliseconds makes the boundary differ between instances; the same value
     * must appear in the Content-Type header and in every part delimiter.
     */
    private val boundary = "QuoraAndroid-***" + System.currentTimeMillis().toString() + "***"
    private val lineEnd = "\r\n"

    @Throws(IOException::class)
    override fun makeRequest(urlString: String) {
        val url: URL
        var conn: HttpURLConnection? = null
        var istream: InputStream? = null

        try {
            url = URL(urlString)
            conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            conn.apply {
                readTimeout = 30000
                connectTimeout = 45000
                requestMethod = method
                doInput = true
                instanceFollowRedirects = true
            }
            QRequest.setHeaders(conn)

            // The local copy allows a smart cast to non-null in the block below.
            val postParameters = this.postParameters

            if ("POST".equals(method, ignoreCase = true) && postParameters != null) {
                conn.let { connection ->
                    connection.let {
                        it.useCaches = false
                        it.setRequestProperty("Connection", "Keep-Alive")
                        it.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
                        it.doOutput = true

                        val os = it.outputStream
                        val imageUri = postParameters.getString("file")


                        val ds = DataOutputStream(os)

                        with(ds) {
                            writeBytes(twoHyphens + boundary + lineEnd)
                            writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"image.jpg\"" + lineEnd)
                            writeBytes(lineEnd)
                        }

                        val uri = Uri.parse(imageUri)
                        val context = Quora.context

                        val fStream = if ("content".equals(uri.scheme, ignoreCase = true) && context != null) {
                            context.contentResolver.openInputStream(uri)
                        } else {
                            FileInputStream(imageUri)
                        }
                        // A null stream ends the upload early, and the finally block still runs
                        // for cleanup.
                        if (fStream == null) {
                            os.close()
                            it.disconnect()
                            return
                        }
                        // read file and write it into form...

                        val MAX_BUFFER_SIZE = 1024 * 1024
                        // The nested use blocks close both the data stream and the file stream
                        // even if copying throws.
                        ds.use { _ ->
                        fStream.use { fileInputStream ->


                            val bufferSize = MAX_BUFFER_SIZE
                            val buffer = ByteArray(bufferSize)

                            // The file is copied in chunks of up to 1 MiB; read returns -1 at end
                            // of stream, which ends the loop.
                            var bytesRead = fileInputStream.read(buffer, 0, bufferSize)

                            while (bytesRead > 0) {
                                ds.write(buffer, 0, bytesRead)
                                bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                            }

                            // send multipart form data necessary after file data...
                            ds.writeBytes(lineEnd)
                            ds.writeBytes(twoHyphens + boundary + lineEnd)
                            ds.writeBytes("Content-Disposition: form-data; name=\"data\"" + lineEnd + lineEnd)

                            // The "data" value must be a JSON array; it is written as its JSON
                            // text followed by CRLF.
                            ds.writeBytes(postParameters.getJSONArray("data").toString() + lineEnd)
                            // The closing delimiter is the boundary with a trailing "--".
                            ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)

                            fileInputStream.close()

                            ds.flush()
                            ds.close()
                            os.close()
                        }
                        }
                        // end of MULTIPART form request...
                    }
                }
            }
            // Connects only after the body has been written, then reads the status and body as the
            // base class does.
            conn.connect()
            responseCode = conn.responseCode
            QLog.d(TAG, "The response is: $responseCode")
            istream = conn.inputStream
            responseBody = QUtil.streamToString(istream, false)

        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
            istream?.close()
            conn?.errorStream?.close()
            conn?.disconnect()
        }
    }
    companion object {
        val TAG = QUtil.makeTagName(QMultipartFormRequest::class.java)
    }
}
