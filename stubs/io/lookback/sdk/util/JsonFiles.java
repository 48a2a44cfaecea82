// Stand-in for the Lookback SDK's JsonFiles (io.lookback.sdk, not on Maven Central): an object to and from a
// JSON file with Gson. A file that does not parse is an IOException.
package io.lookback.sdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class JsonFiles {
    private static final Gson GSON = new Gson();

    public static void write(Object object, File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(object, writer);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    public static <T> T read(File file, Class<T> type) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }
}
