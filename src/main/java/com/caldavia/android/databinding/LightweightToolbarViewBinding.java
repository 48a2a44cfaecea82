/*
 * Binds the lightweight_toolbar_view layout, whose views are inflated straight into a
 * caller-supplied parent rather than under a root of their own. inflate adds the layout's content
 * to that parent and binds the parent itself, so getRoot() returns the parent. bind then looks up
 * a nested link toolbar, a horizontal scroll view and two button rows in a fixed order, and wraps
 * the link toolbar in its own LinkToolbarBinding. The first id not found ends in a
 * NullPointerException naming it.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class LightweightToolbarViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinkToolbarBinding lightweightLinkToolbar;

  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final LinearLayout scrollableButtons;

  @NonNull
  public final LinearLayout stickyButtons;

  private LightweightToolbarViewBinding(@NonNull View rootView,
      @NonNull LinkToolbarBinding lightweightLinkToolbar, @NonNull HorizontalScrollView scrollView,
      @NonNull LinearLayout scrollableButtons, @NonNull LinearLayout stickyButtons) {
    this.rootView = rootView;
    this.lightweightLinkToolbar = lightweightLinkToolbar;
    this.scrollView = scrollView;
    this.scrollableButtons = scrollableButtons;
    this.stickyButtons = stickyButtons;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LightweightToolbarViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // There is no parent-less variant, because the content needs a container to live in; a null
    // parent is rejected at once.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to parent. That is why bind receives
    // parent rather than the returned view.
    inflater.inflate(R.layout.lightweight_toolbar_view, parent);
    return bind(parent);
  }

  @NonNull
  public static LightweightToolbarViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.lightweight_link_toolbar;
      View lightweightLinkToolbar = ViewBindings.findChildViewById(rootView, id);
      if (lightweightLinkToolbar == null) {
        break missingId;
      }
      // The nested bind runs before the later lookups. A problem inside the link toolbar therefore
      // surfaces from LinkToolbarBinding.bind, even if scroll_view is also missing.
      LinkToolbarBinding binding_lightweightLinkToolbar = LinkToolbarBinding.bind(lightweightLinkToolbar);

      id = R.id.scroll_view;
      HorizontalScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.scrollable_buttons;
      LinearLayout scrollableButtons = ViewBindings.findChildViewById(rootView, id);
      if (scrollableButtons == null) {
        break missingId;
      }

      id = R.id.sticky_buttons;
      LinearLayout stickyButtons = ViewBindings.findChildViewById(rootView, id);
      if (stickyButtons == null) {
        break missingId;
      }

      return new LightweightToolbarViewBinding(rootView, binding_lightweightLinkToolbar, scrollView,
          scrollableButtons, stickyButtons);
    }
    // id holds the last id assigned before the break. If scroll_view and sticky_buttons are both
    // absent, the message names scroll_view, because the lookups stop at the first miss.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
