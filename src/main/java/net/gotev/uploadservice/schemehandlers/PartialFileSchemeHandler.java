package net.gotev.uploadservice.schemehandlers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.gotev.uploadservice.ContentType;

public class PartialFileSchemeHandler extends SchemeHandler {

    private static final String TAG = PartialFileSchemeHandler.class.getSimpleName();
    private File file;
    private long start, end;

    private static final String URI_HEADER = "file://";

    @Override
    public void init(String url, long start, long end) {

        if (url.startsWith(URI_HEADER))
            url = url.substring(URI_HEADER.length());

        file = new File(url);
        this.start = start;
        this.end = end;
    }

    @Override
    public long getLength(Context context) {
        long length;
        if (end == -1)
            length = file.length();
        else
            length = end - start;
        Log.e("ALEX", "length is: "+length+" end is: "+end+" start is: "+start);
        return length;
    }

    @Override
    public InputStream getInputStream(Context context) throws FileNotFoundException {
        FileInputStream fs = new FileInputStream(file);
        try {
            // start is skipped only for a bounded range, which matches getLength using the whole
            // file size when end is -1.
            if (end != -1)
                fs.skip(start);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // A failed skip returns null rather than a stream left at the wrong offset.
            return null;
        }
        return fs;
    }

    @Override
    public String getContentType(Context context) {
        return ContentType.autoDetect(file.getAbsolutePath());
    }

    @Override
    public String getName(Context context) {
        return file.getName();
    }
}
