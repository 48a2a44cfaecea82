/*
 * Maps ClipEntity onto the CLIP_ENTITY SQLite table for greenDAO. Properties fixes each field's
 * column index and name, and createTable builds the schema. bindValues writes an entity's fields
 * into statement slots 1 to 10, and readEntity reads them back from cursor columns offset+0 to
 * offset+9 in the same order. The hash string is the primary key, so keys never come from the
 * SQLite row id. Trim state fields pass through ClipEntity's converters on the way in and out, and
 * QGreenDao gets an instance of this class from both the on-disk session and the in-memory
 * session.
 */
package com.caldavia.android.model.CachedGreenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.caldavia.android.videos.model.Clip;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class ClipEntityDao extends AbstractDao<ClipEntity, String> {
    public static final String TABLENAME = "CLIP_ENTITY";

    /**
     * One converter instance per DAO is reused for every row; neither converter class has fields.
     */
    private final ClipEntity.TrimListConverter previousStatesConverter = new ClipEntity.TrimListConverter();
    private final ClipEntity.TrimStateConverter curTrimConverter = new ClipEntity.TrimStateConverter();

    /**
     * Built on first use and then reused, with a new parameter set on each call.
     */
    private Query<ClipEntity> videoEntity_ClipsQuery;

    /**
     * Each ordinal here must equal the column's position in createTable, its bind index minus one
     * and its cursor offset in readEntity; Hash is the only property flagged as primary key.
     */
    public static class Properties {
        public final static Property PreviousStates = new Property(0, String.class, "previousStates", false, "PREVIOUS_STATES");
        public final static Property IsLibraryUpload = new Property(1, boolean.class, "isLibraryUpload", false, "IS_LIBRARY_UPLOAD");
        public final static Property Length = new Property(2, long.class, "length", false, "LENGTH");
        public final static Property CurTrim = new Property(3, String.class, "curTrim", false, "CUR_TRIM");
        public final static Property NumUploadedChunks = new Property(4, int.class, "numUploadedChunks", false, "NUM_UPLOADED_CHUNKS");
        public final static Property Hash = new Property(5, String.class, "hash", true, "HASH");
        public final static Property VideoId = new Property(6, String.class, "videoId", false, "VIDEO_ID");
        public final static Property Uri = new Property(7, String.class, "uri", false, "URI");
        public final static Property FilePath = new Property(8, String.class, "filePath", false, "FILE_PATH");
        public final static Property CameraUsed = new Property(9, int.class, "cameraUsed", false, "CAMERA_USED");
    }

    public ClipEntityDao(DaoConfig config) {
        super(config);
    }

    public ClipEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing database does nothing; with false it fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE "
                + constraint
                + "\"CLIP_ENTITY\" ("
                + "\"PREVIOUS_STATES\" TEXT," // PreviousStates
                + "\"IS_LIBRARY_UPLOAD\" INTEGER NOT NULL ," // IsLibraryUpload
                + "\"LENGTH\" INTEGER NOT NULL ," // Length
                + "\"CUR_TRIM\" TEXT," // CurTrim
                + "\"NUM_UPLOADED_CHUNKS\" INTEGER NOT NULL ,"
                + "\"HASH\" TEXT PRIMARY KEY NOT NULL ,"
                + "\"VIDEO_ID\" TEXT," // VideoId
                + "\"URI\" TEXT," // Uri
                + "\"FILE_PATH\" TEXT," // FilePath
                + "\"CAMERA_USED\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        // ifExists turns dropping a missing table into a no-op instead of an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLIP_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ClipEntity entity) {
        // Clearing first matters because statements are reused: a null field is simply not bound
        // below, and only the cleared slot makes it store NULL instead of the previous entity's
        // value.
        stmt.clearBindings();
 
        ArrayList<Clip.TrimState> previousStates = entity.getPreviousStates();
        if (previousStates != null) {
            stmt.bindString(1, previousStatesConverter.convertToDatabaseValue(previousStates));
        }
        // Booleans are stored as 1 or 0, and readEntity treats any non-zero value as true.
        stmt.bindLong(2, entity.getIsLibraryUpload() ? 1L: 0L);
        stmt.bindLong(3, entity.getLength());
 
        Clip.TrimState curTrim = entity.getCurTrim();
        if (curTrim != null) {
            stmt.bindString(4, curTrimConverter.convertToDatabaseValue(curTrim));
        }
        stmt.bindLong(5, entity.getNumUploadedChunks());
 
        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(6, hash);
        }
 
        String videoId = entity.getVideoId();
        if (videoId != null) {
            stmt.bindString(7, videoId);
        }
 
        String uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(8, uri);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(9, filePath);
        }
        stmt.bindLong(10, entity.getCameraUsed());
    }

    /**
     * Same mapping as the Database variant above, for a raw Android statement; the two must be
     * changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ClipEntity entity) {
        stmt.clearBindings();
 
        ArrayList<Clip.TrimState> previousStates = entity.getPreviousStates();
        if (previousStates != null) {
            stmt.bindString(1, previousStatesConverter.convertToDatabaseValue(previousStates));
        }
        stmt.bindLong(2, entity.getIsLibraryUpload() ? 1L: 0L);
        stmt.bindLong(3, entity.getLength());
 
        Clip.TrimState curTrim = entity.getCurTrim();
        if (curTrim != null) {
            stmt.bindString(4, curTrimConverter.convertToDatabaseValue(curTrim));
        }
        stmt.bindLong(5, entity.getNumUploadedChunks());
 
        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(6, hash);
        }
 
        String videoId = entity.getVideoId();
        if (videoId != null) {
            stmt.bindString(7, videoId);
        }
 
        String uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(8, uri);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(9, filePath);
        }
        stmt.bindLong(10, entity.getCameraUsed());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Offset 5 is the HASH column, the primary key.
        return cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
    }
    
    @Override
    public ClipEntity readEntity(Cursor cursor, int offset) {
        // Arguments are positional and follow ClipEntity's full constructor, so the column offsets
        // here and the parameter order there must match.
        ClipEntity entity = new ClipEntity( //
            cursor.isNull(offset + 0) ? null : previousStatesConverter.convertToEntityProperty(cursor.getString(offset + 0)), // PreviousStates
            cursor.getShort(offset + 1) != 0, // IsLibraryUpload
            cursor.getLong(offset + 2), // Length
            cursor.isNull(offset + 3) ? null : curTrimConverter.convertToEntityProperty(cursor.getString(offset + 3)), // CurTrim
            cursor.getInt(offset + 4), // NumUploadedChunks
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Hash
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // VideoId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Uri
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // FilePath
            cursor.getInt(offset + 9) // CameraUsed
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ClipEntity entity, int offset) {
        entity.setPreviousStates(cursor.isNull(offset + 0) ? null : previousStatesConverter.convertToEntityProperty(cursor.getString(offset + 0)));
        entity.setIsLibraryUpload(cursor.getShort(offset + 1) != 0);
        entity.setLength(cursor.getLong(offset + 2));
        entity.setCurTrim(cursor.isNull(offset + 3) ? null : curTrimConverter.convertToEntityProperty(cursor.getString(offset + 3)));
        entity.setNumUploadedChunks(cursor.getInt(offset + 4));
        entity.setHash(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVideoId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUri(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFilePath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCameraUsed(cursor.getInt(offset + 9));
     }
    
    @Override
    protected final String updateKeyAfterInsert(ClipEntity entity, long rowId) {
        return entity.getHash();
    }
    
    @Override
    public String getKey(ClipEntity entity) {
        if(entity != null) {
            return entity.getHash();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ClipEntity entity) {
        // An entity without a hash has no key, and since HASH is declared NOT NULL such an entity
        // cannot be inserted.
        return entity.getHash() != null;
    }

    /** Internal query to resolve the "clips" to-many relationship of VideoEntity. */
    public List<ClipEntity> _queryVideoEntity_Clips(String videoId) {
        // The shared query is built under the DAO's lock so that concurrent first calls create it
        // only once; the eq(null) condition only reserves parameter 0.
        synchronized (this) {
            if (videoEntity_ClipsQuery == null) {
                QueryBuilder<ClipEntity> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.VideoId.eq(null));
                videoEntity_ClipsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting parameter 0 does
        // not disturb a call on another thread; for example, videoId "v1" lists the rows whose
        // VIDEO_ID is 'v1'.
        Query<ClipEntity> query = videoEntity_ClipsQuery.forCurrentThread();
        query.setParameter(0, videoId);
        return query.list();
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
