/*
 * Plays the animations that open and close modal pages. Adding and deleting both go through
 * runAnimations, which reads the top modal container and the bottom container from the
 * AnimationPackage and picks a case by boundary type. A page pushed within the same modal slides
 * against the one beneath it. A modal over another container fades and zooms against that
 * container. A modal over the root fragment uses the activity's pages and root hooks. The mRunJs
 * flag, set through setRunJs, is passed to the JavaScript warming step that runs only on add.
 */
package com.caldavia.android.pages.impl.animation.animations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.pages.impl.animation.simulations.ModalManagerSimulations;
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage;
import com.caldavia.android.pages.impl.animation.utils.IContainerAnimations;
import com.caldavia.android.pages.impl.animation.utils.Operations;
import com.caldavia.android.pages.impl.animation.utils.PageAnimationUtils;
import com.caldavia.android.pages.impl.containers.BaseContainer;
import com.caldavia.android.pages.impl.containers.modal.ModalContainer;
import com.caldavia.android.pages.impl.pagelets.BasePagelet;
import com.caldavia.android.pages.impl.utils.QbfViewWrapper;
import com.caldavia.android.pages.impl.warming.WarmingUtils;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

public class ModalAnimations implements IContainerAnimations {
    private static final String TAG = QUtil.makeTagName(ModalAnimations.class);
    private final QBaseActivity mQba;
    /**
     * Starts false; setRunJs changes it, and runAnimations reads it only when a page is added.
     */
    private boolean mRunJs = false;

    public ModalAnimations(QBaseActivity qba) {
        mQba = qba;
    }

    @Override
    public void animatePageAdded(AnimationPackage animationPackage) {
        runAnimations(Operations.ADD, animationPackage);
    }

    @Override
    public void animatePageDeleted(AnimationPackage animationPackage) {
        runAnimations(Operations.DEL, animationPackage);
    }

    @Override
    public void setRunJs(boolean runJs) {
        mRunJs = runJs;
    }

    private void runAnimations(Operations ops, AnimationPackage animationPackage) {
        // The cast means the package's top container must be a ModalContainer, or a
        // ClassCastException is thrown before anything animates.
        ModalContainer top = (ModalContainer)animationPackage.getTopContainer();
        BaseContainer bottom = animationPackage.getBottomContainer();
        FrameLayout modal = top.getModalContent();

        if (ops == Operations.ADD) {
            // Warming runs before any animation starts, and only when adding a page.
            WarmingUtils.runJavaScript(mRunJs, top);
        }

        switch (animationPackage.getBoundaryType()) {
            case INTRACONTAINER: {
                BasePagelet bottomBp;
                QbfViewWrapper topWebview = top.peekTopPagelet().getQbfViewWrapper(), bottomWebview;

                // With no pagelet beneath the top one there is nothing to slide against, so the
                // failure is logged and releaseAndRun is called on the container's page queue
                // before returning without animating.
                if ((bottomBp = top.peekUnderlyingPagelet()) == null) {
                    QLog.fatal(TAG, "BP IS NULL");
                    top.getContainerStackManager().mPagesQueue.releaseAndRun();
                    return;
                }
                
                bottomWebview = bottomBp.getQbfViewWrapper();

                switch (ops) {
                    case ADD:
                        // Both pagelets belong to the same modal, so their view wrappers are
                        // animated against each other.
                        ModalManagerSimulations.startShowAnimationIntracontainer(mQba, animationPackage, topWebview, bottomWebview);
                        break;
                    case DEL:
                        ModalManagerSimulations.startCloseAnimationIntracontainer(mQba, animationPackage, topWebview, bottomWebview);
                        break;

                    default:
                        break;
                }

                break;
            }
            case INTERCONTAINER: {
                View startView;

                switch (ops) {
                    case ADD:
                        // The modal container is itself the background that fades in, and the
                        // bottom container is the view animated behind it, with no start delay.
                        ModalManagerSimulations.startShowAnimation(mQba, animationPackage, top,
                                false, top, modal, bottom);
                        break;
                    case DEL:
                        // The bottom container's currently visible web view is the view animated
                        // behind the closing modal, while the top container fades out.
                        startView = bottom.getActiveQwvf().getVisibleWebviewView();
                        ModalManagerSimulations.startCloseAnimation(mQba, animationPackage,
                                top, modal, startView);
                        break;
                    default:
                        break;
                }

                break;
            }
            case ROOTFRAGMENT: {
                // Over the root fragment, the pages hook is the background and the root hook is
                // the view animated behind the modal.
                ViewGroup pagesHook = (ViewGroup) PageAnimationUtils.getPagesHook(mQba),
                          rootHook = (ViewGroup) PageAnimationUtils.getRootHook(mQba);

                switch(ops) {
                    case ADD:
                        // Only this case passes withDelay as true, giving the background and modal
                        // a 175 ms start delay and the root hook 100 ms.
                        ModalManagerSimulations.startShowAnimation(mQba, animationPackage,
                                top, true, pagesHook, modal, rootHook);
                        break;
                    case DEL:
                        ModalManagerSimulations.startCloseAnimation(mQba, animationPackage,
                                pagesHook, modal, rootHook);
                        break;
                    default:
                        break;
                }

                break;
            }
            default: {
                break;
            }
        }
    }
}
