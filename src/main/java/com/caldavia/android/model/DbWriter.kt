/*
 * Initialises the key-value store and the GreenDao layer, then starts a background thread that
 * calls processQueue on each, key-value store first, every 2000 ms. The loop only ends when the
 * thread is interrupted. A second call to initializeDatabases starts another thread and drops the
 * reference to the first.
 */
package com.caldavia.android.model

import com.caldavia.android.model.CachedGreenDao.QGreenDao
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil

object DbWriter {
    private val TAG = QUtil.makeTagName(DbWriter::class.java)
    private const val DB_WRITE_INTERVAL_MS = 2000
    private var dbWriterThread: Thread? = null

    fun initializeDatabases() {
        QKeyValueStore.init()
        QGreenDao.init()
        dbWriterThread = Thread(object : QRunnable(TAG) {
            override fun tryRun() {
                try {
                    while (true) {
                        // Sleeping comes first, so the first pass runs 2 s after start.
                        Thread.sleep(DB_WRITE_INTERVAL_MS.toLong())
                        QKeyValueStore.processQueue()
                        QGreenDao.processQueue()
                    }
                } catch (e: InterruptedException) {
                    // Interruption stops the writer loop.
                }
            }
        })
        dbWriterThread?.start()
    }
}
