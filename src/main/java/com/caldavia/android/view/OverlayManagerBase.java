/*
 * Holds the state of one overlay at a time. An OverlayInfo from the OverlayWarmer supplies the
 * fragment and container views: setupViews copies them into fields and resetOverlay hands them
 * back. Subclasses start timed animations and HandlerTimers, tracked weakly in activeTimers so
 * clearAllAnimations can cancel them. Teardown goes through hideImmediately or
 * sendContainerToBack, and both end in resetOverlay. After that, currentInfo is null until the
 * next fragment is assigned.
 */
package com.caldavia.android.view;

import android.view.View;
import android.view.animation.Animation;

import com.caldavia.android.QBaseActivity;
import com.caldavia.android.R;
import com.caldavia.android.util.HandlerTimer;
import com.caldavia.android.util.LazyStringBuilder;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public abstract class OverlayManagerBase {

    protected QBaseActivity activity;
    protected OverlayWarmer overlays;
    protected QRelativeLayout mainLayout;
    protected View imageViewer;
    protected View container;
    protected View containerInner;

    protected QWebViewFragment overlayFragment;
    protected OverlayWarmer.OverlayInfo currentInfo;
    /**
     * Weak references to pending timers, emptied on every clearAllAnimations.
     */
    List<WeakReference<HandlerTimer>> activeTimers;
    private final int JS_RUN_DELAY = 200;

    public OverlayManagerBase(QBaseActivity activity, OverlayWarmer overlays) {
        this.activity = activity;
        this.overlays = overlays;
        this.mainLayout = (QRelativeLayout) activity.findViewById(R.id.base_coordinator_layout);
        this.imageViewer = activity.findViewById(R.id.image_viewer);
        this.activeTimers = new LinkedList<>();
    }

    protected abstract View[] viewsWithAnimations();

    /**
     * Stops all tracked timers, then removes each animation's listener before clearing it, so end
     * callbacks do not fire as a result of the cancellation.
     */
    protected void clearAllAnimations() {
        for (WeakReference<HandlerTimer> wTimer : activeTimers) {
            HandlerTimer timer = wTimer.get();
            if (timer != null) {
                timer.stop();
            }
        }

        activeTimers.clear();

        for (View v : viewsWithAnimations()) {
            Animation anim = v.getAnimation();
            if (anim != null) {
                anim.setAnimationListener(null);
                v.clearAnimation();
            }
        }
    }

    /**
     * Requires currentInfo to be set. The copied fields still point to the last overlay after
     * resetOverlay.
     */
    protected void setupViews() {
        this.overlayFragment = currentInfo.fragment;
        this.container = currentInfo.container;
        this.containerInner = currentInfo.containerInner;
    }

    protected void resetOverlay() {
        overlays.resetFragment(currentInfo);
        currentInfo = null;
    }

    public void hideImmediately() {
        clearAllAnimations();
        overlayFragment.onPageHide();
        mainLayout.moveChildToBack(container);
        container.setVisibility(View.INVISIBLE);
        resetOverlay();
    }

    protected void loadUrlIntoFragment(String url) {
        // Loads only into a fragment still in the WARMED state; otherwise the call does nothing.
        if (overlayFragment.getLoadingState() == QWebViewFragment.LoadingState.WARMED) {
            overlayFragment.resetWebviewJS();
            overlayFragment.showLoadingView();
            overlayFragment.setUrlAndLoadWhenReady(url, null, false);
        }
    }

    /**
     * After 200 ms, re-runs the body's scripts. External scripts are re-added to the head by src,
     * inline ones are evaluated, and then a load event is dispatched. The ready listener is set
     * before invoking, so onFullJSLoad follows.
     */
    protected void executeJSOnDelay() {
        HandlerTimer jsTimer = new HandlerTimer(new Runnable() {
            @Override
            public void run() {
                LazyStringBuilder newBuilder = new LazyStringBuilder();

                newBuilder.append("var scripts = Array.prototype.slice.call(document.body.getElementsByTagName(\"script\"));\n" +
                        "    for (var i = 0; i < scripts.length; i++) {\n" +
                        "        if (scripts[i].src != \"\") {\n" +
                        "            var tag = document.createElement(\"script\");\n" +
                        "            tag.src = scripts[i].src;\n" +
                        "            document.getElementsByTagName(\"head\")[0].appendChild(tag);\n" +
                        "        }\n" +
                        "        else {\n" +
                        "            eval(scripts[i].innerHTML);\n" +
                        "        }\n" +
                        "    }\n " +
                        "dispatchEvent(new Event('load'));");

                overlayFragment.setOnReadyListener(new QWebViewFragment.OnReadyListener() {
                    @Override
                    public void onReady() {
                        onFullJSLoad();
                    }
                });
                overlayFragment.invokeJavaScriptNoBuffer(newBuilder);
            }

        }, JS_RUN_DELAY, false);
        jsTimer.start();
        activeTimers.add(new WeakReference<HandlerTimer>(jsTimer));
    }

    protected void onFullJSLoad() {
        overlayFragment.onPageShow();
    }

    /**
     * Moves the container behind its siblings in the root wrapper and makes it transparent before
     * handing the fragment back.
     */
    protected void sendContainerToBack() {
        QFrameLayout parent = (QFrameLayout) activity.findViewById(R.id.root_wrapper);
        parent.moveChildToBack(container);
        overlayFragment.onPageHide();
        container.setAlpha(0.00f);
        resetOverlay();
    }

    /**
     * Valid only while an overlay is assigned, because currentInfo is null after a reset.
     */
    public QWebViewFragment getWebviewFragment() {
        return currentInfo.fragment;
    }
}
