/*
 * Shows modal content that the user cannot close from the nav bar, the back button or
 * pull-to-refresh. Any exit goes through dismiss, which then opens QuoraActivity and passes on the
 * "next_url" extra this activity was started with.
 */
package com.caldavia.android.components.activities;

import android.content.Intent;
import android.os.Bundle;

public class NondismissableModalActivity extends ActionBarContentActivity {
    private String next_url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDebounceTouch = false;
        // Null when the launching intent has no such extra. dismiss then starts QuoraActivity
        // without it.
        this.next_url = this.getIntent().getStringExtra("next_url");
    }

    @Override
    protected void setUpNavBar() {
        super.setUpNavBar();
        getNavBar().setDismissable(false);
        getFragment().getWebViewController().disablePullToRefresh();
    }

    @Override
    public void onBackPressed() {
        // Do not dismiss for back button.
    }

    @Override
    public void dismiss() {
        super.dismiss();

        Intent launchActivity = new Intent(NondismissableModalActivity.this, QuoraActivity.class);
        if (next_url != null) {
            launchActivity.putExtra("next_url", next_url);
        }
        startActivity(launchActivity);
    }
}
