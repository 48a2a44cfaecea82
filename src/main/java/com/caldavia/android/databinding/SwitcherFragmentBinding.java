/*
 * Binds switcher_fragment: a LinearLayout root with one required SwitcherViewPager child. inflate
 * builds the tree unattached, adds it to a parent if asked, and passes the root to bind. bind
 * looks up the pager and throws with its resource name when it is absent.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;
import com.caldavia.android.fragments.switcherfragment.SwitcherViewPager;

public final class SwitcherFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the custom pager, so the view found under switcher_viewpager must be a
   * SwitcherViewPager, or the assignment from the generic lookup throws ClassCastException.
   */
  @NonNull
  public final SwitcherViewPager switcherViewpager;

  private SwitcherFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull SwitcherViewPager switcherViewpager) {
    this.rootView = rootView;
    this.switcherViewpager = switcherViewpager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwitcherFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwitcherFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.switcher_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwitcherFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.switcher_viewpager;
      SwitcherViewPager switcherViewpager = ViewBindings.findChildViewById(rootView, id);
      if (switcherViewpager == null) {
        break missingId;
      }

      // The root is cast after the child check, so a missing pager is reported before a root of
      // the wrong type.
      return new SwitcherFragmentBinding((LinearLayout) rootView, switcherViewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
