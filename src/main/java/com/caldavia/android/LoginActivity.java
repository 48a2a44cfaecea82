/*
 * Leaves menu creation to ContentActivity but always returns true, so the menu is shown whatever
 * the parent returns.
 */
package com.caldavia.android;

import android.view.Menu;

public class LoginActivity extends ContentActivity {

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    return true;
  }
}
