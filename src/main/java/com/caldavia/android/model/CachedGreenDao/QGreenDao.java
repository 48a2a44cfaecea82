/*
 * Owns the process-wide set of CachedDaos. init starts a background thread that opens an on-disk
 * and an in-memory database, pairs their DAOs by class name into CachedDaos keyed by entity name,
 * and then sets the flag that every accessor waits on. Persistent writes made through a CachedDao
 * are only queued here and reach disk when some caller runs processQueue. init must be called
 * before any accessor, because the waiting loop otherwise never ends.
 */
package com.caldavia.android.model.CachedGreenDao;

import android.content.Context;

import com.caldavia.android.Quora;
import com.caldavia.android.util.QLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;

public class QGreenDao {

    private static final String TAG = QGreenDao.class.getCanonicalName();

    private static HashMap<String, CachedDao> cachedDaos = new HashMap<>();
    private static Queue<Runnable> pendingOperations = new LinkedList<>();
    /**
     * Volatile so that waiting threads see the flag, and since it is written after the map is
     * filled, they also see every CachedDao put into it.
     */
    private static volatile boolean initialized = false;

    private QGreenDao() {
    }

    public static void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initializeCachedDaos();
                initialized = true;
            }
        }).start();
    }

    /**
     * Runs all of the unsaved changes on the queue.
     */
    public static synchronized void processQueue() {
        // Runs the queued tasks on the calling thread in the order they were added; both this
        // method and addToQueue lock the class, so the queue cannot change mid-drain.
        while (!pendingOperations.isEmpty()) {
            Runnable r = pendingOperations.poll();
            r.run();
        }
    }

    public static void blockUntilInitialized() {
        // wait until initialized
        while (!initialized) {
            try {
                // Polls every 10 ms; an interrupt is logged and the wait continues.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                QLog.cl(TAG, e);
            }
        }
    }

    private static void initializeCachedDaos() {
        DaoSession daoSessionPersistent = createSession(Quora.context, "Quora-Database");
        DaoSession daoSessionInMemory = createSessionInMemory(Quora.context);

        Collection<AbstractDao<?, ?>> persistentDaos = daoSessionPersistent.getAllDaos();
        Collection<AbstractDao<?, ?>> inMemoryDaos = daoSessionInMemory.getAllDaos();

        Map<String, AbstractDao> persistentDaoMap = new HashMap<>();

        for (AbstractDao<?, ?> persistentDao : persistentDaos) {
            persistentDaoMap.put(persistentDao.getClass().getSimpleName(), persistentDao);
        }

        for (AbstractDao<?, ?> inMemoryDao : inMemoryDaos) {
            // Each in-memory DAO is paired with the on-disk DAO of the same class; for example,
            // ClipEntityDao gives the key ClipEntity once its last three characters are cut.
            String daoClassName = inMemoryDao.getClass().getSimpleName();
            AbstractDao persistentDao = persistentDaoMap.get(daoClassName);

            // strip the "Dao" suffix to key by entity class name
            String cachedDaoName = daoClassName.substring(0, daoClassName.length() - 3);
            cachedDaos.put(cachedDaoName, new CachedDao(persistentDao, inMemoryDao));
        }
    }

    public static <T> CachedDao<T> getCachedDao(Class<T> clazz) {
        blockUntilInitialized();

        String daoClassName = clazz.getSimpleName();
        // Returns null when no DAO's name, minus its suffix, matches the class's simple name.
        return cachedDaos.get(daoClassName);
    }

    private static DaoSession createSession(Context context, String dbName) {
        DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(context, dbName);
        Database db = helper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    // a null database name gives an in-memory database
    private static DaoSession createSessionInMemory(Context context) {
        return createSession(context, null);
    }

    static synchronized void addToQueue(Runnable runnable) {
        pendingOperations.add(runnable);
    }
}
