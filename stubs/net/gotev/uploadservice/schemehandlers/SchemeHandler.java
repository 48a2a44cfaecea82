// Stand-in for SchemeHandler of the forked android-upload-service (not served; net.gotev:uploadservice
// 3.3 on Maven Central has an interface with init(String) only): reads the file to upload named by a URL,
// limited to the byte range from start up to end (-1 for no end).
package net.gotev.uploadservice.schemehandlers;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class SchemeHandler {
    public abstract void init(String url, long start, long end);

    public abstract long getLength(Context context);

    public abstract InputStream getInputStream(Context context) throws FileNotFoundException;

    public abstract String getContentType(Context context);

    public abstract String getName(Context context);
}
