/*
 * Broadcast receiver that, whenever notified, posts a CONNECTION_AVAILABLE_EVENT app event if a
 * current network connection exists; losing a connection posts nothing.
 */
package com.caldavia.android.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldavia.android.model.QEvents;
import com.caldavia.android.util.QUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //check if there is internet.
        if (QUtil.getCurrentNetworkConnection() != null) {
            QEvents.broadcastEvent(QEvents.Event.CONNECTION_AVAILABLE_EVENT, null);
        }
    }
}
