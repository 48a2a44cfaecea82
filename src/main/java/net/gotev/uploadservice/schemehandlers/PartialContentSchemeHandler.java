/*
 * Serves a byte range of a content URI as an upload source, resolving everything through the
 * context's ContentResolver. init must be called first, because it parses the URL and stores the
 * start and end that the other methods read. An end of -1 means the range has no end, and the
 * length then comes from the file descriptor's stat size. The name comes from the provider's
 * DISPLAY_NAME column, or otherwise from the last segment of the URI text.
 */
package net.gotev.uploadservice.schemehandlers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class PartialContentSchemeHandler extends SchemeHandler {

    private Uri uri;
    /**
     * The length is end minus start, so start 100 and end 400 give 300 bytes.
     */
    private long start, end;

    @Override
    public void init(String url, long start, long end) {
        uri = Uri.parse(url);
        this.start = start;
        this.end = end;
    }

    @Override
    public long getLength(Context context) {
        if (end == -1)
            return getUriSize(context);
        else
            return end - start;
    }

    @Override
    public InputStream getInputStream(Context context) throws FileNotFoundException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        try {
            // Skips the first start bytes so reading begins at the range, whatever end is; a
            // failed skip is only printed, and the stream is still returned.
            is.skip(start);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public String getContentType(Context context) {
        String type = context.getContentResolver().getType(uri);
        // A provider may report a null or empty type for unknown content, so a generic binary type
        // is used instead.
        if (type == null || type.isEmpty())
            return "application/octet-stream"; //arbitrary binary stream
        return type;
    }

    @Override
    public String getName(Context context) {
        return getUriName(context);
    }

    private long getUriSize(Context context) {
        // Stays -1 when the descriptor can't be opened or stat'ed, and that -1 is passed on as the
        // length.
        long fileSize = -1;

        try {
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
            fileSize = fd.getStatSize();
            fd.close();
        } catch (IOException ignored) {
        }

        return fileSize;
    }

    private String getUriName(Context context) {
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null);

        if (returnCursor == null) {
            return getUriNameFallback();
        }

        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        // A missing DISPLAY_NAME column gives an index of -1, and an empty cursor fails
        // moveToFirst; both cases fall back to the URI text.
        String result = (nameIndex >= 0 && returnCursor.moveToFirst())
                ? returnCursor.getString(nameIndex) : getUriNameFallback();
        returnCursor.close();
        return result;
    }

    private String getUriNameFallback() {
        String path = uri.toString();
        String[] split = path.split(File.separator);
        return split[split.length - 1];
    }
}
