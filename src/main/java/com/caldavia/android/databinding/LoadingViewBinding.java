/*
 * Binds the loading_view layout, whose root is a QLoadingView. bind looks up a nested faux shimmer
 * layout, a LoadingDotsView and a reset button by id, in that order, and wraps the shimmer in a
 * FauxShimmerLayoutBinding. The returned holder exposes the root both as getRoot() and as
 * loadingView. inflate builds the tree and delegates to bind, and any missing child yields a
 * NullPointerException naming its id.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;
import com.caldavia.android.view.loading.LoadingDotsView;
import com.caldavia.android.view.loading.QLoadingView;

public final class LoadingViewBinding implements ViewBinding {
  @NonNull
  private final QLoadingView rootView;

  @NonNull
  public final FauxShimmerLayoutBinding fauxLoadingView;

  @NonNull
  public final LoadingDotsView loadingDots;

  @NonNull
  public final Button loadingResetInstanceButton;

  @NonNull
  public final QLoadingView loadingView;

  private LoadingViewBinding(@NonNull QLoadingView rootView,
      @NonNull FauxShimmerLayoutBinding fauxLoadingView, @NonNull LoadingDotsView loadingDots,
      @NonNull Button loadingResetInstanceButton, @NonNull QLoadingView loadingView) {
    this.rootView = rootView;
    this.fauxLoadingView = fauxLoadingView;
    this.loadingDots = loadingDots;
    this.loadingResetInstanceButton = loadingResetInstanceButton;
    this.loadingView = loadingView;
  }

  @Override
  @NonNull
  public QLoadingView getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent, if given, only shapes the root's layout params here. Attachment happens in the next
    // step and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.loading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fauxLoadingView;
      View fauxLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (fauxLoadingView == null) {
        break missingId;
      }
      // The shimmer child is bound right away, so any failure within its own layout is raised by
      // FauxShimmerLayoutBinding.bind before the dots and button are checked.
      FauxShimmerLayoutBinding binding_fauxLoadingView = FauxShimmerLayoutBinding.bind(fauxLoadingView);

      id = R.id.loadingDots;
      LoadingDotsView loadingDots = ViewBindings.findChildViewById(rootView, id);
      if (loadingDots == null) {
        break missingId;
      }

      id = R.id.loading_reset_instance_button;
      Button loadingResetInstanceButton = ViewBindings.findChildViewById(rootView, id);
      if (loadingResetInstanceButton == null) {
        break missingId;
      }

      // The loadingView field is the root itself, not a looked-up child. The cast throws
      // ClassCastException if the layout root is not a QLoadingView, but only after all three
      // children were found.
      QLoadingView loadingView = (QLoadingView) rootView;

      return new LoadingViewBinding((QLoadingView) rootView, binding_fauxLoadingView, loadingDots,
          loadingResetInstanceButton, loadingView);
    }
    // id still holds the lookup that broke out of the block. For example, it is
    // loading_reset_instance_button when only the button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
