/*
 * Keeps a record of received notification alerts, types and ids for each push id, held in memory
 * and mirrored to a private file as JSON; it also reports notification state and device tokens to
 * the server. All state lives in one static NotificationState. updateNotificationState and
 * readNotifications load the file only while the in-memory map is empty, so the first call after
 * start restores earlier pushes. Each update appends to three parallel lists and rewrites the
 * whole file, and resetNotification clears both. markPushNotifications and
 * sendRegistrationIdToBackend each send one API action and only log the result.
 */
package com.caldavia.android.model;

import android.content.Context;

import com.caldavia.android.Quora;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {
    // Internal state for notifications.
    static final String TAG = Notifications.class.getName();
    /**
     * A single static instance shared by every caller in the process.
     */
    private static NotificationState notifications = new NotificationState();

    // String constants.
    private static final String notificationSaveFileName = "notifications";
    // Sender ID from the Google API Console.
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Sent to the server as the enum name, for example "OPENED".
     */
    public enum NotifState {
        RECEIVED,
        AGGREGATED_OPENED,
        OPENED
    }

    /**
     * Parallel lists: index i in each list belongs to the same notification, because
     * updateNotificationState appends to all three together.
     */
    public static class NotifList{
        public ArrayList<String> alertList = new ArrayList<String>();
        public ArrayList<String> typeList = new ArrayList<String>();
        public ArrayList<String> pnidList = new ArrayList<String>();

        @Override
        public String toString() {
            // typeList is left out of this text.
            return "NotifList [alerts=" + alertList.toString()
                    + ", pnids=" + pnidList.toString() + "]";
        }
    }
    public static class NotificationState {
        // state to keep track of which push notifications we have processed,
        // across pushes.
        public HashMap<Integer, NotifList> notificationMap =
                new HashMap<Integer, NotifList>();
        public NotificationState() {}

        /**
         * A missing id gives a new list that is not yet in the map; the caller must put it back,
         * as updateNotificationState does.
         */
        public NotifList getNotifList(int notificationId) {
            NotifList list = notificationMap.get(notificationId);
            if (list == null) {
                list = new NotifList();
            }
            return list;
        }
    }

    /**
     * Serializes the whole map as {"<pushId>": {"alert": [...], "type": [...], "pnid": [...]}} and
     * overwrites the file; for example, push 7 with one alert becomes {"7": {"alert": ["Hi"],
     * "type": [...], "pnid": [...]}}.
     */
    private static void saveNotifsToDisk() {
        JSONObject saveObject = new JSONObject();

        Iterator<?> it = notifications.notificationMap.entrySet().iterator();
        while (it.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<Integer, NotifList> pair = (Map.Entry<Integer, NotifList>) it.next();
            int pushId = (int) pair.getKey();
            NotifList notifList = (NotifList) pair.getValue();

            JSONObject notifObject = new JSONObject();
            JSONArray alertArray = new JSONArray(notifList.alertList);
            JSONArray typeArray = new JSONArray(notifList.typeList);
            JSONArray pnidArray = new JSONArray(notifList.pnidList);

            try {
                notifObject.put("alert", alertArray);
                notifObject.put("type", typeArray);
                notifObject.put("pnid", pnidArray);
                // JSON keys are strings; readNotifsFromDisk turns them back into ints with
                // Integer.parseInt.
                saveObject.put(String.valueOf(pushId), notifObject);
            } catch (JSONException e) {
                // An entry that fails to convert is logged and skipped, and the rest are still
                // saved.
                QLog.e(TAG, "Error converting notifs", e);
            }
        }

        try {
            // Write to disk.
            FileOutputStream outputStream = Quora.context.openFileOutput(notificationSaveFileName,
                    Context.MODE_PRIVATE);
            try {
                outputStream.write(saveObject.toString().getBytes());
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            // A write failure is only logged; the in-memory state stays as it is.
            QLog.e(TAG, "Error writing notifs to disk", e);
        }
    }

    /**
     * Merges the file into the map with put, so a file entry replaces any in-memory entry with the
     * same push id.
     */
    private static void readNotifsFromDisk() {
        try {
            FileInputStream fis = Quora.context.openFileInput(notificationSaveFileName);
            JSONObject notifJSON;
            try {
                notifJSON = new JSONObject(QUtil.convertStreamToString(fis));
            } finally {
                fis.close();
            }

            @SuppressWarnings("unchecked")
            Iterator<String> keys = notifJSON.keys();
            while (keys.hasNext()) {
                String pushId = keys.next();
                NotifList notifList = new NotifList();
                JSONObject notifs = notifJSON.getJSONObject(pushId);
                JSONArray alertArray = notifs.optJSONArray("alert");
                JSONArray typeArray = notifs.optJSONArray("type");
                JSONArray pnidArray = notifs.optJSONArray("pnid");

                // When an entry lacks one of the arrays, optJSONArray returns null and the
                // exception is caught below; entries read before it stay, and later ones are not
                // loaded.
                for (int i = 0; i < alertArray.length(); i++) {
                    notifList.alertList.add(alertArray.getString(i));
                }

                for (int i = 0; i < typeArray.length(); i++) {
                    notifList.typeList.add(typeArray.getString(i));
                }

                for (int i = 0; i < pnidArray.length(); i++) {
                    notifList.pnidList.add(pnidArray.getString(i));
                }

                // The entry is added only after all three lists are read, so a half-read entry
                // never reaches the map.
                notifications.notificationMap.put(Integer.parseInt(pushId), notifList);
            }
        } catch (Exception e) {
            // A missing file, as on first run, also ends here, is only logged, and leaves the map
            // unchanged.
            QLog.e(TAG, "Error reading notifs from disk", e);
        }
    }

    public static void updateNotificationState(int pushId, String alert, String type, String pnid) {
        // Any empty map triggers a read, so the file is read again on each call while nothing is
        // stored.
        if (Notifications.notifications.notificationMap.size() == 0) {
            readNotifsFromDisk();
        }

        NotifList notifs = Notifications.notifications.getNotifList(pushId);
        notifs.alertList.add(alert);
        notifs.typeList.add(type);
        notifs.pnidList.add(pnid);
        Notifications.notifications.notificationMap.put(pushId, notifs);
        // The whole file is rewritten on every update.
        saveNotifsToDisk();
    }

    public static void resetNotification() {
        Notifications.notifications.notificationMap.clear();
        // Saving the cleared map writes an empty object, so the reset survives the next lazy load.
        Notifications.saveNotifsToDisk();
    }

    public static NotificationState readNotifications() {
        if (Notifications.notifications.notificationMap.size() == 0) {
            readNotifsFromDisk();
        }
        // Returns the shared live object, not a copy, so changes made by the caller reach the next
        // save.
        return Notifications.notifications;
    }

    public static void markPushNotification(String pnid, final NotifState state) {
        ArrayList<String> pnids = new ArrayList<String>();
        pnids.add(pnid);
        markPushNotifications(pnids, state);
    }

    public static void markPushNotifications(ArrayList<String> pnids, final NotifState state) {
        // A null or empty list sends no request.
        if (pnids == null || pnids.isEmpty()) {
            return;
        }

        JSONArray pnidsArray = new JSONArray(pnids);
        QJSONObject dataMap = new QJSONObject();
        try {
            dataMap.put("action", "mark_push_notifications");
            dataMap.put("pnids", pnidsArray);
            dataMap.put("state", state.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result is only logged; a failure is not retried.
        QNetworkCalls.callApi(dataMap, new QNetworkCalls.QApiCallback() {
            @Override
            public void onFinish(JSONObject data) {
                QLog.i(TAG, "marked push notifs as " + state.toString());
            }

            @Override
            public void onFailure() {
                QLog.i(TAG, "Failed to mark push notifs as " + state.toString());
            }
        });

    }

    /**
     * Sends device token to the server.
     * @param regid  device token
     */
    public static void sendRegistrationIdToBackend(final String regid) {
        // Same single-action API call as markPushNotifications; the result is only logged.
        QJSONObject dataMap = new QJSONObject();
        try {
            dataMap.put("action", "sync_device_token");
            dataMap.put("device_token", regid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        QNetworkCalls.callApi(dataMap, new QNetworkCalls.QApiCallback() {
            @Override
            public void onFinish(JSONObject data) {
                QLog.i(TAG, "Successfully synced device token");
            }

            @Override
            public void onFailure() {
                QLog.i(TAG, "Failed to sync device token");
            }
        });
    }
}
