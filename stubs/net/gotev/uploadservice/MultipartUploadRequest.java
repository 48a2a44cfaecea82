// Stand-in for MultipartUploadRequest of the forked android-upload-service (not served): sends one
// multipart/form-data POST to the URL it is given, off the main thread (UploadService runs it): the
// parameters, then the file part, a byte range of a file path or content URI read through the in-tree
// schemehandlers.Partial*SchemeHandler, with the request's headers and user agent, tried again up to
// setMaxRetries times when it fails or the answer isn't 2xx. The delegate hears, on the main thread,
// of the bytes of the file sent, of the completion with the server's ServerResponse, of the error
// after the last try, or of the cancellation (UploadService.stopAllUploads).
package net.gotev.uploadservice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.schemehandlers.SchemeHandler;

public class MultipartUploadRequest implements Runnable {
    private final Context context;
    final String uploadId;
    private final String serverUrl;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<String[]> parameters = new ArrayList<>();
    private SchemeHandler file;
    private String filePath;
    private String fileParameterName;
    private String fileName;
    private String fileContentType;
    private int maxRetries;
    private UploadStatusDelegate delegate;
    private volatile boolean cancelled;
    private volatile long uploadedBytes;

    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) {
        this.context = context.getApplicationContext();
        this.uploadId = uploadId;
        this.serverUrl = serverUrl;
    }

    /**
     * The bytes from start up to end (-1: to the end) of a file path or content:// URI; a null
     * name or content type is taken from the file.
     */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName, String fileName,
            String contentType, long start, long end) {
        String handler = path.startsWith("content://") ? "PartialContentSchemeHandler" : "PartialFileSchemeHandler";
        try {
            Constructor<?> constructor = Class.forName(
                    SchemeHandler.class.getPackage().getName() + "." + handler).getDeclaredConstructor();
            constructor.setAccessible(true);
            file = (SchemeHandler) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        file.init(path, start, end);
        this.filePath = path;
        this.fileParameterName = parameterName;
        this.fileName = fileName;
        this.fileContentType = contentType;
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[] {name, value});
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public MultipartUploadRequest setCustomUserAgent(String userAgent) {
        headers.put("User-Agent", userAgent);
        return this;
    }

    public String startUpload() {
        // The request runs on a new plain thread in this stub, whereas the published
        // android-upload-service hands it to its UploadService, an Android Service, to run.
        UploadService.start(this);
        return uploadId;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        Exception error = null;
        // Tries follow one another at once here, with no wait between them; the published library
        // sleeps before each retry, lengthening the wait by a back-off multiplier.
        for (int attempt = 0; attempt <= maxRetries && !cancelled; attempt++) {
            try {
                deliverEnd(null, send());
                return;
            } catch (IOException e) {
                error = e;
            }
        }
        deliverEnd(cancelled ? null : error, null);
    }

    /** The server's response when it answered 2xx; otherwise an IOException. */
    private ServerResponse send() throws IOException {
        String boundary = "-------UploadService" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        for (String[] parameter : parameters) {
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(parameter[0]).append("\"\r\n\r\n")
                    .append(parameter[1]).append("\r\n");
        }
        long fileLength = 0;
        if (file != null) {
            fileLength = file.getLength(context);
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(fileParameterName)
                    .append("\"; filename=\"").append(fileName != null ? fileName : file.getName(context)).append("\"\r\n")
                    .append("Content-Type: ")
                    .append(fileContentType != null ? fileContentType : file.getContentType(context)).append("\r\n\r\n");
        }
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ((file != null ? "\r\n" : "") + "--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(headBytes);
                if (file != null) {
                    sendFile(out, fileLength);
                }
                out.write(tailBytes);
            }
            int code = connection.getResponseCode();
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (body != null) {
                try (InputStream in = body) {
                    byte[] buffer = new byte[8192];
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                        bytes.write(buffer, 0, read);
                    }
                }
            }
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + serverUrl);
            }
            return new ServerResponse(code, bytes.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    private void sendFile(OutputStream out, long length) throws IOException {
        try (InputStream in = file.getInputStream(context)) {
            if (in == null) {
                throw new IOException("can't read " + filePath);
            }
            byte[] buffer = new byte[64 * 1024];
            long sent = 0;
            uploadedBytes = 0;
            while (sent < length) {
                if (cancelled) {
                    throw new IOException("upload " + uploadId + " cancelled");
                }
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, length - sent));
                if (read == -1) {
                    throw new EOFException(filePath + " ends before byte " + length);
                }
                out.write(buffer, 0, read);
                sent += read;
                uploadedBytes = sent;
                final UploadInfo info = new UploadInfo(sent);
                UploadService.mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.onProgress(context, info);
                        }
                    }
                });
            }
        }
    }

    /** Completion with a response, an error, or (neither) cancellation. */
    private void deliverEnd(final Exception error, final ServerResponse response) {
        UploadService.mainThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (delegate == null) {
                        return;
                    }
                    UploadInfo info = new UploadInfo(uploadedBytes);
                    if (response != null) {
                        delegate.onCompleted(context, info, response);
                    } else if (error != null) {
                        delegate.onError(context, info, error);
                    } else {
                        delegate.onCancelled(context, info);
                    }
                } finally {
                    UploadService.ended(MultipartUploadRequest.this);
                }
            }
        });
    }
}
