// Stand-in for ServerResponse of the forked android-upload-service (not served): the HTTP status and
// body the server answered an upload with.
package net.gotev.uploadservice;

public final class ServerResponse {
    private final int httpCode;
    private final byte[] body;

    ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }
}
