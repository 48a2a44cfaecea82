/*
 * Holds the stored form of a Clip as plain fields that ClipEntityDao reads and writes column by
 * column. An instance is built either from a live Clip or from the full field list when a row is
 * read back. The two nested converters turn trim state values into text for the CUR_TRIM and
 * PREVIOUS_STATES columns and back, relying on TrimState's own serialize and deserialize.
 */
package com.caldavia.android.model.CachedGreenDao;

import com.caldavia.android.videos.model.Clip;

import java.util.ArrayList;

import org.greenrobot.greendao.converter.PropertyConverter;

public class ClipEntity {

    /**
     * Used as the table's primary key; ClipEntityDao.hasKey reports false while it is null.
     */
    private String hash = null;
    private String videoId;

    private ArrayList<Clip.TrimState> previousStates;

    private boolean isLibraryUpload = false;
    private long length;
    private Clip.TrimState curTrim;
    private int numUploadedChunks = 0;
    private String uri, filePath;
    private int cameraUsed;

    /**
     * Leaves hash, videoId, both paths and both trim fields null and every number zero, for
     * filling through the setters.
     */
    public ClipEntity() {}

    /**
     * Only one of uri and filePath is set, chosen by isLibraryUpload, and the other stays null, so
     * readers must check the flag before using either.
     */
    public ClipEntity(Clip clip) {
        previousStates = clip.getPreviousStates();
        isLibraryUpload = clip.isLibraryUpload();
        length = clip.getLength();
        curTrim = clip.getCurTrim();
        numUploadedChunks = clip.getNumUploadedChunks();
        hash = clip.getHash();
        videoId = clip.getVideoId();
        if (clip.isLibraryUpload()) {
            uri = clip.getUri().toString();
        } else {
            filePath = clip.getFile().getPath();
        }
        cameraUsed = clip.getCameraUsed();
    }

    /**
     * Parameters follow the column order 0 to 9 of ClipEntityDao.Properties, which readEntity
     * passes positionally; reordering either side would silently swap same-typed values such as
     * uri and filePath.
     */
    public ClipEntity(ArrayList<Clip.TrimState> previousStates, boolean isLibraryUpload, long length,
                      Clip.TrimState curTrim, int numUploadedChunks, String hash, String videoId,
                      String uri, String filePath, int cameraUsed) {
        this.previousStates = previousStates;
        this.isLibraryUpload = isLibraryUpload;
        this.length = length;
        this.curTrim = curTrim;
        this.numUploadedChunks = numUploadedChunks;
        this.hash = hash;
        this.videoId = videoId;
        this.uri = uri;
        this.filePath = filePath;
        this.cameraUsed = cameraUsed;
    }

    @Override
    public String toString() {
        String s = "hash " + hash + "\n\n";
        s += "videoid " + videoId + "\n";
        s += previousStates + "\n";
        s += isLibraryUpload + "\n";
        s += length + "\n";
        s += curTrim + "\n";
        s += numUploadedChunks + "\n";
        s += uri + "\n";
        s += filePath + "\n";
        s += cameraUsed;

        return s;
    }

    public ArrayList<Clip.TrimState> getPreviousStates() {
        return this.previousStates;
    }
    public void setPreviousStates(ArrayList<Clip.TrimState> previousStates) {
        this.previousStates = previousStates;
    }
    public boolean getIsLibraryUpload() {
        return this.isLibraryUpload;
    }
    public void setIsLibraryUpload(boolean isLibraryUpload) {
        this.isLibraryUpload = isLibraryUpload;
    }
    public long getLength() {
        return this.length;
    }
    public void setLength(long length) {
        this.length = length;
    }
    public Clip.TrimState getCurTrim() {
        return this.curTrim;
    }
    public void setCurTrim(Clip.TrimState curTrim) {
        this.curTrim = curTrim;
    }
    public int getNumUploadedChunks() {
        return this.numUploadedChunks;
    }
    public void setNumUploadedChunks(int numUploadedChunks) {
        this.numUploadedChunks = numUploadedChunks;
    }
    public String getHash() {
        return this.hash;
    }
    public void setHash(String hash) {
        this.hash = hash;
    }
    public String getVideoId() {
        return this.videoId;
    }
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
    public String getUri() {
        return this.uri;
    }
    public void setUri(String uri) {
        this.uri = uri;
    }
    public String getFilePath() {
        return this.filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public int getCameraUsed() {
        return this.cameraUsed;
    }
    public void setCameraUsed(int cameraUsed) {
        this.cameraUsed = cameraUsed;
    }

    /*****************BEGIN CONVERTERS*****************************/
    public static class TrimListConverter implements PropertyConverter<ArrayList<Clip.TrimState>, String> {
        @Override
        public ArrayList<Clip.TrimState> convertToEntityProperty(String databaseValue) {
            // A null column stays null, and a non-null column always gives a list, so a missing
            // list stays distinct from an empty one.
            if (databaseValue == null) {
                return null;
            }

            ArrayList<Clip.TrimState> result = new ArrayList<Clip.TrimState>();
            // String.split on an empty string yields one empty element, so without this check an
            // empty list stored as "" would come back with one deserialized entry instead of none.
            if (databaseValue.equals("")) {
                return result;
            }
            // Entries are separated by "/", so a stored value "a/b/c" gives three TrimStates,
            // deserialized from a, b and c in that order.
            String[] split = databaseValue.split("/");
            for (String s : split) {
                Clip.TrimState ts = Clip.TrimState.deserialize(s);
                result.add(ts);
            }

            return result;
        }

        @Override
        public String convertToDatabaseValue(ArrayList<Clip.TrimState> entityProperty) {
            if (entityProperty == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            // All entries but the last get a trailing slash and the last is appended bare, so
            // three states give "s0/s1/s2" with no trailing separator, and an empty list gives "".
            for (int i = 0; i < entityProperty.size() - 1; i++) {
                Clip.TrimState ts = entityProperty.get(i);
                sb.append(ts.serialize() + "/");
            }
            if (entityProperty.size() > 0) {
                sb.append(entityProperty.get(entityProperty.size() - 1).serialize());
            }

            return sb.toString();
        }
    }
    /**
     * Single-value counterpart for curTrim: null passes through both ways, and any other value
     * uses TrimState's own text form.
     */
    public static class TrimStateConverter implements PropertyConverter<Clip.TrimState, String> {
        @Override
        public Clip.TrimState convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            } else {
                return Clip.TrimState.deserialize(databaseValue);
            }
        }

        @Override
        public String convertToDatabaseValue(Clip.TrimState entityProperty) {
            return entityProperty == null ? null : entityProperty.serialize();
        }
    }
    /*****************END CONVERTERS*****************************/
}
