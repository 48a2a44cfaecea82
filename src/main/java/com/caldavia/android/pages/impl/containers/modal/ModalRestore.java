package com.caldavia.android.pages.impl.containers.modal;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.util.QUtil;

/**
 * Restores (reopens) a modal saved in an Activity's instance state once the Activity is ready again
 */
public class ModalRestore {
  private static final String TAG = QUtil.makeTagName(ModalContainer.class);
  
  /**
   * These must match the keys ModalContainer writes in saveInstanceState.
   */
  static final String MODAL_URL_KEY = "modal_url";
  static final String MODAL_REFERER_KEY = "modal_referer";
  
  /**
   * Static so the saved modal survives the Activity being recreated.
   */
  private static String mUrl = null;
  private static String mReferer = null;
  /**
   * Set after the first restore, and nothing in this class clears it.
   */
  private static boolean mDone = false;
  
  public static void retainInstanceState(Bundle savedInstanceState) {
    // Without a saved URL, previously held values are kept.
    if (savedInstanceState != null && savedInstanceState.containsKey(MODAL_URL_KEY)) {
      mUrl = savedInstanceState.getString(MODAL_URL_KEY);
      mReferer = savedInstanceState.getString(MODAL_REFERER_KEY);
      return;
    }
  }

  public static void restoreModal(QBaseActivity qba) {
    if (mDone) {
      return;
    }
    
    if (mUrl == null) {
      return;
    }

    // Returns before mDone is set, so a later call can retry once the root view has a size.
    if (isNotReady(qba)) {
      return;
    }
    
    qba.getPagesManager().createModalPage(mUrl, null, mReferer);

    mDone = true;
  }
  
  /**
   * @param activity the host activity
   * @return if the app is not ready to restore a page
   * The restoration is done when the root view's dimensions become non-zero
   */
  private static boolean isNotReady(Activity activity) {
    ViewGroup root = (ViewGroup)activity.findViewById(R.id.main_content);
    int width = root.getWidth();
    int height = root.getHeight();
    return width == 0 || height == 0;
  }
}
