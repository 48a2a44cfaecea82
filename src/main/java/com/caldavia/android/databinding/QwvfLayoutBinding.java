/*
 * Binds qwvf_layout: a RelativeLayout root holding the web view, the swipe-refresh layout, the
 * search bar, the toolbar stubs, the paging indicator and two included layouts. inflate builds the
 * tree detached, adds it to a parent if asked, and hands the root to bind. bind resolves every
 * child by id in a fixed order and wraps the loading and toast includes in their own bindings. The
 * first absent id stops the lookup and is named in the exception; otherwise each field is set once
 * in the constructor and is final.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;
import com.caldavia.android.fragments.qwvf.QWebView;
import com.caldavia.android.view.QEditText;
import com.caldavia.android.view.QSwipeRefreshLayout;
import com.caldavia.android.view.loading.LoadingDotsView;

public final class QwvfLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView consoleOutput;

  /**
   * Holds the ViewStub itself. After the stub is inflated it is removed from the hierarchy, so
   * this field still points at the stub, not at the view that replaced it.
   */
  @NonNull
  public final ViewStub errorViewStub;

  /**
   * A nested binding built from the included loading_view subtree, not a plain View.
   */
  @NonNull
  public final LoadingViewBinding loadingView;

  @NonNull
  public final Button newStoriesButton;

  @NonNull
  public final LoadingDotsView pagingIndicator;

  @NonNull
  public final ViewStub qNavbarWvf;

  @NonNull
  public final RelativeLayout qwvf;

  @NonNull
  public final QEditText searchBar;

  @NonNull
  public final FrameLayout searchBarWrapper;

  @NonNull
  public final ViewStub stubLightweightToolbar;

  @NonNull
  public final QSwipeRefreshLayout swiperefresh;

  /**
   * A nested ToastContainerBinding. Its own bind checks the include's children, so a failure there
   * can name an id from toast_container rather than from this layout.
   */
  @NonNull
  public final ToastContainerBinding toastContainer;

  @NonNull
  public final LinearLayout toolbarContainer;

  @NonNull
  public final QWebView webview;

  private QwvfLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView consoleOutput,
      @NonNull ViewStub errorViewStub, @NonNull LoadingViewBinding loadingView,
      @NonNull Button newStoriesButton, @NonNull LoadingDotsView pagingIndicator,
      @NonNull ViewStub qNavbarWvf, @NonNull RelativeLayout qwvf, @NonNull QEditText searchBar,
      @NonNull FrameLayout searchBarWrapper, @NonNull ViewStub stubLightweightToolbar,
      @NonNull QSwipeRefreshLayout swiperefresh, @NonNull ToastContainerBinding toastContainer,
      @NonNull LinearLayout toolbarContainer, @NonNull QWebView webview) {
    this.rootView = rootView;
    this.consoleOutput = consoleOutput;
    this.errorViewStub = errorViewStub;
    this.loadingView = loadingView;
    this.newStoriesButton = newStoriesButton;
    this.pagingIndicator = pagingIndicator;
    this.qNavbarWvf = qNavbarWvf;
    this.qwvf = qwvf;
    this.searchBar = searchBar;
    this.searchBarWrapper = searchBarWrapper;
    this.stubLightweightToolbar = stubLightweightToolbar;
    this.swiperefresh = swiperefresh;
    this.toastContainer = toastContainer;
    this.toolbarContainer = toolbarContainer;
    this.webview = webview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QwvfLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QwvfLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.qwvf_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QwvfLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is assigned before each lookup. On a break it names the first required view not found,
    // and every later lookup is skipped.
    missingId: {
      id = R.id.console_output;
      TextView consoleOutput = ViewBindings.findChildViewById(rootView, id);
      if (consoleOutput == null) {
        break missingId;
      }

      id = R.id.error_view_stub;
      ViewStub errorViewStub = ViewBindings.findChildViewById(rootView, id);
      if (errorViewStub == null) {
        break missingId;
      }

      id = R.id.loading_view;
      // Found as a plain View because only its subtree matters; LoadingViewBinding.bind then wraps
      // it.
      View loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }
      LoadingViewBinding binding_loadingView = LoadingViewBinding.bind(loadingView);

      id = R.id.new_stories_button;
      Button newStoriesButton = ViewBindings.findChildViewById(rootView, id);
      if (newStoriesButton == null) {
        break missingId;
      }

      id = R.id.paging_indicator;
      LoadingDotsView pagingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pagingIndicator == null) {
        break missingId;
      }

      id = R.id.q_navbar_wvf;
      ViewStub qNavbarWvf = ViewBindings.findChildViewById(rootView, id);
      if (qNavbarWvf == null) {
        break missingId;
      }

      // qwvf is looked up like any other child rather than taken from a cast of the root.
      id = R.id.qwvf;
      RelativeLayout qwvf = ViewBindings.findChildViewById(rootView, id);
      if (qwvf == null) {
        break missingId;
      }

      id = R.id.search_bar;
      QEditText searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.search_bar_wrapper;
      FrameLayout searchBarWrapper = ViewBindings.findChildViewById(rootView, id);
      if (searchBarWrapper == null) {
        break missingId;
      }

      id = R.id.stub_lightweight_toolbar;
      ViewStub stubLightweightToolbar = ViewBindings.findChildViewById(rootView, id);
      if (stubLightweightToolbar == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      QSwipeRefreshLayout swiperefresh = ViewBindings.findChildViewById(rootView, id);
      if (swiperefresh == null) {
        break missingId;
      }

      id = R.id.toast_container;
      // The toast include is bound before the remaining lookups. A missing view inside it
      // therefore throws from ToastContainerBinding.bind before toolbar_container or webview are
      // checked.
      View toastContainer = ViewBindings.findChildViewById(rootView, id);
      if (toastContainer == null) {
        break missingId;
      }
      ToastContainerBinding binding_toastContainer = ToastContainerBinding.bind(toastContainer);

      id = R.id.toolbar_container;
      LinearLayout toolbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarContainer == null) {
        break missingId;
      }

      id = R.id.webview;
      QWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after all fourteen lookups succeed, so a root of
      // the wrong type is detected last.
      return new QwvfLayoutBinding((RelativeLayout) rootView, consoleOutput, errorViewStub,
          binding_loadingView, newStoriesButton, pagingIndicator, qNavbarWvf, qwvf, searchBar,
          searchBarWrapper, stubLightweightToolbar, swiperefresh, binding_toastContainer,
          toolbarContainer, webview);
    }
    // Reached only through a break. The message carries the resource name of the id assigned just
    // before the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
