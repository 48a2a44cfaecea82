/*
 * Handles the showAskToolbar bridge message. A LookupActivity shows the toolbar at once. For any
 * other activity, a ShowAskToolbarMessageSync is added to the PagesQueue for the controller, and
 * PagesQueue later runs its handle(). That task acts only when the controller is not destroyed and
 * sits in an action view container. It then shows the toolbar on the pagelet, stores the params on
 * the controller, and releases the queue so the next task can run.
 */
package com.caldavia.android.messages.callbacks;

import com.caldavia.android.components.activities.LookupActivity;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.controls.QTab;
import com.caldavia.android.fragments.QbfStates;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.pages.api.ContainerType;
import com.caldavia.android.pages.impl.containers.actionview.ActionviewContainer;
import com.caldavia.android.pages.impl.pagelets.ActionviewPagelet;
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback;
import com.caldavia.android.pages.impl.sync.PagesQueue;
import com.caldavia.android.util.QUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link IMessageHandlerCallback} implementation for the showAskToolbar Bridge call. When invoked,
 * this message handler shows the ask toolbar with the specified parameters, either directly in a
 * LookupActivity or, for an action view container, through the pages queue.
 *
 */
public class ShowAskToolbarMessage implements IMessageHandlerCallback {
    @Override
    public void handle(JSONObject params, QWebViewController webViewController) throws JSONException {
        QBaseActivity qba = webViewController.getQBaseActivity();
        if (qba instanceof LookupActivity) {
            ((LookupActivity)qba).showAskToolbar(params);
        } else {
            PagesQueue.csmPqAdd(webViewController, new ShowAskToolbarMessageSync(qba, params, webViewController));
        }
    }

    public class ShowAskToolbarMessageSync implements IPagesHandlerCallback {
        private final String TAG = QUtil.makeTagName(ShowAskToolbarMessageSync.class);
        private final QBaseActivity mQba;
        private final JSONObject mJsonObject;
        private final QWebViewController mWebViewController;
        private final QTab mCsmType;

        ShowAskToolbarMessageSync(QBaseActivity qba, JSONObject jsonObject, QWebViewController webViewController) {
            mQba = qba;
            mJsonObject = jsonObject;
            mWebViewController = webViewController;
            // The csm type is read once, when the task is built, and is later used to release the
            // matching queue.
            mCsmType = mWebViewController.getCsmType();
        }

        @Override
        public String getClassName() {
            return TAG;
        }

        @Override
        public void handle() {
            if (!QbfStates.isDestroyed(mWebViewController)) {
                if (mWebViewController.getContainerType() == ContainerType.CT_ACTIONVIEW) {
                    // These casts rely on a CT_ACTIONVIEW controller holding an
                    // ActionviewContainer and an ActionviewPagelet.
                    ActionviewContainer container = (ActionviewContainer)mWebViewController.getContainer();
                    container.showAskToolbar((ActionviewPagelet)mWebViewController.getPagelet(), mJsonObject);
                    mWebViewController.setAskToolbarData(mJsonObject);
                }
            }
            // The release runs on every path, even when the controller is destroyed or the
            // container type differs, so a skipped task never stalls the queue behind it.
            PagesQueue.pqReleaseAndRun(mQba, mCsmType);
        }
    }
}
