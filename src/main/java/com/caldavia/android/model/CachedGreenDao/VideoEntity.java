/*
 * Holds one video's cached row: its vid, version, editor and upload flags, upload timestamps and
 * status, and the ordered list of clip hashes. HashListConverter turns that hash list into one
 * slash-joined string for the CLIPS_ORDER column and back, and VideoEntityDao uses it when binding
 * and reading rows. The clip entities themselves are loaded lazily by getClips through the
 * DaoSession given by __setDaoSession. An entity must therefore be attached before an unloaded
 * getClips or getOrderedClips, or before delete, refresh or update. getOrderedClips then
 * rearranges the loaded clips into the sequence recorded in clipsOrder.
 */
package com.caldavia.android.model.CachedGreenDao;

import com.caldavia.android.videos.model.Clip;
import com.caldavia.android.videos.model.Video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.converter.PropertyConverter;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class VideoEntity {
    // Clip hashes in display order; persisted as one string through HashListConverter and used by
    // getOrderedClips as the position of each loaded clip.
    private ArrayList<String> clipsOrder;
    private String vid;
    private int version;
    private boolean addedToEditor = false;
    private boolean isLibraryUpload = false;
    private long uploadStartedTime;
    private long uploadEndedTime;
    private int uploadStatus = 1;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient VideoEntityDao myDao;

    // Cached result of the to-many query; null means not yet loaded or reset, and getClips fills
    // it on the next access.
    private List<ClipEntity> clips;

    // All-fields constructor; VideoEntityDao.readEntity passes the row's columns to it in column
    // order, 0 through 7.
    public VideoEntity(ArrayList<String> clipsOrder, String vid, int version,
            boolean addedToEditor, boolean isLibraryUpload,
            long uploadStartedTime, long uploadEndedTime, int uploadStatus) {
        this.clipsOrder = clipsOrder;
        this.vid = vid;
        this.version = version;
        this.addedToEditor = addedToEditor;
        this.isLibraryUpload = isLibraryUpload;
        this.uploadStartedTime = uploadStartedTime;
        this.uploadEndedTime = uploadEndedTime;
        this.uploadStatus = uploadStatus;
    }

    public VideoEntity() {
    }

    // Stores the hash list as one string joined with slashes, so [a, b, c] becomes "a/b/c" and
    // splits back into the same three elements.
    public static class HashListConverter implements PropertyConverter<ArrayList<String>, String> {
        @Override
        public ArrayList<String> convertToEntityProperty(String databaseValue) {
            // A NULL column maps back to a null list, kept apart from the empty list handled
            // below.
            if (databaseValue == null) {
                return null;
            }
            ArrayList<String> hashList = new ArrayList<String>();


            // An empty string round-trips to an empty list; without this check split would return
            // one empty hash, since "".split("/") has length 1.
            if (databaseValue.equals("")) {
                return hashList;
            }

            String[] hashes = databaseValue.split("/");

            for (String hash : hashes) {
                hashList.add(hash);
            }
            return hashList;
        }

        @Override
        public String convertToDatabaseValue(ArrayList<String> entityProperty) {
            if (entityProperty == null) {
                return null;
            } else {
                StringBuilder sb = new StringBuilder();
                // Appends every element but the last with a trailing slash, and the last is added
                // alone below, so the string never ends in a slash. For an empty list the bound is
                // -1, nothing runs and the result is "".
                for (int i = 0; i < entityProperty.size() - 1; i ++) {
                    sb.append(entityProperty.get(i) + "/");
                }
                if (entityProperty.size() > 0) {
                    sb.append(entityProperty.get(entityProperty.size() - 1));
                }
                return sb.toString();
            }
        }
    }

    // Builds an unattached entity from a Video, recording each clip's hash in the order
    // video.getClips() returns them; isLibraryUpload keeps its field default of false.
    public VideoEntity(Video video) {
        vid = video.getVid();
        version = video.getVersion();
        addedToEditor = video.getAddedToEditor();
        uploadStartedTime = video.getUploadStartedTime();
        uploadEndedTime = video.getUploadEndedTime();
        uploadStatus = video.getUploadStatus();
        clipsOrder = new ArrayList<String>();
        for (Clip clip : video.getClips()) {
            clipsOrder.add(clip.getHash());
        }
    }



    @Override
    public String toString() {
        String s = "starp: vid: " + vid;
        s = s + "\n" + version;
        s = s + "\n" + addedToEditor;
        s = s + "\n" + isLibraryUpload;
        s = s + "\n" + uploadStartedTime;
        s = s + "\n" + uploadEndedTime;
        s = s + "\n" + uploadStatus;
        s = s + "\n" + clipsOrder;

        return s;
    }

    // Returns the loaded clips, each placed at the index its hash holds in clipsOrder. Example:
    // clipsOrder [h2, h1] and loaded clips [c1(h1), c2(h2)] give [c2, c1]. A hash with no loaded
    // clip leaves null in its slot, and a clip whose hash is absent from clipsOrder is left out.
    // Needs an attached entity, since getClips may query.
    public List<ClipEntity> getOrderedClips() {
        List<ClipEntity> unorderedClips = getClips();
        // Maps each hash to its position; if a hash repeats, the later position wins and the
        // earlier slot stays null.
        HashMap<String, Integer> hashes = new HashMap<>();
        ClipEntity[] orderedClips = new ClipEntity[clipsOrder.size()];
        for (int i = 0; i < clipsOrder.size(); i++) {
            hashes.put(clipsOrder.get(i), i);
        }
        for (int i = 0; i < unorderedClips.size(); i++) {
            if (hashes.containsKey(unorderedClips.get(i).getHash())) {
                orderedClips[hashes.get(unorderedClips.get(i).getHash())] = unorderedClips.get(i);
            }
        }

        // Copies into an ArrayList so the caller gets a resizable list rather than the fixed-size
        // view of the array.
        return new ArrayList<ClipEntity>(Arrays.asList(orderedClips));
    }

    public ArrayList<String> getClipsOrder() {
        return clipsOrder;
    }

    public void setClipsOrder(ArrayList<String> clipsOrder) {
        this.clipsOrder = clipsOrder;
    }

    public String getVid() {
        return this.vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }
    public int getVersion() {
        return this.version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public boolean getAddedToEditor() {
        return this.addedToEditor;
    }
    public void setAddedToEditor(boolean addedToEditor) {
        this.addedToEditor = addedToEditor;
    }

    public boolean getIsLibraryUpload() {
        return this.isLibraryUpload;
    }

    public void setIsLibraryUpload(boolean isLibraryUpload) {
        this.isLibraryUpload = isLibraryUpload;
    }

    public long getUploadStartedTime() {
        return this.uploadStartedTime;
    }

    public void setUploadStartedTime(long uploadStartedTime) {
        this.uploadStartedTime = uploadStartedTime;
    }

    public long getUploadEndedTime() {
        return this.uploadEndedTime;
    }

    public void setUploadEndedTime(long uploadEndedTime) {
        this.uploadEndedTime = uploadEndedTime;
    }

    public int getUploadStatus() {
        return this.uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<ClipEntity> getClips() {
        // Runs the query outside the lock, then assigns under it only if no other thread filled
        // the cache first, so concurrent callers end up sharing one list.
        if (clips == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ClipEntityDao targetDao = daoSession.getClipEntityDao();
            // Loads the clips related to this video, matched by its vid.
            List<ClipEntity> clipsNew = targetDao._queryVideoEntity_Clips(vid);
            synchronized (this) {
                if (clips == null) {
                    clips = clipsNew;
                }
            }
        }
        return clips;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetClips() {
        // Synchronized on the same monitor as the assignment in getClips.
        clips = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // delete, refresh and update all need myDao, which is set only when __setDaoSession
        // receives a non-null session.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity; afterwards the active operations and an unloaded
        // getClips throw DaoException.
        myDao = daoSession != null ? daoSession.getVideoEntityDao() : null;
    }
}
