/*
 * Binds the faux_shimmer_layout layout, whose root is a FauxLoadingView containing one required
 * ShimmerView. bind casts the root first and then looks up the shimmer view by id, so a wrongly
 * typed root fails before any lookup. The root is stored twice: as the private root and as
 * fauxLoadingView.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;
import com.caldavia.android.view.loading.FauxLoadingView;
import com.caldavia.android.view.loading.ShimmerView;

public final class FauxShimmerLayoutBinding implements ViewBinding {
  @NonNull
  private final FauxLoadingView rootView;

  @NonNull
  public final FauxLoadingView fauxLoadingView;

  @NonNull
  public final ShimmerView shimmerView;

  private FauxShimmerLayoutBinding(@NonNull FauxLoadingView rootView,
      @NonNull FauxLoadingView fauxLoadingView, @NonNull ShimmerView shimmerView) {
    this.rootView = rootView;
    this.fauxLoadingView = fauxLoadingView;
    this.shimmerView = shimmerView;
  }

  @Override
  @NonNull
  public FauxLoadingView getRoot() {
    return rootView;
  }

  @NonNull
  public static FauxShimmerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FauxShimmerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent shapes the root's layout params; the root is added to it only when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.faux_shimmer_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs just one check, so it throws inline instead of breaking out of a labeled block.
   */
  @NonNull
  public static FauxShimmerLayoutBinding bind(@NonNull View rootView) {
    // Cast first: a root of another type throws ClassCastException before the shimmer lookup runs.
    FauxLoadingView fauxLoadingView = (FauxLoadingView) rootView;

    int id = R.id.shimmerView;
    ShimmerView shimmerView = ViewBindings.findChildViewById(rootView, id);
    if (shimmerView == null) {
      // The message names the shimmerView id in full resource-name form.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new FauxShimmerLayoutBinding((FauxLoadingView) rootView, fauxLoadingView, shimmerView);
  }
}
