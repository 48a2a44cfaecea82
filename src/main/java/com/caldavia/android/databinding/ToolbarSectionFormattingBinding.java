/*
 * Looks up the five block-format buttons under a toolbar-section root view and keeps them with
 * that root. bind tries the ids in a fixed order and stops at the first one it cannot find, so any
 * binding it returns has every button set.
 */
package com.caldavia.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

/**
 * Holds the views of R.layout.toolbar_section_formatting, one button per block format. The root
 * must be a ScrollView.
 */
public final class ToolbarSectionFormattingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCode;

  @NonNull
  public final Button btnMath;

  @NonNull
  public final Button btnOrdered;

  @NonNull
  public final Button btnQuote;

  @NonNull
  public final Button btnUnordered;

  private ToolbarSectionFormattingBinding(@NonNull ScrollView rootView, @NonNull Button btnCode,
      @NonNull Button btnMath, @NonNull Button btnOrdered, @NonNull Button btnQuote,
      @NonNull Button btnUnordered) {
    this.rootView = rootView;
    this.btnCode = btnCode;
    this.btnMath = btnMath;
    this.btnOrdered = btnOrdered;
    this.btnQuote = btnQuote;
    this.btnUnordered = btnUnordered;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * A missing button throws NullPointerException naming the id's resource name, such as a layout
   * without btn_math failing at the second lookup. ViewBindings.findChildViewById only searches
   * the children of rootView.
   */
  @NonNull
  public static ToolbarSectionFormattingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_code;
      Button btnCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCode == null) {
        break missingId;
      }

      id = R.id.btn_math;
      Button btnMath = ViewBindings.findChildViewById(rootView, id);
      if (btnMath == null) {
        break missingId;
      }

      id = R.id.btn_ordered;
      Button btnOrdered = ViewBindings.findChildViewById(rootView, id);
      if (btnOrdered == null) {
        break missingId;
      }

      id = R.id.btn_quote;
      Button btnQuote = ViewBindings.findChildViewById(rootView, id);
      if (btnQuote == null) {
        break missingId;
      }

      id = R.id.btn_unordered;
      Button btnUnordered = ViewBindings.findChildViewById(rootView, id);
      if (btnUnordered == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded. The cast is unchecked, so a layout whose
      // root is another view type throws ClassCastException here.
      return new ToolbarSectionFormattingBinding((ScrollView) rootView, btnCode, btnMath,
          btnOrdered, btnQuote, btnUnordered);
    }
    // id holds the id that was not found, because each step sets id before its own lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
