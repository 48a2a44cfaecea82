/*
 * Builds the modal overlay by inflating the modal layout and exposing its content frame, toast
 * area and footer, and wires the footer's close button to ask the pages manager to destroy the
 * modal overlay containers. Footer buttons for each page are delegated to ModalContainerState
 * whenever a pagelet's state is reapplied. On save, the top pagelet's URL and referer go into the
 * Bundle under the same key strings that ModalRestore reads back.
 */
package com.caldavia.android.pages.impl.containers.modal;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.experiments.QSettingsManager;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.pages.api.ContainerType;
import com.caldavia.android.pages.api.IModalContainer;
import com.caldavia.android.pages.impl.ContainerStackManager;
import com.caldavia.android.pages.impl.animation.animations.ModalAnimations;
import com.caldavia.android.pages.impl.animation.utils.IContainerAnimations;
import com.caldavia.android.pages.impl.containers.OverlayContainer;
import com.caldavia.android.pages.impl.pagelets.BasePagelet;
import com.caldavia.android.pages.impl.pagelets.ModalPagelet;
import com.caldavia.android.pages.impl.warming.WebViewWarmer;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

public class ModalContainer extends OverlayContainer implements IModalContainer {
  
  /**
   * These key strings must match ModalRestore's own constants, or a saved modal would not be found
   * when it is restored.
   */
  public static final String MODAL_URL_KEY = "modal_url";
  public static final String MODAL_REFERER_KEY = "modal_referer";
  
  private static final String TAG = QUtil.makeTagName(ModalContainer.class);

  private FrameLayout mModalContent;
  private ViewGroup mToastViewGroup;
  private ViewGroup mModalFooter;

  public ModalContainer(final QBaseActivity qba, final ContainerStackManager stack, WebViewWarmer webViewWarmer) {
    super(qba, stack, webViewWarmer);
    mContainerType = ContainerType.CT_MODAL;
    // The layout is inflated with no parent and attached later through addView, after the child
    // views have been looked up.
    mContainerLayout = (ViewGroup) inflate(qba, R.layout.pages_modal, null);
    mModalContent = (FrameLayout) mContainerLayout.findViewById(R.id.modal_content);
    mToastViewGroup = (ViewGroup) mContainerLayout.findViewById(R.id.modal_toast);
    mModalFooter = (ViewGroup) mContainerLayout.findViewById(R.id.modal_footer);

    // Pagelet content is hosted inside the modal content frame rather than the whole layout, so
    // the footer and toast area stay separate from it.
    mContentHook = mModalContent;

    this.addView(mContainerLayout);
    configureCloseButton(qba, mModalFooter);
  }
  
  @Override
  public void runCreateTasks(BasePagelet curPagelet) {
    // The settings flag is checked first, and a pagelet without a fragment is skipped so that
    // getWebViewController is never called on null.
    if(QSettingsManager.disableModalPullToRefresh() && curPagelet.getQbf() != null) {
      // disable pull-to-refresh on modal overlay
      QWebViewController qwvc = curPagelet.getQbf().getWebViewController();
      if(qwvc != null) {
        qwvc.disablePullToRefresh();
      }
    }
  }
  
  @Override
  public void saveInstanceState(Bundle outState) {
    // With no pagelets nothing is written, so the Bundle gets no URL key and ModalRestore will not
    // reopen a modal.
    if (getPageletCount() == 0) {
      //should not happen
      QLog.cl(TAG, "No pagelets in an active container");
      return;
    }

    // The cast assumes the top pagelet in a modal container is always a ModalPagelet.
    ModalPagelet pagelet = (ModalPagelet) peekTopPagelet();
    outState.putString(MODAL_URL_KEY, pagelet.getUrl());
    outState.putString(MODAL_REFERER_KEY, pagelet.getReferer());
  }

  @Override
  public ViewGroup getToastContainer() {
    return mToastViewGroup;
  }

  @Override
  public void reapplyContainerStateFromPagelet(BasePagelet pagelet) {
    reapplyContainerStateFromPagelet(pagelet, false);
  }

  @Override
  public void reapplyContainerStateFromPagelet(BasePagelet pagelet, boolean force) {
    // The force flag is ignored; the footer is rebuilt from the pagelet's options on every call,
    // so both overloads behave the same.
    ModalContainerState.applyOptions(mQba, (ModalPagelet)pagelet, mModalFooter);
  }

  @Override
  public IContainerAnimations getContainerAnimations() {
    // A new animations object is built on each call, so no animation state carries over between
    // calls.
    return new ModalAnimations(mQba);
  }
  
  public FrameLayout getModalContent() {
    return mModalContent;
  }
  
  private void configureCloseButton(final QBaseActivity qba, ViewGroup modalFooter) {
    ImageButton closeButton = (ImageButton) modalFooter.findViewById(R.id.modal_footer_close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Destruction goes through the activity's pages manager rather than this container, so it
        // is applied by container type.
        qba.getPagesManager().destroyOverlayContainers(ContainerType.CT_MODAL);
      }
    });
    closeButton.setColorFilter(QUtil.getColor(qba.getResources(), R.color.modal_footer_text));
  }
}
