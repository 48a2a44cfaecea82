/*
 * Content screen with no up navigation and no search that opens QuoraActivity once the parent's
 * dismissal has run.
 */
package com.caldavia.android;

import android.content.Intent;

public class NuxActivity extends ContentActivity {
  @Override
  public boolean isUpEnabled() {
    return false;
  }

  @Override
  protected boolean shouldShowSearch() {
    return false;
  }

  @Override
  public void dismiss() {
    super.dismiss();
    Intent intent = new Intent(this, QuoraActivity.class);
    startActivity(intent);
  }
}
