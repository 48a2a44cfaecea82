package com.caldavia.android;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.caldavia.android.util.QUtil;
import com.caldavia.android.view.ModalsManager;
import com.caldavia.android.view.QWebViewFragment;
import com.caldavia.android.util.QOnClickListener;

import org.json.JSONObject;

public class ModalContentActivity extends ContentActivity {

    private ViewGroup modalFooter;
    private boolean shouldOverrideTransition = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        modalFooter = (ViewGroup) findViewById(R.id.modal_fragment_footer);
        modalFooter.setVisibility(View.VISIBLE);

        ImageButton modalCloseButton = (ImageButton)modalFooter.findViewById(R.id.modal_fragment_footer_button);
        modalCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rootClassName = getPopUpModalRootClassName();
                Intent parentActivityIntent;
                if (rootClassName.equals(QuoraActivity.class.getSimpleName())) {
                    // This creates the parent activity intent hierarchically so that there will be a main activity in the stack much like normal navigation
                    parentActivityIntent = NavUtils.getParentActivityIntent(ModalContentActivity.this);
                } else {
                    // If we have a different root activity, we just go back there
                    parentActivityIntent = new Intent(ModalContentActivity.this, ActionBarContentActivity.class);
                }

                // Clear the activities above the parent and reuse it if it is already on top
                parentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                shouldOverrideTransition = true; // slide up to our original screen view
                NavUtils.navigateUpTo(ModalContentActivity.this, parentActivityIntent);
                ModalContentActivity.this.finish();
            }
        });
        modalCloseButton.setColorFilter(getResources().getColor(R.color.modal_footer_text));
    }

    @Override
    public void setNavigationButtons(JSONObject navigationOptions, QOnClickListener onEventListener) {
        ModalsManager.setNavigationButtons(navigationOptions, onEventListener, this, this.modalFooter);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void overrideActivityCloseAnimation() {
        if (shouldOverrideTransition) {
            // slide the modal out when it is closed with the footer button
            overridePendingTransition(0, R.anim.modal_close);
        } else {
            super.overrideActivityCloseAnimation();
        }
    }

    @Override
    public void setPageAction(JSONObject pageActionOptions, String url, QWebViewFragment webviewFragment) {
        ModalsManager.setPageAction(pageActionOptions, webviewFragment, this, this.modalFooter);
    }

    @Override
    public View getNonWebviewView() {
        return this.modalFooter;
    }

    @Override
    public boolean isModalStyle() {
        return true;
    }

    @Override
    public String getPopUpModalRootClassName() {
        return getIntent().getStringExtra("root");
    }

}
