/*
 * Sends a periodic "ping" to a fixed web endpoint that carries a client key, a session id and a
 * device id. The initialize methods fill three static fields, and start checks that none of them
 * is null or empty before it launches the first ping. Each ping runs as a PingZentero AsyncTask
 * that POSTs the three ids as JSON and reads the reply. When the task finishes, it schedules the
 * next ping on a shared Handler: 60 seconds later normally, or 1 second later if the request or
 * its streams failed.
 */
package com.zentero.smytesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenteroClient {
  private static String _clientKey;
  private static String _sessionId;
  private static String _deviceId;
  private static Handler _handler;
  private static String _BASE_URL = "https://api.zentero.com";
  private static String _API_VERSION = "/v2";
  private static String _PING_ENDPOINT = "/mobile_ping";
  private static boolean _DEBUG = false;

  public static void initialize(String client_key, String session_id, String device_id) {
    _clientKey = client_key;
    _sessionId = session_id;
    _deviceId = device_id;
  }

  /**
   * Generates the device id once and stores it in the private "Zentero" preferences, so later
   * launches reuse the same id. apply() writes to disk asynchronously but updates the in-memory
   * preferences at once, so the read below already sees the new value.
   */
  public static void initialize(String client_key, String session_id, Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences("Zentero", Context.MODE_PRIVATE);

    if (!prefs.contains("device_id")) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("device_id", UUID.randomUUID().toString());
      editor.apply();
    }

    // The "FAIL-" prefixed random id is used only if the key is still absent at read time.
    String deviceID = prefs.getString("device_id", "FAIL-" + UUID.randomUUID().toString());

    initialize(client_key, session_id, deviceID);
  }

  public static void enableDebug() {
    _DEBUG = true;
  }

  /**
   * Checks run in order and throw on the first empty value, so ping() runs only when all three ids
   * are set. Each successful call starts its own chain of pings.
   */
  public static void start() throws ZenteroClientException {
    if (_clientKey == null || _clientKey.length() == 0) {
      throw new ZenteroClientException("ClientKey cannot be empty");
    }

    if (_sessionId == null || _sessionId.length() == 0) {
      throw new ZenteroClientException("SessionId cannot be empty");
    }

    if (_deviceId == null || _deviceId.length() == 0) {
      throw new ZenteroClientException("DeviceId cannot be empty");
    }

    ping();
  }

  private static void ping() {
    new PingZentero().execute();
  }

  /**
   * Each ping uses a new task instance, so both error fields start as null for every request.
   */
  private static class PingZentero extends AsyncTask<Void, Void, String> {
    private Exception backgroundEx = null;
    private IOException ioEx = null;

    @Override
    protected String doInBackground(Void... params) {
      // Any exception in the request is stored in backgroundEx instead of being thrown. In that
      // case res stays null and onPostExecute shortens the retry delay.
      HttpURLConnection urlConnection = null;
      String res = null;
      try {
        String fullURL = _BASE_URL + _API_VERSION + _PING_ENDPOINT;

        if (_DEBUG) {
          Log.i("ZenteroURL", fullURL);
        }

        URL url = new URL(fullURL);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        // A chunk length of 0 selects the default chunk size, so the body streams without a
        // Content-Length header.
        urlConnection.setChunkedStreamingMode(0);

        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        writeStream(out);

        // Reading the response code completes the request after the body has been written and
        // flushed.
        int responseCode = urlConnection.getResponseCode();
        if (_DEBUG) {
          String msg = responseCode == 200 ? "Ping OK" : "Ping Failed";
          // For example, a 403 logs "Ping Failed. Please verify client key.", and a 500 logs only
          // "Ping Failed".
          msg += responseCode == 403 ? ". Please verify client key." : "";
          Log.i("ZenteroSDKPingStatus", msg);
        }

        InputStream in;
        // For any non-200 status, the body is read from the error stream instead.
        if (responseCode == 200) {
          in = new BufferedInputStream(urlConnection.getInputStream());
        } else {
          in = new BufferedInputStream(urlConnection.getErrorStream());
        }

        res = readStream(in);

      } catch(Exception ex) {
        backgroundEx = ex;
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
      return res;
    }

    /**
     * Reads the whole stream as UTF-8 in blocks of up to 1000 chars. An IOException is recorded in
     * ioEx, and the text read before the failure is still returned.
     */
    private String readStream(InputStream in) {
      char[] buffer = null;
      Reader reader = null;

      try {
        reader = new InputStreamReader(in, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        ioEx = ex;
      }

      buffer = new char[1000];
      StringBuilder sb = new StringBuilder();
      try {
        int n;
        while ((n = reader.read(buffer)) != -1) {
          sb.append(buffer, 0, n);
        }
      } catch (IOException ex) {
        ioEx = ex;
      }
      return sb.toString();

    }

    private void writeStream(OutputStream out) {
      // This fallback body is sent only if building the JSON object throws.
      String dataPayload = "{\"error\": true}";

      JSONObject json = new JSONObject();
      try {
        json.put("session_id", _sessionId);
        json.put("device_id", _deviceId);
        json.put("client_key", _clientKey);

        dataPayload = json.toString();

      } catch (JSONException e) {
        if (_DEBUG) {
          Log.i("JSONException", e.toString());
        }
      }

      try {
        // getBytes() encodes with the platform's default charset.
        out.write(dataPayload.getBytes());
        out.flush();
      } catch (IOException ex) {
        ioEx = ex;
      }
    }

    @Override
    protected void onPostExecute(String response) {
      // The delay is in milliseconds: 60000 (one minute) after a clean ping, or 1000 if either
      // error field was set.
      int pingDelay = 60 * 1000;
      if (backgroundEx != null || ioEx != null) {
        pingDelay = 1000;
      }

      // onPostExecute runs on the UI thread, so the Handler created here on first use binds to the
      // main looper. All later pings share it.
      if (_handler == null) {
        _handler = new Handler();
      }

      // Each finished ping schedules the next one, so once started the pings repeat without end.
      _handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          ping();
        }
      }, pingDelay);
    }
  }
}
