/*
 * Talks to the site server through plain HttpURLConnection on the www and es hosts. It posts
 * actions as a form field and as multipart data, fetches a prefetched tab page, and checks both
 * the response and what the server recorded. open only casts the connection; text decodes a body
 * as UTF-8, and bytes reads a stream to its end and closes it.
 */
package com.caldavia.stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;

/** The stand-in answers over https://…caldavia.com, through the project's hosts file and trust store. */
public class SiteServerTest {

    @ClassRule
    public static final SiteServerRule site = new SiteServerRule();

    @Test
    public void keepsAPostedActionAndAnswersFromIt() throws IOException {
        // A JSON array of actions, sent URL-encoded as the form field data.
        String data = "[{\"action\":\"log_background_fetch\",\"push_notifications_enabled\":true}]";
        HttpURLConnection conn = open("https://www.caldavia.com/api/do_action_POST");
        conn.setRequestMethod("POST");
        conn.setRequestProperty("qapp", "Quora-Android-App");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        // The answer is an array with one object per posted action, and it echoes that action's
        // fields.
        JsonObject answer = JsonParser.parseString(text(conn)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("log_background_fetch", answer.get("action").getAsString());
        assertTrue(answer.get("push_notifications_enabled").getAsBoolean());

        // The server keeps each action with the host it was sent to and the request headers.
        SiteServer.Action kept = site.server().actions("log_background_fetch").get(0);
        assertEquals("www.caldavia.com", kept.host);
        assertEquals("Quora-Android-App", kept.headers.get("qapp"));
        assertTrue(kept.data.get("push_notifications_enabled").getAsBoolean());
    }

    @Test
    public void servesThePageOfAPrefetchedTab() throws IOException {
        HttpURLConnection conn = open("https://es.caldavia.com/following?prefetched=1");
        // The qprefetch header is what the server records as page.prefetch.
        conn.setRequestProperty("qprefetch", "1");
        assertEquals(200, conn.getResponseCode());
        String html = text(conn);
        assertTrue(html, html.contains("data-path=\"/following\"") && html.contains("data-prefetched=\"1\""));

        // Tests in this class share one server, so the request just made is the last entry in
        // pages().
        SiteServer.PageRequest page = site.server().pages().get(site.server().pages().size() - 1);
        assertEquals("es.caldavia.com", page.host);
        assertEquals("/following", page.path);
        assertTrue(page.prefetch);
    }

    @Test
    public void keepsAnUploadedImageAndServesItAtTheAnsweredUrl() throws IOException {
        // The payload includes a zero byte and a CR LF followed by two dashes, so the kept bytes
        // match only if the multipart parser splits on the full boundary.
        byte[] image = {(byte) 0xff, (byte) 0xd8, 0, '\r', '\n', '-', '-', (byte) 0xff, (byte) 0xd9};
        String boundary = "QuoraAndroid-***1***";
        HttpURLConnection conn = open("https://www.caldavia.com/api/do_action_POST");
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // Each part starts with "--" and the boundary, then its headers and a blank line; the
            // closing boundary ends in "--".
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\";filename=\"image.jpg\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(image);
            out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n"
                    + "[{\"action\":\"upload_image_via_post\"}]\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        String url = JsonParser.parseString(text(conn)).getAsJsonArray().get(0).getAsJsonObject().get("url").getAsString();
        // The answer gives the URL the image is served at, under /uploads/.
        assertTrue(url, url.startsWith("https://www.caldavia.com/uploads/"));

        HttpURLConnection get = open(url);
        assertEquals(200, get.getResponseCode());
        assertArrayEquals(image, bytes(get.getInputStream()));
        // Exactly one upload action is recorded, because this is the only test here that posts it.
        assertEquals(1, site.server().actions("upload_image_via_post").size());
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String text(HttpURLConnection conn) throws IOException {
        return new String(bytes(conn.getInputStream()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies until end of stream, and the try block closes the stream
            // afterward.
            input.transferTo(out);
            return out.toByteArray();
        }
    }
}
