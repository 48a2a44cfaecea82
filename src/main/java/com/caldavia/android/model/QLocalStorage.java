/*
 * Keeps a key/value map in memory, loaded on first read from the JSON object stored under
 * LOCAL_STORAGE_KEY, and mirrors each write to that store asynchronously. setItem, removeItem and
 * clear change the map at once and queue a PUT, REMOVE or CLEAR operation. Each then starts a
 * one-shot Timer that drains the queue about 10 ms later on the timer's own thread. Reads go only
 * to the map, so they see changes before those are persisted.
 */
package com.caldavia.android.model;

import com.caldavia.android.util.QLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QLocalStorage
{
    private static String TAG = "QLocalStorage";
    
    
	/**
	 * Dropping the map forces the next read to reload from the persisted JSON, which may still lag
	 * behind queued writes.
	 */
	public static void deleteInMemoryForTesting() {
		inMemoryStorage = null;
	}
    
    /* Non-blocking flush operation. The timer task runs on a separate
     thread of execution */
    private static void flushPendingOperations() {
    	// A new Timer is made per call, and the task cancels it in finally so the timer's thread
    	// ends even if processQueue throws; a task that finds the queue already drained does
    	// nothing.
    	final Timer timer = new Timer();
    	timer.schedule( 
		        new TimerTask() {
		            @Override
		            public void run() {
		            	try {
		            		processQueue();
		            	} finally {
		            		timer.cancel();
		            	}
		            }
		        }, 
		        10 
		);
    }
    
    /* Semantic operation for adding to Queue -- only processQueue will dequeue */
    private static synchronized void addToQueue(StorageOperation operation) {
    	// This takes the same class lock as processQueue, so an enqueue never interleaves with a
    	// drain.
    	pendingOperations.offer(operation);
    }
    
    // Flush pending operations to the key/value store
    private static synchronized void processQueue() {
    	initSharedPreferencesIfNeeded();
    	// Each operation reads, edits and rewrites the whole stored object, so operations apply in
    	// queue order; a JSONException skips only that operation.
    	while(!pendingOperations.isEmpty()) {
    		try {
	    		StorageOperation operation = pendingOperations.poll();
	    		if (operation.operation == PUT) {
	    			JSONObject jsonObject = QKeyValueStore.getJSONObject(LOCAL_STORAGE_KEY);
	    			if (jsonObject == null) {
	    				jsonObject = new JSONObject();
	    			}
	    			jsonObject.put(operation.key, operation.value);
	    			QKeyValueStore.setJSONObject(LOCAL_STORAGE_KEY, jsonObject);
	    		} else if (operation.operation == REMOVE) {
	    			JSONObject jsonObject = QKeyValueStore.getJSONObject(LOCAL_STORAGE_KEY);
	    			if (jsonObject != null) {
	    				jsonObject.remove(operation.key);
		    			QKeyValueStore.setJSONObject(LOCAL_STORAGE_KEY, jsonObject);
	    			}
	    		} else if (operation.operation == CLEAR) {
	    			QKeyValueStore.setJSONObject(LOCAL_STORAGE_KEY, new JSONObject());
	    		}
    		} catch(JSONException e) {
    			QLog.e(TAG, "Error processing storage queue");
    		} catch(NoSuchElementException e) {
    			QLog.e(TAG, "Needs investigation, LinkedList issue", e);
    		}
    	}
    }
    
    // Initializes the key/value store
    private static void initSharedPreferencesIfNeeded() {
    	JSONObject jsonObject = QKeyValueStore.getJSONObject(LOCAL_STORAGE_KEY);
    	if (jsonObject == null) {
    		QKeyValueStore.setJSONObject(LOCAL_STORAGE_KEY, new JSONObject());
    	}
    }
    
    private static void initPendingOperationsIfNeeded() {
    	if (pendingOperations == null) {
    		synchronized(QLocalStorage.class) {
    			// Checking again inside the class lock means two callers racing here create only
    			// one queue.
    			if (pendingOperations == null) {
    		        pendingOperations = new LinkedList<StorageOperation>();
    			}
    		}
    	}
    }
    
    // Initialize in-memory storage
    private static void initHashMapIfNeeded() {
    	// After the first load, or after clear sets an empty map, later calls return at once and
    	// the store is never re-read.
    	if (inMemoryStorage != null) {
    		return;
    	}
    	inMemoryStorage = new HashMap<String, Object>();
    	// An absent stored object leaves the map empty; a value that fails to read is logged and
    	// skipped while the other keys still load.
    	JSONObject jsonObject = QKeyValueStore.getJSONObject(LOCAL_STORAGE_KEY);
    	if (jsonObject == null) {
    		return;
    	}
    	@SuppressWarnings("unchecked")
		Iterator<String> iterator = jsonObject.keys();
    	while(iterator.hasNext()) {
    		String key = (String)iterator.next();
    		try {
    		    inMemoryStorage.put(key, jsonObject.get(key));
    		}
    		catch(JSONException e) {
    			QLog.e(TAG, "Error reading local storage");
    		}
    	}
    }
    
    // Only retrieve persisted data the first time, thereafter work with
    // in-memory storage
    private static HashMap<String, Object> inMemoryStorage;
    // Queue of operations waiting to be written to the key/value store
    private static Queue<StorageOperation> pendingOperations;
    private static String LOCAL_STORAGE_KEY = "QLocalStorage";
    
    private static final int PUT = 1;
    private static final int REMOVE = 2;
    private static final int CLEAR = 3;
    
    /**
     * Copies the map into a new JSONObject, returning null if the map was never loaded or if put
     * rejects a value.
     */
    private static JSONObject hashMapToJSON() {
    	if (inMemoryStorage == null) {
    		QLog.e(TAG, "Error: hashMapToJSON called with null inMemoryStorage",
    			new Exception("Issue with QLocalStorage"));
    		return null;
    	}
    	try {
    		JSONObject result = new JSONObject();
    		for (String key : inMemoryStorage.keySet()) {
    			result.put(key, inMemoryStorage.get(key));
    		}
    		return result;
    	}
    	catch(JSONException e) {
    		QLog.e(TAG, "Exception turning hash to jsonobj", e);
    	}
    	return null;
    }
    
    public static JSONObject items() {
    	initHashMapIfNeeded();
    	return hashMapToJSON();
    }
    
    public static void clear() {
    	// The old map is replaced rather than emptied; any PUTs queued earlier still run first and
    	// are then erased by the CLEAR queued next.
    	inMemoryStorage = new HashMap<String, Object>();
    	initPendingOperationsIfNeeded();
    	addToQueue(new StorageOperation(CLEAR, null, null));
    	flushPendingOperations();
    }
    
    public static Object getItem(String key) {
    	initHashMapIfNeeded();
    	return inMemoryStorage.get(key);
    }

    public static int length() {
    	initHashMapIfNeeded();
    	return inMemoryStorage.size();
    }
    
    public static JSONArray allKeys() {
    	initHashMapIfNeeded();
    	JSONArray result = new JSONArray();
    	for (String key : inMemoryStorage.keySet()) {
    		result.put(key);
    	}
    	return result;
    }
    
    public static void removeItem(String key) {
    	initHashMapIfNeeded();
    	// The key disappears in memory at once, but the persisted copy keeps it until the queued
    	// REMOVE is processed.
    	inMemoryStorage.remove(key);
    	
    	initPendingOperationsIfNeeded();
    	addToQueue(new StorageOperation(REMOVE, key, null));
    	flushPendingOperations();
    }
    
    // Sequence of actions to make data available in-memory and persist to keyvalue store
    public static void setItem(String key, Object value) {
    	initHashMapIfNeeded();
    	// For example, setItem("a", 1) then getItem("a") returns 1 immediately, while the stored
    	// JSON gains "a":1 only when the timer task drains the queue.
    	inMemoryStorage.put(key, value);
    	
    	initPendingOperationsIfNeeded();
    	addToQueue(new StorageOperation(PUT, key, value));
    	flushPendingOperations();
    }
    
    /**
     * Describes one queued change: key is null for CLEAR, and value is null except for PUT.
     */
    private static class StorageOperation {
    	public int operation;
    	public String key;
    	public Object value;
    	public StorageOperation(int operation, String key, Object value) {
    		this.operation = operation;
    		this.key = key;
    		this.value = value;
    	}
    }
}
