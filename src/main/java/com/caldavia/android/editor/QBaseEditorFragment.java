/*
 * An abstract editor screen that loads text and details content from a server, autosaves drafts on
 * a 10 second timer and submits the result. Every state field is serialized to one JSON string
 * kept in a Bundle under "json", and setState reads that same shape from both the fragment
 * arguments and the saved instance state. Subclasses own the actual views: getEditorContent pulls
 * their values into textContent and detailsContent before almost every read, and
 * updateEditorContent pushes server-supplied values back out. Blocking requests call disableEditor
 * before they start and enableEditor when they finish, which also stops and restarts the autosave
 * timer.
 */
package com.caldavia.android.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.caldavia.android.ContentActivity;
import com.caldavia.android.EditorActivity;
import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.util.HandlerTimer;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.ThreadUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement setNextUpdateRunnable, getEditorContent and updateEditorContent, and
 * the hosting activity's layout must contain the editor_submit and title views.
 */
abstract public class QBaseEditorFragment extends Fragment {
    protected static final String TAG = QBaseEditorFragment.class.getName();
    /**
     * An empty string for any of these four action names turns that feature off: getContent then
     * skips loading, and supportsDrafts returns false for an empty saveDraftServerCall.
     */
    protected String initServerCall = "";
    protected String doneServerCall = "";
    protected String saveDraftServerCall = "";
    protected String clearDraftServerCall = "";

    /**
     * When true, updateActionBar keeps the submit button disabled while the details field is
     * empty.
     */
    protected boolean detailsIsRequired;
    /**
     * Baseline that isContentSameAsInitial compares against; it is replaced when getContent loads
     * non-empty details from the server.
     */
    private String initialDetails = "";
    protected String detailsContent = "";
    protected String detailsPlaceholder = "";
    protected String detailsFormat = "";
    protected JSONObject detailsData = new JSONObject();

    /**
     * Compared with BLOG_POST and TEXT_DETAILS in onSaveDraft to decide whether the details field
     * or the text field supplies the "last_saved" value for the conflict check.
     */
    protected String editorType = "";
    protected static final String BLOG_POST = "blog_post";
    protected static final String TEXT_DETAILS = "text_details";
    protected static final String TEXT = "text";
    protected static final String DETAILS = "details";

    protected boolean textIsRequired;
    private String initialText = "";
    protected String textContent = "";
    protected String textPlaceholder = "";
    protected String textFormat = "";
    protected JSONObject textData = new JSONObject();

    protected String title = "";
    protected String doneButtonTitle = "Done";

    /**
     * setState always leaves this non-null, because requestMapFromContents writes "bid" keys into
     * it.
     */
    private QJSONObject additionalData;
    /**
     * Every key of this object is copied into each request, and a successful draft save adds
     * "draft_id" to it, so later saves, clears and submits carry that id.
     */
    private JSONObject requestParams;
    private String callbackId = "";
    /**
     * A non-zero bid turns on showBlogTopicPicker in setState, and requestMapFromContents then
     * adds both values to the request.
     */
    private int bid = 0;
    /**
     * The last content known to be on the server; onSaveDraft skips the request when the current
     * content still equals these values.
     */
    private String lastSavedTextContent = "";
    private String lastSavedDetailsContent = "";
    protected boolean showBlogTopicPicker = false;

    /**
     * Every 10 * 1000 ms the timer runs a plain draft save with fromTimer true, so a failed save
     * shows no toast; it is stopped and restarted by onResume, onStop, disableEditor and
     * enableEditor.
     */
    private HandlerTimer saveDraftTimer = new HandlerTimer(saveDraftRunnable(true, null),
            10 * 1000, true);

    private TextView editorTitle;
    private TextView editorSubmit;

    /**
     * While false, onAdd ignores submits and updateActionBar keeps the submit button disabled; it
     * is only changed inside the UI-thread runnables of disableEditor and enableEditor.
     */
    private boolean isEditorEnabled = true;

    /**
     * Builds the JSON that onSaveInstanceState stores, using the key names that setState reads
     * back; a JSONException is only printed, so the object may come back with some keys missing.
     */
    private JSONObject getState() {
        JSONObject json = new QJSONObject();
        try {
            json.put("editor_type", editorType);
            json.put("additional_data", additionalData);
            json.put("request_params", requestParams);
            json.put("done_server_call", doneServerCall);
            json.put("save_draft_server_call", saveDraftServerCall);
            json.put("clear_draft_server_call", clearDraftServerCall);
            json.put("details_is_required", detailsIsRequired);
            json.put("initial_details", initialDetails);
            json.put("details_content", detailsContent);
            json.put("details_placeholder", detailsPlaceholder);
            json.put("details_formatting", detailsFormat);
            json.put("details_data", detailsData);
            json.put("last_saved_details_content", lastSavedDetailsContent);
            json.put("text_is_required", textIsRequired);
            json.put("initial_text", initialText);
            json.put("text_content", textContent);
            json.put("text_placeholder", textPlaceholder);
            json.put("text_formatting", textFormat);
            json.put("text_data", textData);
            json.put("last_saved_text_content", lastSavedTextContent);
            json.put("title", title);
            json.put("done_button_title", doneButtonTitle);
            json.put("callback_id", callbackId);
            json.put("bid", bid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Restores fields from the "json" string, using optString, optBoolean and optInt so that
     * missing keys become "", false or 0.
     */
    private void setState(Bundle bundle) {
        try {
            QJSONObject json = new QJSONObject(bundle.getString("json"));
            editorType = json.optString("editor_type");
            doneServerCall = json.optString("done_server_call");
            initServerCall = json.optString("init_server_call");
            saveDraftServerCall = json.optString("save_draft_server_call");
            clearDraftServerCall = json.optString("clear_draft_server_call");
            textIsRequired = json.optBoolean("text_is_required");
            initialText = json.optString("initial_text");
            String text = json.optString("text_content");
            // An empty saved value falls back to the initial text. For example, initial_text "Hi"
            // and text_content "" give textContent "Hi", and the block below then sets
            // lastSavedTextContent to "Hi" and clears the placeholder.
            if ("".equals(text)) textContent = initialText;
            else textContent = text;
            textData = json.optJSONObject("text_data");
            textPlaceholder = json.optString("text_placeholder");
            textFormat = json.optString("text_formatting");
            // Non-empty content counts as already saved, so the next timed save sends nothing
            // until the user changes it, and the placeholder is cleared because there is visible
            // text.
            if (!"".equals(textContent)) {
                lastSavedTextContent = textContent;
                textPlaceholder = "";
            }
            detailsIsRequired = json.optBoolean("details_is_required");
            initialDetails = json.optString("initial_details");
            String details = json.optString("details_content");
            if ("".equals(details)) detailsContent = initialDetails;
            else detailsContent = details;
            detailsData = json.optJSONObject("details_data");
            detailsPlaceholder = json.optString("details_placeholder");
            detailsFormat = json.optString("details_formatting");
            if (!"".equals(detailsContent)) {
                lastSavedDetailsContent = detailsContent;
                detailsPlaceholder = "";
            }
            title = json.optString("title");
            // On the first call from onCreateView the views have not been looked up yet, so the
            // title is set there instead.
            if (editorTitle != null) {
                editorTitle.setText(title);
            }
            // The "Done" default is kept unless the key is present.
            if (json.has("done_button_title")) doneButtonTitle = json.getString("done_button_title");
            callbackId = json.optString("callback_id");
            bid = json.optInt("bid");
            if (bid != 0) showBlogTopicPicker = true;
            additionalData = json.optQJSONObject("additional_data");
            // Keeps the invariant that additionalData is never null after a restore.
            if (additionalData == null) {
                additionalData = new QJSONObject();
            }
            requestParams = json.optQJSONObject("request_params");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes under the same "json" key that setState reads, so a recreated fragment takes the
        // savedInstanceState branch of onCreateView.
        bundle.putString("json", getState().toString());
        super.onSaveInstanceState(bundle);
    }

    /**
     * Plain save: it does nothing when drafts are unsupported or the content is empty, and it only
     * runs the completion without a request when the content is unchanged.
     */
    public Runnable saveDraftRunnable(final boolean fromTimer, final Runnable completion) {
        return new Runnable() {
            public void run() {
                onSaveDraft(fromTimer, false, false, completion);
            }
        };
    }

    /**
     * Forced save: it always sends a request with "last_saved" set to "", blocks the editor while
     * waiting, and replaces local text and details with whatever the server returns.
     */
    public Runnable forceSaveDraftRunnable(final boolean fromTimer, final Runnable completion) {
        return new Runnable() {
            public void run() {
                onSaveDraft(fromTimer, true, true, completion);
            }
        };
    }

    public Runnable clearDraftRunnable(final Runnable completion) {
        return new Runnable() {
            public void run() {
                onClearDraft(completion);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Fresh creation reads the arguments. Recreation reads the saved state instead and then
        // forces a server sync, so a draft changed elsewhere replaces the restored local copy.
        if (bundle != null && savedInstanceState == null) {
            setState(bundle);
        } else if (savedInstanceState != null) {
            setState(savedInstanceState);
            forceSaveDraftRunnable(false, null).run();
        }
        // Both views are looked up in the activity, not in this fragment's view, so setText fails
        // if the activity layout lacks the title view.
        editorSubmit = (TextView) getActivity().findViewById(R.id.editor_submit);
        editorTitle = (TextView) getActivity().findViewById(R.id.title);
        editorTitle.setText(title);

        editorSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting does not call onAdd directly; it hands addRunnable to the subclass,
                // which decides when to run it.
                setNextUpdateRunnable(addRunnable);
            }
        });
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        enableEditor();
        // Stopping before starting restarts the interval instead of adding a second schedule;
        // enableEditor above posts another stop and start on the UI thread.
        saveDraftTimer.stop();
        saveDraftTimer.start();
    }

    @Override
    public void onStop() {
        // No autosave runs while the fragment is stopped; onResume starts it again.
        saveDraftTimer.stop();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.editor, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Refreshes textContent from the editor first so the check reflects what is on screen, not the
     * last value that was pulled.
     */
    protected boolean isTextEmpty() {
        getEditorContent();
        return QUtil.isHTMLEmpty(textContent);
    }

    protected boolean isDetailsEmpty() {
        getEditorContent();
        return QUtil.isHTMLEmpty(detailsContent);
    }

    /**
     * The submit button is enabled only when the editor is enabled and no required field is empty.
     * For example, with textIsRequired true, empty text and optional details, textShouldDisable is
     * true and the button is disabled.
     */
    public void updateActionBar() {
        if (isEditorEnabled) {
            boolean textShouldDisable = isTextEmpty() && textIsRequired;
            boolean detailsShouldDisable = isDetailsEmpty() && detailsIsRequired;
            editorSubmit.setEnabled(!(detailsShouldDisable || textShouldDisable));
            editorSubmit.setText(doneButtonTitle);
        } else {
            editorSubmit.setEnabled(false);
        }
    }

    public boolean isEditorEnabled() {
        return isEditorEnabled;
    }

    /**
     * Posted to the UI thread because it touches views. Stopping the timer keeps autosaves from
     * running while a blocking request is in flight.
     */
    protected void disableEditor() {
        ThreadUtil.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingView();
                saveDraftTimer.stop();
                isEditorEnabled = false;
                updateActionBar();
            }
        });
    }

    /**
     * Restarts the autosave interval from zero and re-evaluates the submit button against the
     * current content.
     */
    protected void enableEditor() {
        ThreadUtil.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingView();
                saveDraftTimer.stop();
                saveDraftTimer.start();
                isEditorEnabled = true;
                updateActionBar();
            }
        });
    }

    /**
     * Only refreshes the submit button, not the options menu, and it does nothing while the
     * fragment has no activity.
     */
    protected void invalidateOptionsMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            updateActionBar();
        }
    }

    /**
     * Does nothing when the fragment has no view or no loading_view. The spinner is only changed
     * when loading_view exists, and both get the same visibility.
     */
    private void setLoadingViewVisibility(final int visibility) {
        ThreadUtil.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View fragmentView = getView();
                if (fragmentView != null) {
                    View loadingView = fragmentView.findViewById(R.id.loading_view);
                    if (loadingView != null) {
                        loadingView.setVisibility(visibility);
                        getView().findViewById(R.id.loading_progress_spinner).setVisibility(visibility);
                    }
                }
            }
        });
    }

    protected void hideLoadingView() {
        setLoadingViewVisibility(View.GONE);
    }

    private void showLoadingView() {
        setLoadingViewVisibility(View.VISIBLE);
    }

    /**
     * Looks up the string through the static Quora.context rather than the fragment's activity, so
     * it needs no attached activity.
     */
    public static void safeToast(int stringResourceId) {
        CharSequence text = Quora.context.getString(stringResourceId);
        safeToast(text);
    }

    public static void safeToast(CharSequence text) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(Quora.context, text, duration);
        toast.show();
    }

    /**
     * Without an init action it only enables the editor. Otherwise it disables the editor and
     * sends the action plus every requestParams entry, and the reply fills the text, details and
     * their data objects.
     */
    public void getContent() {
        if (initServerCall.isEmpty()) {
            enableEditor();
        } else {
            disableEditor();
            JSONObject dataMap = new QJSONObject();
            try {
                dataMap.put("action", initServerCall);

                // requestParams must be non-null here; this loop does the same copy as requestMap.
                Iterator<?> requestParamsKeys = requestParams.keys();
                while (requestParamsKeys.hasNext()) {
                    String key = (String) requestParamsKeys.next();
                    dataMap.put(key, requestParams.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            QNetworkCalls.callApi(dataMap, new QNetworkCalls.QApiCallback() {
                public void onFinish(final JSONObject data) {
                    Activity activity = getActivity();
                    // With no attached activity the reply is dropped and the editor stays
                    // disabled.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // optString returns "" for a missing key, so a reply without
                                // "text" clears the field; only a non-empty value becomes the new
                                // initial and last-saved baseline.
                                textContent = data.optString("text");
                                if (!textContent.equals("")) {
                                    initialText = textContent;
                                    lastSavedTextContent = textContent;
                                }
                                if (data.has("text_data")) {
                                    textData = data.optJSONObject("text_data");
                                }
                                detailsContent = data.optString("details");
                                if (!detailsContent.equals("")) {
                                    initialDetails = detailsContent;
                                    lastSavedDetailsContent = detailsContent;
                                }
                                if (data.has("details_data")) {
                                    detailsData = data.optJSONObject("details_data");
                                }
                                // The views are updated before the editor is re-enabled, so the
                                // autosave that restarts compares against the loaded content.
                                updateEditorContent();
                                enableEditor();
                            }
                        });
                    }
                }

                public void onFailure() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed load shows a toast and, when the host is an
                                // EditorActivity, reports the failure to it.
                                safeToast(R.string.editor_init_error);
                                Activity activity = getActivity();
                                if (activity != null && activity instanceof EditorActivity) {
                                    ((EditorActivity) activity).onFailure();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Puts "action" first and then copies requestParams, so a requestParams key named "action"
     * overwrites the action.
     */
    private QJSONObject requestMap(String action) throws JSONException {
        QJSONObject dataMap = new QJSONObject();
        dataMap.put("action", action);
        Iterator<?> requestParamsKeys = requestParams.keys();
        while (requestParamsKeys.hasNext()) {
            String key = (String) requestParamsKeys.next();
            dataMap.put(key, requestParams.get(key));
        }
        return dataMap;
    }

    /**
     * Pulls the current editor content and adds it with its data objects and the callback id. The
     * bid keys are written into additionalData itself, so they stay there for later requests.
     */
    private QJSONObject requestMapFromContents(String action) throws JSONException {
        QJSONObject dataMap = requestMap(action);
        getEditorContent();
        if (bid != 0) {
            dataMap.put("bid", bid);
            additionalData.put("bid", bid);
            if (showBlogTopicPicker) {
                additionalData.put("show_blog_topic_picker", true);
                dataMap.put("show_blog_topic_picker", true);
            }
        }
        dataMap.put("additional_data", additionalData);
        dataMap.put(TEXT, textContent);
        dataMap.put("text_data", textData);
        dataMap.put(DETAILS, detailsContent);
        dataMap.put("details_data", detailsData);
        dataMap.put("callback_id", callbackId);

        return dataMap;
    }

    /**
     * The task handed to the subclass on each submit click through setNextUpdateRunnable.
     */
    public final Runnable addRunnable = new Runnable() {
        @Override
        public void run() {
            onAdd();
        }
    };

    /**
     * Does nothing while the editor is disabled, so a second click during a pending submit sends
     * no second request.
     */
    private void onAdd() {
        try {
            if (isEditorEnabled) {

                disableEditor();

                final QJSONObject dataMap = requestMapFromContents(doneServerCall);
                QNetworkCalls.callApi(dataMap, new QNetworkCalls.QApiCallback() {
                    public void onFinish(final JSONObject data) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String errorMessage = data.optString("errorMessage");
                                    try {
                                        // Copies the callback id from the request into the reply
                                        // before the reply reaches the activity.
                                        data.put("callback_id", dataMap.optString("callback_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // An empty errorMessage means success, and the editor stays
                                    // disabled while the activity handles the reply.
                                    if (errorMessage.isEmpty()) {
                                        JSONObject action = data.optJSONObject("action2");
                                        // A presentModalDialog action opens ContentActivity as a
                                        // modal. Non-empty HTML goes into QKeyValueStore under
                                        // "cachedHtml" and only a flag goes into the intent, and
                                        // onSuccess runs before the new activity starts.
                                        if (action != null && "presentModalDialog".equals(action.optString("messageName"))) {
                                            Activity activity = getActivity();
                                            JSONObject intentData = action.optJSONObject("data");
                                            Intent intent = new Intent(activity, ContentActivity.class);
                                            String html = intentData.optString("html");
                                            if (!html.isEmpty()) {
                                                QKeyValueStore.setString("cachedHtml", html);
                                                intent.putExtra("hasCachedHtml", true);
                                            }
                                            intent.putExtra("url", intentData.optString("url"));
                                            intent.putExtra("showSearch", false);
                                            intent.putExtra("isModal", true);
                                            ((EditorActivity) activity).onSuccess(data);
                                            startActivity(intent);
                                        } else {
                                            Activity activity = getActivity();
                                            if (activity != null && activity instanceof EditorActivity) {
                                                ((EditorActivity) activity).onSuccess(data);
                                            }
                                        }
                                    } else {
                                        // A server error leaves the content in place and
                                        // re-enables the editor so the user can retry.
                                        safeToast(errorMessage);
                                        enableEditor();
                                    }
                                }
                            });
                        }
                    }

                    public void onFailure() {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A network failure also re-enables the editor for a retry.
                                    safeToast(R.string.editor_connection_error);
                                    enableEditor();
                                }
                            });
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // A request that cannot be built re-enables the editor, since disableEditor has
            // already been called.
            e.printStackTrace();
            enableEditor();
        }
    }

    /**
     * Compares the freshly pulled content with the initial values by exact string equality.
     */
    public boolean isContentSameAsInitial() {
        getEditorContent();
        return textContent.equals(initialText) && detailsContent.equals(initialDetails);
    }

    /**
     * Does not pull from the editor, so it tests the values from the most recent getEditorContent,
     * and only the exact "" counts as empty, not empty HTML.
     */
    public boolean isContentEmpty() {
        return "".equals(textContent) && "".equals(detailsContent);
    }

    public boolean supportsDrafts() {
        // Draft saving is enabled only when saveDraftServerCall is non-empty.
        return saveDraftServerCall.length() > 0;
    }

    /**
     * Pulls the content, then either returns early or sends the draft. checkServerForConflict
     * sends a "last_saved" baseline, blocks the editor and adopts the server's content;
     * forceUpdateFromServer skips both early returns and sends an empty baseline.
     */
    public void onSaveDraft(final boolean fromTimer, final boolean checkServerForConflict, boolean forceUpdateFromServer, final Runnable completion) {
        if (supportsDrafts()) {
            getEditorContent();

            // Empty content returns here without a request and without running completion.
            if (!forceUpdateFromServer && isContentEmpty()) {
                return;
            }

            // Unchanged content needs no request, but the completion still runs so the caller can
            // continue.
            if (!forceUpdateFromServer &&
                    lastSavedTextContent.equals(textContent) && lastSavedDetailsContent.equals(detailsContent)) {
                if (completion != null) {
                    completion.run();
                }
                return;
            }

            try {
                final QJSONObject dataMap = requestMapFromContents(saveDraftServerCall);
                if (checkServerForConflict) {
                    String lastSavedContent;
                    // Blog posts and text-with-details editors compare on the details field; all
                    // other types use the text field.
                    if (TEXT_DETAILS.equals(editorType) || BLOG_POST.equals(editorType)) {
                        lastSavedContent = lastSavedDetailsContent;
                    } else {
                        lastSavedContent = lastSavedTextContent;
                    }
                    // lastSavedContent is never null here, so a forced save always sends
                    // "last_saved" as "".
                    if (forceUpdateFromServer && lastSavedContent != null) {
                        lastSavedContent = "";
                    }
                    dataMap.put("last_saved", lastSavedContent);
                }

                // Only conflict-checking saves block editing; timed and plain saves leave the
                // editor enabled.
                if (checkServerForConflict) {
                    disableEditor();
                }
                QNetworkCalls.callApi(dataMap, new QNetworkCalls.QApiCallback() {
                    public void onFinish(JSONObject data) {
                        QLog.d(TAG, "draft save succeeded " + data);

                        // opt returns null when the reply has no draft_id, so an earlier id in
                        // requestParams is kept.
                        Object draftId = data.opt("draft_id");
                        if (draftId != null) {
                            try {
                                requestParams.put("draft_id", draftId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // In conflict mode the server's copy replaces the local content and
                        // becomes the saved baseline, then the views are refreshed.
                        if (checkServerForConflict) {
                            if (data.has(TEXT)) {
                                textContent = data.optString(TEXT);
                                lastSavedTextContent = textContent;
                            }
                            if (data.has(DETAILS)) {
                                detailsContent = data.optString(DETAILS);
                                lastSavedDetailsContent = detailsContent;
                            }
                            if (data.has("text_data")) {
                                textData = data.optJSONObject("text_data");
                            }
                            if (data.has("details_data")) {
                                detailsData = data.optJSONObject("details_data");
                            }
                            updateEditorContent();
                        }
                        // Only non-empty content updates the baseline, so clearing a field leaves
                        // the previous saved value to compare against.
                        if (!textContent.equals("")) {
                            lastSavedTextContent = textContent;
                        }
                        if (!detailsContent.equals("")) {
                            lastSavedDetailsContent = detailsContent;
                        }
                        if (checkServerForConflict) {
                            enableEditor();
                        }
                        if (completion != null) {
                            completion.run();
                        }
                    }

                    // Conflict-checking saves show a draft-save error, manual plain saves show a
                    // connection error, and timed saves fail silently. The editor is re-enabled in
                    // every case, and completion does not run on failure.
                    public void onFailure() {
                        if (checkServerForConflict) {
                            safeToast(R.string.editor_draft_save_error);
                        } else if (!fromTimer) {
                            safeToast(R.string.editor_connection_error);
                        }
                        enableEditor();
                    }
                });
            } catch (JSONException e) {
                // A request that cannot be built still re-enables the editor and runs the
                // completion.
                e.printStackTrace();
                enableEditor();
                if (completion != null) {
                    completion.run();
                }
            }
        }
    }

    /**
     * Disables the editor and sends the clear action with requestParams only, no content.
     * Completion runs on both success and failure, but only when an activity is attached at reply
     * time.
     */
    public void onClearDraft(final Runnable completion) {
        disableEditor();
        try {
            QJSONObject dataMap = requestMap(clearDraftServerCall);
            QNetworkCalls.callApi(dataMap, new QNetworkCalls.QApiCallback() {
                public void onFinish(JSONObject data) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableEditor();
                                if (completion != null) {
                                    completion.run();
                                }
                            }
                        });
                    }
                }

                public void onFailure() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableEditor();
                                // The error toast is shown after the editor is re-enabled, and the
                                // completion still runs, so callers proceed even when the clear
                                // fails.
                                safeToast(R.string.editor_draft_clear_error);
                                if (completion != null) {
                                    completion.run();
                                }
                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A request that cannot be built re-enables the editor and runs the completion, the
            // same as a failed request.
            enableEditor();
            if (completion != null) {
                completion.run();
            }
        }
    }

    /**
     * Receives addRunnable on each submit click; the subclass decides when to run it.
     */
    abstract public void setNextUpdateRunnable(Runnable r);

    /**
     * Must copy the current editor values into textContent and detailsContent, because emptiness
     * checks, comparisons and request building read those fields right after calling it.
     */
    abstract public void getEditorContent();

    /**
     * Must push textContent, detailsContent and their data objects into the views after server
     * content replaces them.
     */
    abstract void updateEditorContent();
}
