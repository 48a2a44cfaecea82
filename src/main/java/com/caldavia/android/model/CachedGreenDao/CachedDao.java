/*
 * Keeps a write-through cache of one greenDAO entity type. The constructor copies every persistent
 * row into an in-memory DAO, and reads are answered only from that in-memory copy. Each write is
 * applied to memory at once, while the matching persistent write is queued in QGreenDao and runs
 * only when QGreenDao.processQueue is called. Every public method except the constructor first
 * waits for QGreenDao's background initialization.
 */
package com.caldavia.android.model.CachedGreenDao;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.WhereCondition;

public class CachedDao<Entity> {

    private AbstractDao inMemoryDao, persistentDao;

    /**
     * Runs during QGreenDao's initialization, before its ready flag is set, so it must not call
     * blockUntilInitialized or it would wait forever.
     */
    public CachedDao(AbstractDao persistentDao, AbstractDao inMemoryDao) {
        this.persistentDao = persistentDao;
        this.inMemoryDao = inMemoryDao;

        inMemoryDao.insertInTx(persistentDao.loadAll());
    }

    public void insertOrReplace(final Entity object) {
        QGreenDao.blockUntilInitialized();

        inMemoryDao.insertOrReplace(object);
        // The queued task holds the same object reference, so the persistent table receives the
        // object's state at the time the queue is processed, including any change made after this
        // call.
        QGreenDao.addToQueue(new Runnable() {
            @Override
            public void run() {
                persistentDao.insertOrReplace(object);
            }
        });
    }

    public <KeyType> void delete(final KeyType key) {
        QGreenDao.blockUntilInitialized();

        inMemoryDao.deleteByKey(key);
        QGreenDao.addToQueue(new Runnable() {
            @Override
            public void run() {
                persistentDao.deleteByKey(key);
            }
        });
    }

    public void delete(final WhereCondition cond, final WhereCondition... condMore) {
        QGreenDao.blockUntilInitialized();

        inMemoryDao.queryBuilder().where(cond, condMore).buildDelete().executeDeleteWithoutDetachingEntities();
        // The bulk delete bypasses greenDAO's identity scope, so detachAll drops cached instances
        // that load could otherwise still return after their rows are gone.
        inMemoryDao.detachAll();
        QGreenDao.addToQueue(new Runnable() {
            @Override
            public void run() {
                persistentDao.queryBuilder().where(cond, condMore).buildDelete().executeDeleteWithoutDetachingEntities();
            }
        });
    }

    public Entity load(Object o) {
        QGreenDao.blockUntilInitialized();

        return (Entity) inMemoryDao.load(o);
    }

    public List<Entity> loadAll() {
        QGreenDao.blockUntilInitialized();

        return inMemoryDao.loadAll();
    }

    public List<Entity> where(WhereCondition whereCondition, WhereCondition... whereMore) {
        QGreenDao.blockUntilInitialized();

        return inMemoryDao.queryBuilder().where(whereCondition, whereMore).list();
    }
}
