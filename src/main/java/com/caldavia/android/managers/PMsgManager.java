/*
 * Keeps one app-wide queue of PMsg messages built from JSON and shows them one at a time. A
 * message not marked "queued" dismisses the current one and jumps to the front, while a queued one
 * waits at the back. PMSG_LOCK guards the deque, the current message and the showing flag.
 * pmsgHidden frees the slot and pulls the next message. updatePmsgQueue drops pending messages but
 * carries a persistent current one forward.
 */
package com.caldavia.android.managers;

import android.view.View;

import com.caldavia.android.fragments.QBaseFragment;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.model.PMsg;

import java.util.Deque;
import java.util.LinkedList;

import org.json.JSONObject;

public class PMsgManager {
    static final String TAG = PMsgManager.class.getSimpleName();
    private static PMsgManager pMsgManager = null;

    private static Deque<PMsg> pMsgsQueue;
    private PMsg currentPMsg;
    private boolean isPMsgShowing = false;
    private static final String PMSG_LOCK = "PMSG_LOCK";


    private PMsgManager() {
        pMsgsQueue = new LinkedList<PMsg>();
    }

    /**
     * Lazily creates the single instance; it is synchronized because the constructor resets the
     * shared static deque, and two constructions would replace it.
     */
    public static synchronized PMsgManager getPMsgManager() {
        if (pMsgManager == null) {
            pMsgManager = new PMsgManager();
        }
        return pMsgManager;
    }

    public void showPMsgFromJSONData(JSONObject data, QWebViewController controller) {
        boolean isQueued = data.optBoolean("queued", false);
        PMsg pMsg = new PMsg(data, controller);

        if (!isQueued) {
            // a message that isn't queued replaces the one currently showing
            dismissCurrentPMsg();
        }
        enqueuePMsg(pMsg, isQueued);
        showNextPMsg();
    }

    private void enqueuePMsg(PMsg pMsg, boolean isQueued) {
        synchronized (PMSG_LOCK) {
            if (!isQueued) {
                pMsgsQueue.addFirst(pMsg);
            } else {
                pMsgsQueue.addLast(pMsg);
            }
        }
    }

    private void clearPMsgQueue() {
        synchronized (PMSG_LOCK) {
            pMsgsQueue.clear();
        }
    }

    /**
     * Polls only when nothing is showing. show() runs after the lock is released, so it is never
     * called while PMSG_LOCK is held.
     */
    private void showNextPMsg() {
        synchronized (PMSG_LOCK) {
            if (!isPMsgShowing) {
                currentPMsg = pMsgsQueue.poll();
                if (currentPMsg == null) {
                    return;
                }
                isPMsgShowing = true;
            } else {
                return;
            }
        }
        currentPMsg.show();
    }

    private void dismissCurrentPMsg() {
        if (currentPMsg != null) {
            currentPMsg.dismiss();
        }
    }

    public void updatePmsgQueue(View base, QBaseFragment fragmentToDismiss) {
        clearPMsgQueue();
        if (currentPMsg != null && currentPMsg.isPersistent()) {
            // The copy goes to the front, so it is the first message shown once pmsgHidden frees
            // the slot.
            enqueuePMsg(new PMsg(currentPMsg, base, fragmentToDismiss != null ? fragmentToDismiss.getWebViewController() : null), false);
        }
        // put the current showing PMsg back to the queue and dismiss it
        dismissCurrentPMsg();
    }

    /**
     * Must be called when the shown message goes away; until then showNextPMsg returns without
     * showing anything.
     */
    public void pmsgHidden() {
        synchronized (PMSG_LOCK) {
            currentPMsg = null;
            isPMsgShowing = false;
        }
        showNextPMsg();
    }
}
