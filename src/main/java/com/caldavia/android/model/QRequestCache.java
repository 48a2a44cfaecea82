/*
 * Caches HTML responses per URL in a static two-level store: an in-memory LruCache maps each URL
 * to a list of entries that differ by priority, and a DiskLruCache keeps one entry per URL for
 * entries marked persistent. Writes go to memory first and are copied to disk only when
 * persistent. Reads pick the highest-priority unexpired entry in memory and fall back to disk only
 * when memory has no list for the URL. The disk cache is opened by a background AsyncTask, and
 * disk access is serialized on mDiskCacheLock. Disk reads block until an opening task has
 * finished, so initPersistentCache or startCacheIfNotStarted must run before the first disk read.
 */
package com.caldavia.android.model;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;

import com.caldavia.android.Quora;
import com.caldavia.android.networking.QNetworkCalls;
import com.jakewharton.disklrucache.DiskLruCache;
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

/**
 * Strategy is the following:
 *
 * Check memory based cache first. If not there, check
 * disk cache
 *
 * disk cache is index based: each entry value is stored
 * at the index of its name in POSSIBLE_ENTRY_VALUES
 *
 */
public class QRequestCache {

    private static final String DISK_CACHE_SUBDIR = "requestCache";
    /**
     * The byte budget passed to DiskLruCache.open: 1024 * 1024 * 10 = 10,485,760 bytes.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;
    /**
     * Passed to DiskLruCache.open as the app version; a different value makes DiskLruCache discard
     * the entries already on disk when it opens.
     */
    private static final int CACHE_VERSION = 1;

    protected final static String TAG = QRequestCache.class.getSimpleName();

    /**
     * Counts URLs, not entries: the LruCache is built with this as its max size and has no sizeOf
     * override, so each URL's list counts as one however many priorities it holds.
     */
    private static final Integer MAX_ITEMS_IN_MEM_CACHE = 50;
    /**
     * Created lazily by the first cacheData call; until then every read goes straight to the disk
     * cache.
     */
    private static LruCache<String, ArrayList<JSONObject>> memoryCache = null;
    private static DiskLruCache mDiskLruCache;
    private static final Object mDiskCacheLock = new Object();
    /**
     * True until an InitDiskCacheTask finishes, whether it succeeds or fails; disk reads wait on
     * mDiskCacheLock while it is set, and clear sets it again before reopening.
     */
    private static boolean mDiskCacheStarting = true;

    /**
     * Each name's position is the DiskLruCache value index it is written to and read from, so
     * reordering names makes old disk entries read back under the wrong names.
     */
    private static final String POSSIBLE_ENTRY_VALUES[] = {"html", "expiresSeconds", "hideLoadingIndicator", "persistent", "waitForLoad", "timestamp", "priority"};
    /**
     * The value count per disk entry, 7 with the current list; DiskLruCache.open requires it.
     */
    private static final int NUM_ITEM_PER_ENTRY = POSSIBLE_ENTRY_VALUES.length;

    /**
     * Takes a JSON message in which url is required (getString throws if it is absent) and the
     * other fields have defaults. Priority is always 0, so repeated calls for one URL replace each
     * other's entry.
     */
    public static void cacheData(JSONObject data) throws JSONException {
        String url = QHost.baseURLWithPath(data.getString("url"));
        String html = data.optString("html");
        // 86400 seconds is one day.
        int expiresSeconds = data.optInt("expiresSeconds", 86400);
        Boolean hideLoadingIndicator = data.optBoolean("hideLoadingIndicator", false);
        Boolean persistent = data.optBoolean("persistent", false);
        Integer waitForLoad = data.optInt("waitForLoad", 0);

        cacheData(url, html, expiresSeconds, hideLoadingIndicator, 0, persistent, waitForLoad);
    }

    /**
     * Builds a timestamped entry and stores it in the URL's in-memory list, replacing any entry
     * with the same priority so that each priority appears at most once per URL. persistent
     * decides only whether the entry is also written to disk.
     */
    public static void cacheData(String url, String html, int expiresSeconds, boolean hideLoadingIndicator, int priority, boolean persistent, int waitForLoad) throws JSONException {

        // Milliseconds since the epoch; hasEntryExpired adds expiresSeconds to this value.
        Long timestamp = new Date().getTime();

        JSONObject cacheEntry = new JSONObject();
        cacheEntry.put("html", html);
        cacheEntry.put("expiresSeconds", expiresSeconds);
        cacheEntry.put("hideLoadingIndicator", hideLoadingIndicator);
        cacheEntry.put("timestamp", timestamp);
        cacheEntry.put("priority", priority);
        cacheEntry.put("waitForLoad", waitForLoad);

        if (memoryCache == null) {
            memoryCache = new LruCache<String, ArrayList<JSONObject>>(MAX_ITEMS_IN_MEM_CACHE);
        }

        ArrayList<JSONObject> currentEntry = memoryCache.get(url);

        if (currentEntry == null) {
            currentEntry = new ArrayList<JSONObject>();
        }

        boolean replaced = false;

        // Scans from the end. Because priorities stay unique per list, at most one slot can match,
        // and the break stops at it.
        int i=currentEntry.size();
        while (--i >= 0) {
            if (currentEntry.get(i).getInt("priority") == priority) {
                currentEntry.set(i, cacheEntry);
                replaced = true;
                break;
            }
        }

        if (!replaced) {
            currentEntry.add(cacheEntry);
        }

        // Put again even when the list came from the cache, which also marks the URL as most
        // recently used; adding a new URL when 50 are held evicts the least recently used one.
        memoryCache.put(url, currentEntry);

        // The disk write is silently skipped while the disk cache is not open, that is, while
        // mDiskLruCache is null.
        if (persistent) {
            addJSONToPersistentCache(url, cacheEntry);
        }

    }

    /**
     * Sends one prefetch_urls API call for the listed URLs. When the response arrives, it caches
     * each returned HTML with that URL's own priority, expiry and flags. urls must be present, and
     * each item needs restrictToWifi, prefetchType and url, or a JSONException propagates out of
     * this method.
     */
    public static void cacheURLs(final JSONObject data) throws JSONException {
        final JSONArray urls = data.optJSONArray("urls");
        final QJSONObject apiRequest = new QJSONObject();
        apiRequest.put("action", "prefetch_urls");

        // The response only covers the urls actually requested, in request order.
        final JSONArray requestedUrls = new JSONArray();
        JSONArray urlArray = new JSONArray();
        for (int i = 0; i < urls.length(); i++) {
            JSONObject urlData = urls.getJSONObject(i);

            Boolean restrictToWifi = urlData.getBoolean("restrictToWifi");
            if (restrictToWifi) {
                //skip caching request if restrictToWifi is on and we aren't on wifi.

                if (!Reachability.isReachableWifi()) {
                    continue;
                }
            }

            String prefetchType = urlData.getString("prefetchType");
            String url = urlData.getString("url");

            JSONObject requestUrlData = new JSONObject();
            requestUrlData.put("url", url);
            requestUrlData.put("prefetch_type", prefetchType);

            urlArray.put(requestUrlData);
            // Appended together with urlArray so both arrays stay the same length; a skipped
            // Wi-Fi-only item is left out of both, which keeps their indexes aligned.
            requestedUrls.put(urlData);
        }
        apiRequest.put("urls", urlArray);

        // cacheURLs returns before the response arrives; the cache is filled later, inside
        // onFinish.
        QNetworkCalls.callApi(apiRequest, new QNetworkCalls.QApiCallback() {
            @Override
            public void onFinish(JSONObject apiResponse) {
                // The catch sits outside the loop, so one bad item stops the remaining items while
                // the earlier ones stay cached.
                try {
                    JSONArray htmlData = apiResponse.getJSONArray("data");
                    for (int i=0; i < htmlData.length(); i++) {
                        // Per-item settings come from the original request item; only html is
                        // taken from the response.
                        JSONObject urlData = requestedUrls.getJSONObject(i);
                        Boolean hideLoadingIndicator = urlData.getBoolean("hideLoadingIndicator");
                        Integer priority = urlData.getInt("priority");
                        Integer expiresSeconds = urlData.getInt("expiresSeconds");
                        // Defaults to false when the item has no persistent field.
                        Boolean persistent = false;
                        if (urlData.has("persistent")) {
                            persistent = urlData.getBoolean("persistent");

                        }
                        // Unlike cacheData(JSONObject), this url is used as the key as given,
                        // without QHost.baseURLWithPath.
                        String url = urlData.getString("url");
                        Integer waitForLoad = urlData.optInt("waitForLoad", 0);

                        cacheData(url, htmlData.getJSONObject(i).getString("html"), expiresSeconds, hideLoadingIndicator, priority, persistent, waitForLoad);

                        QLog.i(TAG, "adding url: " + url + " priority: "+priority+" type: "+urlData.getString("prefetchType"));
                    }
                } catch (JSONException e) {
                    QLog.e(TAG, "error parsing prefetch response: " + apiResponse, e);
                }
            }

            @Override
            public void onFailure() {
                QLog.e(TAG, "Prefetch url failure for: " + apiRequest);
            }
        });
    }


    /**
     * Uses the same QHost.baseURLWithPath mapping as cacheData(JSONObject), so a url passed here
     * matches the key cached there.
     */
    public static void removeData(JSONObject data) throws JSONException {
        String url = QHost.baseURLWithPath(data.getString("url"));

        removeURLFromCache(url);
    }

    /**
     * Drops every priority entry for the URL from memory and the single disk entry. The disk
     * removal runs even when memory has no list for the URL.
     */
    public static void removeURLFromCache(String url) {
        if (memoryCache != null) {
            ArrayList<JSONObject> cacheEntries = memoryCache.get(url);
            if (cacheEntries != null) {
                memoryCache.remove(url);
            }
        }

        removeFromPersistentCache(url);
    }


    /**
     * Returns the highest-priority unexpired entry in memory and deletes expired entries from the
     * list as it goes. For example, with priorities 0 and 2 where the 2 has expired, it returns
     * the 0, and only that entry remains. Disk is consulted only when there is no list for the
     * URL; a list whose entries have all expired gives null. Disk entries come back with every
     * value as a string.
     */
    public static JSONObject cacheEntryForRequestedURL(String url) {

        JSONObject result = null;

        try {
            if (memoryCache == null) {
                result = getJSONFromPersistentCache(url);
            } else {
                ArrayList<JSONObject> cacheEntries = memoryCache.get(url);

                if (cacheEntries == null) {
                    result = getJSONFromPersistentCache(url);
                } else {
                    Iterator<JSONObject> it = cacheEntries.iterator();

                    // Starts below every priority, so the first unexpired entry with priority 0 or
                    // higher is picked; because the comparison is strict, a tie keeps the earlier
                    // entry.
                    int highestPriority = -1;

                    while (it.hasNext()) {
                        JSONObject entry = it.next();

                        if (hasEntryExpired(entry)) {
                            // Removes the entry from the list held in the LruCache itself, so
                            // later lookups no longer see it.
                            it.remove();
                            continue;
                        }

                        int priority = entry.getInt("priority");

                        if (priority > highestPriority) {
                            result = entry;
                            highestPriority = priority;
                        }

                    }
                }
            }

        } catch (JSONException jex) {
            // Any JSON failure, such as an entry with no priority, is logged and gives null
            // instead of propagating.
            QLog.e(TAG, "cache entry pickup failure");
        }

        return result;
    }

    /**
     * An entry expires once its timestamp plus expiresSeconds lies before now; an entry stored at
     * time t with 60 seconds expires at t + 60,000 ms.
     */
    private static boolean hasEntryExpired(JSONObject entry) throws JSONException {
        Date timestamp = new Date(entry.getLong("timestamp"));
        // The product is computed as a long; 86,400 gives 86,400,000 ms.
        long milliSeconds = entry.getInt("expiresSeconds") * 1000L;

        Date expirationDate = new Date(timestamp.getTime() + milliSeconds);

        // At the exact expiry instant, before returns false, so the entry still counts as live.
        return (expirationDate.before(new Date()));
    }

    /**
     * Empties memory, deletes the disk cache and its directory, then reopens an empty cache in the
     * background.
     */
    public static void clear() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
        try {
            synchronized (mDiskCacheLock) {
                if (mDiskLruCache != null) {
                    mDiskLruCache.delete();
                }
                // Set before reopening so that disk reads wait for the new cache instead of using
                // the deleted one.
                mDiskCacheStarting = true;
                initPersistentCache();
            }
        } catch (Exception ex) {
            QLog.e(TAG, "error clearing persistent cache", ex);
        }
    }

    /**
     * Runs asynchronously: mDiskLruCache keeps its old value until the task assigns the newly
     * opened cache.
     */
    public static void initPersistentCache() {
        File cacheDir = getDiskCacheDir(DISK_CACHE_SUBDIR);
        new InitDiskCacheTask().execute(cacheDir);
    }

    /**
     * Checks only the field, so a call made while an earlier open is still running starts another
     * task.
     */
    public static void startCacheIfNotStarted() {
        if (mDiskLruCache == null) {
            initPersistentCache();
        }
    }

    /**
     * Uses the external cache directory when it exists and storage is either mounted or not
     * removable; otherwise it uses the internal cache directory.
     */
    public static File getDiskCacheDir(String uniqueName) {
        File cacheDir = null;

        File externalCache = Quora.context.getExternalCacheDir();
        String cachePath;

        if ((!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) || externalCache == null) {
            cachePath = Quora.context.getCacheDir().getPath();
        } else {
            cachePath = externalCache.getPath();
        }

        cacheDir = new File(cachePath + File.separator + uniqueName);

        return cacheDir;
    }

    /**
     * Fills every value index of the URL's single disk entry, then commits and flushes the
     * journal. Each value is written in its getString text form, so priority 2 is stored as "2".
     */
    public static void addJSONToPersistentCache(String url, JSONObject entry) {
        synchronized (mDiskCacheLock) {
            String key = keyForUrl(url);

            try {

                if (mDiskLruCache != null) {
                    DiskLruCache.Editor edit = mDiskLruCache.edit(key);

                    for (int i = 0; i < POSSIBLE_ENTRY_VALUES.length; i++) {
                        if (entry.has(POSSIBLE_ENTRY_VALUES[i])) {
                            edit.set(i, entry.getString(POSSIBLE_ENTRY_VALUES[i]));
                        } else {
                            // Every index must hold a value before commit; an empty string marks a
                            // field the entry lacks.
                            edit.set(i, "");
                        }
                    }

                    edit.commit();

                    mDiskLruCache.flush();
                }
            } catch (IOException e) {
                QLog.e(TAG, "disk cache add failed", e);
            } catch (JSONException e) {
                QLog.e(TAG, "disk cache add failed", e);
            } catch (Exception e) {
                //if disk cache issues, don't want to crash the app.
                QLog.e(TAG, "disk cache add failed, possibly closed cache", e);
            }
        }
    }

    /**
     * Removes the URL's disk entry only when a snapshot shows that it exists; the snapshot is
     * closed before removal.
     */
    public static void removeFromPersistentCache(String url) {
        synchronized (mDiskCacheLock) {
            String key = keyForUrl(url);

            try {
                // When the disk cache is not open, there is nothing to remove.
                DiskLruCache.Snapshot snapshot = mDiskLruCache != null ? mDiskLruCache.get(key) : null;
                if (snapshot != null) {
                    snapshot.close();
                    mDiskLruCache.remove(key);
                    mDiskLruCache.flush();
                }
            } catch (IOException e) {
                QLog.e(TAG, "disk cache remove failed", e);
            } catch (Exception e) {
                QLog.e(TAG, "disk cache remove failed", e);
            }
        }
    }

    /**
     * Blocks the caller until the disk cache has finished opening, then rebuilds a JSONObject from
     * the non-empty value slots, naming each slot by its position in POSSIBLE_ENTRY_VALUES.
     * Returns null when the cache failed to open, the key is absent or reading fails.
     */
    public static JSONObject getJSONFromPersistentCache(String url) {
        synchronized (mDiskCacheLock) {
            // Loops because wait can return without a notify; an interrupt is swallowed and the
            // loop waits again.
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException ie) {
                }
            }

            if (mDiskLruCache != null) {
                try {
                    String key = keyForUrl(url);
                    DiskLruCache.Snapshot entry = mDiskLruCache.get(key);

                    if (entry == null) {
                        return null;
                    }

                    JSONObject object = new JSONObject();
                    for (int i=0; i < POSSIBLE_ENTRY_VALUES.length; i++) {
                        String curString = entry.getString(i);
                        // Empty slots were written for absent fields, so the rebuilt object has no
                        // key for them.
                        if (curString.length() > 0) {
                            object.put(POSSIBLE_ENTRY_VALUES[i], curString);
                        }
                    }

                    return object;

                } catch (IOException e) {
                    QLog.e(TAG, "IO Error reading JSON from disk cache", e);
                } catch (JSONException je) {
                    QLog.e(TAG, "JSON Error reading JSON from disk cache", je);
                } catch (Exception e) {
                    QLog.e(TAG, "Error getting JSON from disk cache", e);
                }
            }

            return null;
        }
    }

    private static String keyForUrl(String url) {
        // The key is the URL's hashCode as a decimal int, possibly with a leading minus; URLs with
        // the same hashCode share one disk entry.
        return "" + url.hashCode();
    }

    /**
     * Opens the disk cache under mDiskCacheLock, away from the main thread. On success or failure
     * it clears mDiskCacheStarting and wakes waiting readers; on failure mDiskLruCache keeps its
     * previous value.
     */
    static class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    mDiskLruCache = DiskLruCache.open(cacheDir, CACHE_VERSION, NUM_ITEM_PER_ENTRY, DISK_CACHE_SIZE);
                    mDiskCacheStarting = false; // Finished initialization
                    mDiskCacheLock.notifyAll(); // Wake any waiting threads
                } catch (IOException e) {
                    QLog.e(TAG, "Error creating persistent cache", e);
                    mDiskCacheStarting = false;
                    mDiskCacheLock.notifyAll();
                }
                return null;
            }
        }
    }

}
