/*
 * Shows content without an up button, search or action bar. When dismissed, it opens QuoraActivity
 * and passes along the next_url extra it was launched with, if one was given.
 */
package com.caldavia.android;

import android.content.Intent;
import android.os.Bundle;

public class NondismissableModalActivity extends ActionBarContentActivity {

    private String next_url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once at creation; stays null when the launching intent has no next_url extra.
        next_url = getIntent().getStringExtra("next_url");
    }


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
        //Go back to the Quora activity.
        Intent intent = new Intent(this, QuoraActivity.class);
        if (next_url != null) {
            intent.putExtra("next_url", next_url);
        }
        startActivity(intent);
    }

    @Override
    public boolean isActionBarShowing() {
        return false;
    }

}
