/*
 * Bundles the ClipEntity and VideoEntity DAOs over one database. Each DAO gets its own cloned
 * config with an identity scope of the requested type, is registered under its entity class and is
 * exposed through a getter. QGreenDao builds one such session for the on-disk database and one for
 * the in-memory database.
 */
package com.caldavia.android.model.CachedGreenDao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig clipEntityDaoConfig;
    private final DaoConfig videoEntityDaoConfig;
    private final ClipEntityDao clipEntityDao;
    private final VideoEntityDao videoEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from any other session built from
        // the same config map.
        clipEntityDaoConfig = daoConfigMap.get(ClipEntityDao.class).clone();
        clipEntityDaoConfig.initIdentityScope(type);

        videoEntityDaoConfig = daoConfigMap.get(VideoEntityDao.class).clone();
        videoEntityDaoConfig.initIdentityScope(type);

        clipEntityDao = new ClipEntityDao(clipEntityDaoConfig, this);
        videoEntityDao = new VideoEntityDao(videoEntityDaoConfig, this);

        registerDao(ClipEntity.class, clipEntityDao);
        registerDao(VideoEntity.class, videoEntityDao);
    }
    
    public void clear() {
        // Only empties the identity caches, so later loads re-read rows; stored data is untouched.
        clipEntityDaoConfig.clearIdentityScope();
        videoEntityDaoConfig.clearIdentityScope();
    }

    public ClipEntityDao getClipEntityDao() {
        return clipEntityDao;
    }

    public VideoEntityDao getVideoEntityDao() {
        return videoEntityDao;
    }

}
