/*
 * Binds the pages_menusheet layout. inflate builds the view tree without attaching it, adds it to
 * a parent if asked, and passes the root to bind. bind looks up each required child by id and
 * throws as soon as one is absent. The RelativeLayout root is held twice, as rootView and as
 * pagesMenusheetLayout, so both fields refer to the same object.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class PagesMenusheetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout menuSheetButtonList;

  @NonNull
  public final LinearLayout menusheetWrapper;

  @NonNull
  public final RelativeLayout pagesMenusheetLayout;

  private PagesMenusheetBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout menuSheetButtonList, @NonNull LinearLayout menusheetWrapper,
      @NonNull RelativeLayout pagesMenusheetLayout) {
    this.rootView = rootView;
    this.menuSheetButtonList = menuSheetButtonList;
    this.menusheetWrapper = menusheetWrapper;
    this.pagesMenusheetLayout = pagesMenusheetLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PagesMenusheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PagesMenusheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view afterwards, so bind always gets the
    // layout's own root rather than the parent. A null parent with attachToParent true throws on
    // addView.
    View root = inflater.inflate(R.layout.pages_menusheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PagesMenusheetBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each lookup assigns id before searching. When a break leaves the block, id still holds the
    // view that was not found, and the exception below names it.
    missingId: {
      id = R.id.menu_sheet_button_list;
      LinearLayout menuSheetButtonList = ViewBindings.findChildViewById(rootView, id);
      if (menuSheetButtonList == null) {
        break missingId;
      }

      id = R.id.menusheet_wrapper;
      LinearLayout menusheetWrapper = ViewBindings.findChildViewById(rootView, id);
      if (menusheetWrapper == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a RelativeLayout throws
      // ClassCastException here, after both child checks have passed.
      RelativeLayout pagesMenusheetLayout = (RelativeLayout) rootView;

      return new PagesMenusheetBinding((RelativeLayout) rootView, menuSheetButtonList,
          menusheetWrapper, pagesMenusheetLayout);
    }
    // getResourceName turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
