/*
 * Shows the editor's main text and an optional details text in two native EditText fields. On view
 * creation, the shared HTML content and placeholders from the base editor fragment are converted
 * into styled text. Every edit in either field invalidates the activity's options menu so its
 * actions can be recomputed. Enabling, disabling and refreshing the fields are posted to the UI
 * thread. getEditorContent writes the fields back into the shared content as trimmed HTML, and
 * setNextUpdateRunnable does that synchronously before running its callback.
 */
package com.caldavia.android.editor;

import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.ThreadUtil;

public class QPlainEditorFragment extends QBaseEditorFragment {
    /**
     * Starts as a detached EditText built from the application context, so calls made before
     * onCreateView reach a real object instead of null; onCreateView replaces both fields with the
     * inflated views.
     */
    private EditText textField = new EditText(Quora.context);
    private EditText detailsField = new EditText(Quora.context);

    public QPlainEditorFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View editor_layout = inflater.inflate(R.layout.plaintext_fragment, container, false);
        textField = (EditText) editor_layout.findViewById(R.id.text);
        // Html.fromHtml turns the stored HTML into styled text; getEditorContent reverses this
        // with Html.toHtml, so content round-trips as HTML.
        textField.setText(Html.fromHtml(textContent));
        textField.setHint(textPlaceholder);

        detailsField = (EditText) editor_layout.findViewById(R.id.details);
        // Only the "text_details" and "blog_post" editor types show the details field and cap the
        // main field at three lines; for other types the details field keeps its layout visibility
        // and gets no content or hint.
        if ("text_details".equals(editorType) || "blog_post".equals(editorType)) {
            textField.setMaxLines(3);
            detailsField.setVisibility(View.VISIBLE);
            detailsField.setText(Html.fromHtml(detailsContent));
            detailsField.setHint(detailsPlaceholder);
        }

        // Both fields get a watcher, even when the details field is not shown.
        addTextChangedListener(textField);
        addTextChangedListener(detailsField);

        return editor_layout;
    }

    /**
     * Registers a watcher that only acts after each change; the before and during callbacks are
     * left empty.
     */
    void addTextChangedListener (EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int currentapiVersion = Build.VERSION.SDK_INT;
                // Both branches invalidate the options menu; the platform level picks between
                // ActivityCompat and the support activity method.
                if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){
                    FragmentActivity activity = getActivity();
                    // getActivity returns null once the fragment is detached, so late text changes
                    // do nothing.
                    if (activity != null) { ActivityCompat.invalidateOptionsMenu(activity); }
                } else{
                    FragmentActivity activity = getActivity();
                    if (activity != null) { activity.supportInvalidateOptionsMenu(); }
                }
            }
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * The view change is posted to the UI thread, so it runs after the base class has already been
     * disabled.
     */
    protected void disableEditor() {
        super.disableEditor();
        ThreadUtil.INSTANCE.runOnUiThread(new Runnable() {
            public void run() {
                textField.setEnabled(false);
                detailsField.setEnabled(false);
            }
        });
    }

    /**
     * The fields are re-enabled on the UI thread, possibly after super.enableEditor has already
     * returned.
     */
    protected void enableEditor() {
        ThreadUtil.INSTANCE.runOnUiThread(new Runnable() {
            public void run() {
                textField.setEnabled(true);
                detailsField.setEnabled(true);
            }
        });
        super.enableEditor();
    }

    void updateEditorContent () {
        ThreadUtil.INSTANCE.runOnUiThread(new Runnable() {
            public void run() {
                textField.setText(Html.fromHtml(textContent));
                detailsField.setText(Html.fromHtml(detailsContent));
            }
        });
    }

    /**
     * Reads the fields synchronously, so it must run where the views can be read, usually the UI
     * thread; an empty field yields an empty string after trim.
     */
    public void getEditorContent () {
        Editable editable_text = textField.getText();
        textContent = Html.toHtml(editable_text).trim();
        Editable editable_details = detailsField.getText();
        detailsContent = Html.toHtml(editable_details).trim();
    }

    @Override
    public void setNextUpdateRunnable(Runnable runnable) {
        getEditorContent();
        runnable.run();
    }
}
