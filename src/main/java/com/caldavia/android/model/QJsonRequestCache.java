/*
 * Caches HTML for URLs at two levels. The first is an in-memory LruCache of per-URL entry lists.
 * The second, for entries marked persistent, is a DiskLruCache holding one value per field name in
 * POSSIBLE_ENTRY_VALUES, keyed by the URL's hash code. cacheData stores a page given directly;
 * cacheURLs asks the server for several pages through a "prefetch_urls" call and caches the
 * returned HTML with each request's settings. cacheEntryForRequestedURL returns the
 * highest-priority unexpired entry, falling back to disk on a memory miss. The disk cache is
 * opened by a background task; diskCacheLock guards it, and disk reads wait until
 * diskCacheStarting shows the open attempt is over.
 */
package com.caldavia.android.model;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;

import com.caldavia.android.Quora;
import com.jakewharton.disklrucache.DiskLruCache;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.Reachability;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QJsonRequestCache {
    protected static final String TAG = QJsonRequestCache.class.getSimpleName();
    /**
     * The LruCache counts items, not bytes, so this limit is 50 URLs, each holding a list of
     * entries.
     */
    private static final Integer MAX_ITEMS_IN_MEM_CACHE = 50;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the disk cache's size limit.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; //10 MB;
    private static final int CACHE_VERSION = 1;
    private static final String DISK_CACHE_SUBDIR = "requestCache";
    private static DiskLruCache persistentCache;
    private static final Object diskCacheLock = new Object();
    /**
     * The array order fixes each field's value index in a disk entry, so reordering it changes
     * which field the values of stored entries are read as.
     */
    private static final String[] POSSIBLE_ENTRY_VALUES= {
            "html",
            "expiresSeconds",
            "hideLoadingIndicator",
            "persistent",
            "waitForLoad",
            "timestamp",
            "priority"
    };
    private static final int NUM_ITEM_PER_ENTRY = POSSIBLE_ENTRY_VALUES.length;

    /**
     * Created by the first cacheData; while it is null, lookups go straight to disk.
     */
    private static LruCache<String, ArrayList<JSONObject>> memoryCache = null;
    /**
     * True until the disk cache open attempt has finished. getJSONFromPersistentCache blocks while it is true.
     */
    private static boolean diskCacheStarting = true;

    public static void cacheData(JSONObject url) throws JSONException {
        // The required "url" goes through QHost.baseURLWithPath. Missing optional fields default
        // to one day (86400 s), no hide, not persistent and no wait, and priority is always 0
        // here.
        String urlPath = QHost.baseURLWithPath(url.getString("url"));
        String html = url.optString("html");
        int expiresSeconds = url.optInt("expiresSeconds", 86400);
        Boolean hideLoadingIndicator = url.optBoolean("hideLoadingIndicator", false);
        Boolean persistent = url.optBoolean("persistent", false);

        Integer waitForLoad = url.optInt("waitForLoad", 0);
        cacheData(urlPath, html, expiresSeconds, hideLoadingIndicator, 0, persistent, waitForLoad);
    }

    private static void cacheData(String url, String html, int expiresSeconds, boolean hideLoadingIndicator, int priority, boolean persistent, int waitForLoad) throws JSONException {
        // Milliseconds since the epoch; hasEntryExpired counts expiresSeconds from this moment.
        Long timeStamp = new Date().getTime();

        //convert to JSONObject
        QJSONObject entry = new QJSONObject();
        entry.put("html", html);
        entry.put("expiresSeconds", expiresSeconds);
        entry.put("hideLoadingIndicator", hideLoadingIndicator);
        entry.put("timestamp",  timeStamp);
        entry.put("priority", priority);
        entry.put("waitForLoad", waitForLoad);

        //cache
        if (memoryCache == null) {
            memoryCache = new LruCache<String, ArrayList<JSONObject>>(MAX_ITEMS_IN_MEM_CACHE);
        }

        ArrayList<JSONObject> cachedForUrl = memoryCache.get(url);
        if (cachedForUrl == null) {
            cachedForUrl = new ArrayList<JSONObject>();
        }

        //replace the last entry with the same priority, otherwise append
        int size = cachedForUrl.size();
        boolean sameProrityReplaced = false;
        // Scans from the end. For example, with priorities [0, 2, 0], a new priority-0 entry
        // replaces index 2, while a new priority-1 entry gives [0, 2, 0, 1].
        for (int i=--size; i >= 0; i--) {
            JSONObject cacheEntry = cachedForUrl.get(i);
            int entryPriority =  cacheEntry.getInt("priority");
            if (entryPriority == priority) {
                cachedForUrl.set(i, entry);
                sameProrityReplaced = true;
                break;
            }
        }
        if (!sameProrityReplaced) {
            cachedForUrl.add(entry);
        }
        // Needed to store a newly made list; for an existing list it also marks the URL as
        // recently used.
        memoryCache.put(url, cachedForUrl);
        // Only persistent entries reach disk. The entry has no "persistent" field, so that value
        // is written to disk as empty.
        if (persistent) {
            addJSONToPersistentCache(url, entry);
        }

    }

    public static void cacheURLs(JSONObject urlsJSON) throws JSONException {
        final JSONArray urls = urlsJSON.optJSONArray("urls");

        QJSONObject apiRequest = new QJSONObject();
        apiRequest.put("action", "prefetch_urls");
        JSONArray netUrlsArray = new JSONArray();
        // requests actually sent, in the same order as netUrlsArray
        final JSONArray sentUrls = new JSONArray();
        // Each item needs "restrictToWifi", "prefetchType" and "url", or the getters throw before
        // the call is made.
        for (int i = 0; i < urls.length(); i++) {
            JSONObject jsonObject = urls.getJSONObject(i);
            Boolean useWifi = Boolean.valueOf(jsonObject.getBoolean("restrictToWifi"));

            // Wi-Fi-only items are skipped unless Reachability reports Wi-Fi, so they are neither
            // requested nor cached.
            if (!useWifi || Reachability.isReachableWifi()) {
                String type = jsonObject.getString("prefetchType");
                String urlPath = jsonObject.getString("url");

                QJSONObject netJson = new QJSONObject();
                netJson.put("url", urlPath);
                netJson.put("prefetch_type", type);
                netUrlsArray.put(netJson);
                sentUrls.put(jsonObject);

            }
        }
        apiRequest.put("urls", netUrlsArray);


        QNetworkCalls.callApi(apiRequest, new QNetworkCalls.QApiCallback() {
            @Override
            public void onFinish(JSONObject resp) {
                try {
                    // Response item i is matched to sentUrls item i, so the answers must come in
                    // request order. Each request must also carry "hideLoadingIndicator",
                    // "priority" and "expiresSeconds".
                    JSONArray datas = resp.getJSONArray("data");
                    for (int i = 0; i< datas.length(); i++) {
                        JSONObject reqJSON = sentUrls.getJSONObject(i);
                        Boolean loadingIndicator = reqJSON.getBoolean("hideLoadingIndicator");
                        Integer priority = reqJSON.getInt("priority");
                        Integer expiresSeconds = reqJSON.getInt("expiresSeconds");
                        Boolean persistent = reqJSON.has("persistent") && reqJSON.getBoolean("persistent");
                        String url = reqJSON.getString("url");
                        Integer waitForLoad = reqJSON.optInt("waitForLoad", 0);
                        JSONObject htmlResp = datas.getJSONObject(i);
                        String html = htmlResp.getString("html");
                        cacheData(url, html, expiresSeconds, loadingIndicator, priority, persistent, waitForLoad);
                        QLog.i(TAG, "adding url: " + url +" priority: " + priority+" type: " + reqJSON.getString("prefetchType") );
                    }
                } catch (JSONException e) {
                    QLog.cl(TAG, "error parsing prefetch response: " + resp, e);
                }
            }
            @Override
            public void onFailure() {
                QLog.cl(TAG, "Prefetch url failure for: " + apiRequest);
            }
        });
    }

    public static void removeData(JSONObject url) throws JSONException {
        removeURLFromCache(QHost.baseURLWithPath(url.getString("url")));

    }

    /**
     * Drops every priority entry for the URL from memory, then its disk entry.
     */
    public static void removeURLFromCache(String url) {
        if (memoryCache != null) {
            ArrayList<JSONObject> removed = memoryCache.get(url);
            if (removed != null)
                memoryCache.remove(url);
        }
        removeFromPersistentCache(url);
    }

    public static JSONObject cacheEntryForRequestedURL(String url) {
        JSONObject pick = null;

        try {
            if (memoryCache == null) {
                // Without a memory cache only disk is checked, and an expired disk entry yields
                // null but stays on disk. Disk values come back as strings, which getLong and
                // getInt in hasEntryExpired parse as numbers.
                JSONObject diskEntry = getJSONFromPersistentCache(url);
                return diskEntry != null && hasEntryExpired(diskEntry) ? null : diskEntry;
            }

            ArrayList<JSONObject> wholeCache = memoryCache.get(url);
            if (wholeCache == null) {
                //IF not memory cache, try disk cache
                JSONObject diskEntry = getJSONFromPersistentCache(url);
                return diskEntry != null && hasEntryExpired(diskEntry) ? null : diskEntry;
            }
            // Starting at -1 lets any priority of 0 or more win. A later entry needs a strictly
            // higher priority, so ties keep the earlier entry.
            int currentHighestPriority = -1;
            for (Iterator<JSONObject> iterator = wholeCache.iterator(); iterator.hasNext();) {
                JSONObject jsonObject = iterator.next();

                //here we check if the cache has expired
                if (hasEntryExpired(jsonObject)) {
                    iterator.remove();
                    continue;

                }
                int priority = jsonObject.getInt("priority");
                if (priority > currentHighestPriority) {
                    pick = jsonObject;
                    currentHighestPriority= priority;
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops the scan, and the best pick found so far is returned.
            QLog.cl(TAG, "cache entry pickup failure");
        }
        return pick;
    }

    private static boolean hasEntryExpired(JSONObject entry) throws JSONException {
        Date timestamp = new Date(entry.getLong("timestamp"));
        // For example, timestamp T with expiresSeconds 86400 expires at T + 86,400,000 ms. The
        // product is computed as a long.
        long expireMillis = entry.getInt("expiresSeconds") * 1000L;
        Date cacheExpiration = new Date(timestamp.getTime() + expireMillis);
        // An entry counts as expired only once its expiry instant is strictly in the past.
        return cacheExpiration.before(new Date());
    }

    //clear the mem and disk caches
    public static void clear() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }

        try {
            // Deletion and the flag reset share the lock with readers, so a read that starts after
            // this waits for the new open instead of using the deleted cache.
            synchronized (diskCacheLock) {
                if (persistentCache != null) {
                    persistentCache.delete();
                }
                diskCacheStarting = true;
                // The open itself runs on a background task, after this lock is released.
                initPersistentCache();
            }

        } catch (Exception e) {
            QLog.cl(TAG, "error clearing persistent cache", e);
        }
    }

    public static void initPersistentCache() {
        File cacheDir = getDiskCacheDir(DISK_CACHE_SUBDIR);
        // doInBackground runs off the calling thread, and persistentCache keeps its old value
        // until it finishes.
        new InitDiskCacheTask().execute(new File[]{cacheDir});
    }

    public static void startCacheIfNotStarted() {
        if (persistentCache == null) {
            initPersistentCache();
        }
    }

    public static  File getDiskCacheDir(String uniqueName) {
        final String cachePath;
        File externalCacheDir = Quora.context.getExternalCacheDir();
        // && binds tighter than ||, so the internal cache dir is used when external storage is
        // removable and not mounted, or when getExternalCacheDir returned null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Environment.isExternalStorageRemovable() || externalCacheDir == null) {
            cachePath = Quora.context.getCacheDir().getPath();
        } else {
            cachePath = externalCacheDir.getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    public static void addJSONToPersistentCache(String url, JSONObject value){
        synchronized (diskCacheLock) {
            String key = keyForUrl(url);
            try {
                if (persistentCache != null) {
                    DiskLruCache.Editor editor = persistentCache.edit(key);
                    // Every value index is set, with missing fields as "", because DiskLruCache
                    // needs all values before a new entry can be committed. Non-string values are
                    // stored as text through getString.
                    for (int i=0; i<POSSIBLE_ENTRY_VALUES.length; i++) {
                        if (value.has(POSSIBLE_ENTRY_VALUES[i])) {
                            editor.set(i, value.getString(POSSIBLE_ENTRY_VALUES[i]));
                        } else {
                            editor.set(i, "");
                        }
                    }
                    editor.commit();
                    // flush writes the journal, so the commit survives a restart.
                    persistentCache.flush();
                }

            } catch (IOException e) {
                QLog.cl(TAG, "disk cache add failed", e);
            } catch (JSONException e) {
                QLog.cl(TAG, "disk cache add failed", e);
            } catch (Exception e) {
                QLog.cl(TAG, "disk cache add failed, possibly closed cache", e);
            }
        }
    }

    public static void removeFromPersistentCache(String url) {
        synchronized (diskCacheLock) {
            String key = keyForUrl(url);
            try {
                DiskLruCache.Snapshot existing = persistentCache != null ? persistentCache.get(key) : null;
                if (existing != null) {
                    // The snapshot only proves that the entry exists; it is closed to release its
                    // streams before the removal.
                    existing.close();
                    persistentCache.remove(key);
                    persistentCache.flush();
                }

            } catch (IOException e) {
                QLog.cl(TAG, "disk cache remove failed", e);
            } catch (Exception e) {
                QLog.cl(TAG, "disk cache remove failed", e);
            }
        }
    }

    public static JSONObject getJSONFromPersistentCache(String url){
        synchronized (diskCacheLock) {
            // The loop absorbs spurious wakeups; an interrupt is ignored and the wait continues.
            while (diskCacheStarting) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            JSONObject jsonentry = null;
            // If the open failed, persistentCache is null and the result is null.
            if (persistentCache != null) {
                try {
                    String key = keyForUrl(url);
                    DiskLruCache.Snapshot snapShot = persistentCache.get(key);
                    if (snapShot != null) {
                        jsonentry = new JSONObject();
                        for (int i=0; i< POSSIBLE_ENTRY_VALUES.length; i++) {
                            String val = snapShot.getString(i);
                            // Empty values mark fields that were absent when written, so they are
                            // left out of the returned object.
                            if (val.length() > 0) {
                                jsonentry.put(POSSIBLE_ENTRY_VALUES[i], val);
                            }
                        }
                    }

                } catch (IOException e) {
                    QLog.cl(TAG, "IO Error reading JSON from disk cache", e);
                    jsonentry = null;
                } catch (JSONException e) {
                    QLog.cl(TAG, "JSON Error reading JSON from disk cache", e);
                    jsonentry = null;
                } catch (Exception e) {
                    QLog.cl(TAG, "Error getting JSON from disk cache", e);
                    jsonentry = null;
                } finally {
                    diskCacheStarting = false;
                }
            }
            return jsonentry;
        }
    }

    /**
     * The key is the URL's hashCode as decimal text; a negative hash gives a leading "-".
     */
    private static String keyForUrl(String url) {
        return url.hashCode() + "";
    }

    static class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            // Opens under the lock and clears diskCacheStarting and notifies on success or
            // failure, so threads waiting in getJSONFromPersistentCache wake either way.
            synchronized (diskCacheLock) {
                File cacheDir = params[0];
                try {
                    persistentCache = DiskLruCache.open(cacheDir, CACHE_VERSION, NUM_ITEM_PER_ENTRY, DISK_CACHE_SIZE);
                    diskCacheStarting = false;
                    diskCacheLock.notifyAll();
                } catch (Exception e) {
                    QLog.cl(TAG, "Error creating persistent cache", e);
                    diskCacheStarting = false;
                    diskCacheLock.notifyAll();
                }
            }
            return null;
        }
    }
}
