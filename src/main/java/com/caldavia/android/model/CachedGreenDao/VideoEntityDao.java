/*
 * Maps VideoEntity objects to rows of the VIDEO_ENTITY table, keyed by the vid string. createTable
 * and dropTable manage the schema. The two bindValues overloads write an entity's fields into
 * statement parameters 1 to 8, and the readEntity methods read them back from the cursor at the
 * matching relative columns. The Properties ordinals, the column order in createTable and these
 * indices must therefore stay in step. The clip hash list passes through HashListConverter in both
 * directions, and attachEntity hands the DaoSession to each entity so its relation and active
 * methods work.
 */
package com.caldavia.android.model.CachedGreenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "VIDEO_ENTITY".
*/
public class VideoEntityDao extends AbstractDao<VideoEntity, String> {

    public static final String TABLENAME = "VIDEO_ENTITY";

    /**
     * Properties of entity VideoEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Each ordinal is the column's offset within a row as read by readEntity, one less than
         * its bind index; only VID is the primary key.
         */
        public final static Property ClipsOrder = new Property(0, String.class, "clipsOrder", false, "CLIPS_ORDER");
        public final static Property Vid = new Property(1, String.class, "vid", true, "VID");
        public final static Property Version = new Property(2, int.class, "version", false, "VERSION");
        public final static Property AddedToEditor = new Property(3, boolean.class, "addedToEditor", false, "ADDED_TO_EDITOR");
        public final static Property IsLibraryUpload = new Property(4, boolean.class, "isLibraryUpload", false, "IS_LIBRARY_UPLOAD");
        public final static Property UploadStartedTime = new Property(5, long.class, "uploadStartedTime", false, "UPLOAD_STARTED_TIME");
        public final static Property UploadEndedTime = new Property(6, long.class, "uploadEndedTime", false, "UPLOAD_ENDED_TIME");
        public final static Property UploadStatus = new Property(7, int.class, "uploadStatus", false, "UPLOAD_STATUS");
    }
    private DaoSession daoSession;

    /**
     * One converter instance is reused for every bind and read, since it keeps no state between
     * calls.
     */
    private final VideoEntity.HashListConverter clipsOrderConverter = new VideoEntity.HashListConverter();

    public VideoEntityDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeping the session lets attachEntity pass it on; the single-argument constructor leaves it
     * null, so entities attached through that DAO stay detached.
     */
    public VideoEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_ENTITY\" (" + //
                "\"CLIPS_ORDER\" TEXT," + // 0: clipsOrder
                "\"VID\" TEXT PRIMARY KEY NOT NULL ," + // 1: vid
                "\"VERSION\" INTEGER NOT NULL ," + // 2: version
                "\"ADDED_TO_EDITOR\" INTEGER NOT NULL ," + // 3: addedToEditor
                "\"IS_LIBRARY_UPLOAD\" INTEGER NOT NULL ," + // 4: isLibraryUpload
                "\"UPLOAD_STARTED_TIME\" INTEGER NOT NULL ," + // 5: uploadStartedTime
                "\"UPLOAD_ENDED_TIME\" INTEGER NOT NULL ," + // 6: uploadEndedTime
                "\"UPLOAD_STATUS\" INTEGER NOT NULL );"); // 7: uploadStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoEntity entity) {
        // Clearing first means a parameter skipped below, such as a null clipsOrder or vid, is
        // bound as SQL NULL rather than keeping a value from an earlier entity on a reused
        // statement.
        stmt.clearBindings();
 
        ArrayList<String> clipsOrder = entity.getClipsOrder();
        if (clipsOrder != null) {
            stmt.bindString(1, clipsOrderConverter.convertToDatabaseValue(clipsOrder));
        }
 
        String vid = entity.getVid();
        if (vid != null) {
            stmt.bindString(2, vid);
        }
        stmt.bindLong(3, entity.getVersion());
        // Booleans are stored as 1 or 0 in INTEGER columns; readEntity turns any non-zero value
        // back into true.
        stmt.bindLong(4, entity.getAddedToEditor() ? 1L: 0L);
        stmt.bindLong(5, entity.getIsLibraryUpload() ? 1L: 0L);
        stmt.bindLong(6, entity.getUploadStartedTime());
        stmt.bindLong(7, entity.getUploadEndedTime());
        stmt.bindLong(8, entity.getUploadStatus());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoEntity entity) {
        // Same bindings as the DatabaseStatement overload, for the Android SQLiteStatement path; a
        // change to one must be made to the other.
        stmt.clearBindings();
 
        ArrayList<String> clipsOrder = entity.getClipsOrder();
        if (clipsOrder != null) {
            stmt.bindString(1, clipsOrderConverter.convertToDatabaseValue(clipsOrder));
        }
 
        String vid = entity.getVid();
        if (vid != null) {
            stmt.bindString(2, vid);
        }
        stmt.bindLong(3, entity.getVersion());
        stmt.bindLong(4, entity.getAddedToEditor() ? 1L: 0L);
        stmt.bindLong(5, entity.getIsLibraryUpload() ? 1L: 0L);
        stmt.bindLong(6, entity.getUploadStartedTime());
        stmt.bindLong(7, entity.getUploadEndedTime());
        stmt.bindLong(8, entity.getUploadStatus());
    }

    @Override
    protected final void attachEntity(VideoEntity entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session so its lazy clip loading and its delete, refresh and
        // update calls work.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the vid column, at offset + 1 because clipsOrder occupies offset + 0.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    

    @Override
    public VideoEntity readEntity(Cursor cursor, int offset) {
        // Builds a new entity from one cursor row, columns offset + 0 to offset + 7 in Properties
        // order; a NULL CLIPS_ORDER stays null rather than becoming an empty list.
        VideoEntity entity = new VideoEntity( //
            cursor.isNull(offset + 0) ? null : clipsOrderConverter.convertToEntityProperty(cursor.getString(offset + 0)), // clipsOrder
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // vid
            cursor.getInt(offset + 2), // version
            cursor.getShort(offset + 3) != 0, // addedToEditor
            cursor.getShort(offset + 4) != 0, // isLibraryUpload
            cursor.getLong(offset + 5), // uploadStartedTime
            cursor.getLong(offset + 6), // uploadEndedTime
            cursor.getInt(offset + 7) // uploadStatus
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, VideoEntity entity, int offset) {
        // Overwrites an existing entity in place from the row, with the same column offsets and
        // conversions as the constructing readEntity.
        entity.setClipsOrder(cursor.isNull(offset + 0) ? null : clipsOrderConverter.convertToEntityProperty(cursor.getString(offset + 0)));
        entity.setVid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setVersion(cursor.getInt(offset + 2));
        entity.setAddedToEditor(cursor.getShort(offset + 3) != 0);
        entity.setIsLibraryUpload(cursor.getShort(offset + 4) != 0);
        entity.setUploadStartedTime(cursor.getLong(offset + 5));
        entity.setUploadEndedTime(cursor.getLong(offset + 6));
        entity.setUploadStatus(cursor.getInt(offset + 7));
     }
    
    @Override
    protected final String updateKeyAfterInsert(VideoEntity entity, long rowId) {
        // The key is the vid string the entity already carries, so the SQLite row id is ignored.
        return entity.getVid();
    }
    
    @Override
    public String getKey(VideoEntity entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getVid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VideoEntity entity) {
        // Unlike getKey, this dereferences the entity, so it needs a non-null argument.
        return entity.getVid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls for this entity type.
        return true;
    }
    
}
