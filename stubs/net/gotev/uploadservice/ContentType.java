// Stand-in for ContentType of the forked android-upload-service (not served): the MIME type of a file
// from its name's extension, by the platform's table (URLConnection's file name map: libcore's MimeMap
// on Android, the JDK's content-types table on a JVM); application/octet-stream when it has none.
package net.gotev.uploadservice;

import java.io.File;
import java.net.URLConnection;

public final class ContentType {
    private ContentType() {
    }

    public static String autoDetect(String path) {
        String type = URLConnection.guessContentTypeFromName(new File(path).getName());
        return type != null ? type : "application/octet-stream";
    }
}
