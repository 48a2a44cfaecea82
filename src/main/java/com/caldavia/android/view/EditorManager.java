/*
 * Connects a native Android screen to a JavaScript rich-text editor that runs in a web view
 * fragment. Messages from JS arrive through handleJSMessage, which saves or restores editor state
 * per key, updates the native toolbar, records whether a draft exists and reacts to the results of
 * draft saves and clears; native code calls back into JS through the JSBridge. The fragment
 * forwards its lifecycle callbacks, activity results and back presses here, and onCreateView must
 * run before the others because it binds the toolbar that later calls use. Image attachment runs
 * from the toolbar's image button through a pick-or-capture dialog, the activity result, an upload
 * and an insert call into the editor. Leaving the editor goes through a dialog that saves, clears
 * or abandons the draft, and a timeout guards the save.
 */
package com.caldavia.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;

import com.caldavia.android.QBaseActivity;
import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.model.JSBridge;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.util.HandlerTimer;
import com.caldavia.android.util.ImageUtil;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.KeyboardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorManager {
    public final static String TAG = EditorManager.class.getSimpleName();

    /**
     * Every toolbar-style call into the editor targets this module and function; insertImage
     * passes "imageUpload" as the action name.
     */
    public final static String QTEXT2_JS_MODULE = "qtext2";
    public final static String QTEXT2_JS_FUNCTION = "handleToolbarAction";

    // for image attachment:
    private final static int SELECT_IMAGE_REQUEST_CODE = 64;
    /**
     * These codes are how onActivityResult tells a gallery pick apart from a camera capture.
     */
    private final static int CAPTURE_IMAGE_REQUEST_CODE = 65;

    /**
     * Set when a capture intent is built so that onActivityResult can fall back to this file's
     * path when the camera returns no data; it is cleared after each handled result.
     */
    private File editorImage = null;

    // max amount of time to wait for the draft save to complete
    // after the save action has been sent
    public final static int POST_EXIT_TIMEOUT = 15000;

    /**
     * Set when a draft clear is sent while the bridge buffers JS evaluation, so that
     * onJSQueueEmpty closes the editor and finishes the activity once the queue drains.
     */
    private boolean exitOnJSClear = false;
    /**
     * True from the "setupEditor" message until hideEditor; it gates back-press interception and
     * the orientation-dependent toolbar layout.
     */
    private boolean editorActive = false;
    /**
     * Reported by the editor at setup, and decides whether the exit dialog offers save and clear
     * or only abandon.
     */
    private boolean hasDraft = false;

    private JSBridge jsInterface;
    private QWebViewFragment fragment;
    /**
     * Non-null only between sending a draft save and handling its completion.
     */
    private HandlerTimer postSaveTimer;

    private QText2ToolbarView separateToolbar;

    /**
     * Editor state objects keyed by the key the editor sends; they survive recreation by being
     * written as one JSON object under "state" in the instance bundle.
     */
    private Map<String, JSONObject> savedStates;

    public EditorManager(QWebViewFragment fragment, JSBridge jsInterface) {
        this.fragment = fragment;
        this.jsInterface = jsInterface;
        savedStates = new HashMap();
    }

    public void onCreateView(View view, Bundle savedInstanceState) {
        separateToolbar = (QText2ToolbarView) view.findViewById(R.id.richeditor_fullcontrols);
        separateToolbar.setFragment(fragment);
        separateToolbar.setJsInterface(jsInterface);
        separateToolbar.setImageSelectorHandler(new QText2ToolbarView.ImageSelectorHandler() {
            @Override
            public void handleImageSelect() {
                launchImageMenu();
            }
        });

        // Reads back what onSaveInstanceState wrote; on a parse failure the error is logged and
        // the current map stays in place.
        if (savedInstanceState != null && savedInstanceState.containsKey("state")) {
            try {
                QJSONObject state = new QJSONObject(savedInstanceState.get("state").toString());
                savedStates = state.toMapOfJSON();
            } catch (JSONException e) {
                QLog.e(TAG, "exception unpacking saved editor state");
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        updateActionBarVisibility();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        updateActionBarVisibility();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("state", new JSONObject(savedStates).toString());
    }

    /**
     * In landscape the action bar is hidden and the toolbar's own done button is shown in its
     * place; in portrait it is the reverse. While the editor is inactive nothing changes.
     */
    private void updateActionBarVisibility() {
        if (editorActive) {
            Configuration config = fragment.getActivity().getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((QBaseActivity) fragment.getActivity()).setActionBarVisibility(View.GONE);
                separateToolbar.setDoneButtonVisibility(View.VISIBLE);
            } else {
                ((QBaseActivity) fragment.getActivity()).setActionBarVisibility(View.VISIBLE);
                separateToolbar.setDoneButtonVisibility(View.GONE);
            }
        }
    }

    /**
     * The first argument is the action name and the second a one-element JS array literal holding
     * the image URL, both built as JS string literals by formatJsString.
     */
    protected void insertImage(String fileName) {
        jsInterface.callJsFromModule(true, QTEXT2_JS_MODULE, QTEXT2_JS_FUNCTION,
                new String[] {
                    QUtil.INSTANCE.formatJsString("imageUpload"),
                    "[" + QUtil.INSTANCE.formatJsString(fileName) + "]"
                }
        );
    }

    /**
     * Uploads the file with the action "upload_image_via_post"; on success the response's "url"
     * goes to insertImage, and a response without "url" is treated as a failure and shows the same
     * failure toast.
     */
    private void uploadImage(String fileUri) {
        JSONObject dataMap = new JSONObject();
        try {
            dataMap.put("action", "upload_image_via_post");
        } catch (JSONException e) {
            QLog.e(TAG, "json exception uploading image", e);
        }

        QUtil.safeToast(R.string.image_uploading);

        ImageUtil.INSTANCE.uploadImage(dataMap, fileUri, new QNetworkCalls.QApiCallback() {
            @Override
            public void onFinish(JSONObject data) {
                try {
                    insertImage(data.getString("url"));
                } catch (JSONException e) {
                    QLog.e(TAG, "Error parsing image upload response", e);
                    onFailure();
                }
            }

            @Override
            public void onFailure() {
                QUtil.safeToast(R.string.image_upload_failure);
            }
        }, false);
    }

    /**
     * Only RESULT_OK results are handled. A picked image's content Uri is first turned into a temp
     * file through ImageUtil and that file's path is uploaded; for a capture, the returned data
     * string is used when present.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == SELECT_IMAGE_REQUEST_CODE) {
                Uri selectedImageUri = data.getData();
                editorImage = ImageUtil.INSTANCE.createTempFileFromUri(selectedImageUri);
                uploadImage(editorImage.getAbsolutePath());
                editorImage = null;
            } else if (requestCode == CAPTURE_IMAGE_REQUEST_CODE) {
                // A camera that was given EXTRA_OUTPUT may return null data, so the path of the
                // temp file created in imageCaptureImageIntent is the fallback.
                String imageURI = (data == null) ? null : data.getDataString();
                if (imageURI == null && editorImage != null) {
                    imageURI = editorImage.getAbsolutePath();
                }
                QLog.v(TAG, "[onActivityResult] image URI: " + imageURI);
                if (imageURI != null) {
                    uploadImage(imageURI);
                } else {
                    QLog.v(TAG, "[onActivityResult][" + requestCode + "][" + resultCode + "] Could not retrieve result for: " + data);
                    QUtil.safeToast(R.string.no_image_directory);
                }

                editorImage = null;
            }
        }
    }

    /**
     * Stores the "value" object under "key" and replaces any earlier state for that key; if either
     * field is missing, nothing is stored.
     */
    private void saveState(JSONObject data) {
        try {
            String key = data.getString("key");
            JSONObject value = data.getJSONObject("value");
            savedStates.put(key, value);
        } catch (JSONException e) {
            QLog.e(TAG, "Error parsing editor save", e);
        }
    }

    /**
     * Only keys held in savedStates trigger a call, and unknown keys are ignored. The JS call is
     * posted to the UI thread, and the map is read when it runs.
     */
    private void restoreState(JSONObject data) {
        try {
            final String key = data.getString("key");
            if (savedStates.containsKey(key)) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsInterface.callJsFromModule(true, QTEXT2_JS_MODULE, "handleRestoreState", new String[] {
                            savedStates.get(key).toString()
                        });
                    }
                });
            }
        } catch (JSONException e) {
            QLog.e(TAG, "Error getting key to restore editor", e);
        }
    }

    /**
     * The bridge calls this when its buffered JS has run; a deferred clear from confirmClearDraft
     * only closes and finishes the activity at this point, then resets the flag.
     */
    public void onJSQueueEmpty() {
        if (exitOnJSClear) {
            fragment.alertJSClose();
            fragment.getActivity().finish();
            exitOnJSClear = false;
        }
    }

    /**
     * A missing "success" field reads as false. The method expects a save started from the exit
     * dialog, which set postSaveTimer; it cancels that timer and the loading view before it exits
     * or shows the error.
     */
    private void onDraftSaveComplete(JSONObject data) {
        boolean success = data.optBoolean("success");

        postSaveTimer.stop();
        postSaveTimer = null;
        fragment.hideLoadingView();

        if (success) {
            QUtil.safeToast(R.string.editor_save_draft_success);
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitEditor();
                }
            });
        } else {
            QUtil.safeToast(R.string.editor_draft_save_error);
        }
    }

    /**
     * The cached state is dropped only when the editor reports success for that key.
     */
    private void onDraftClearComplete(JSONObject data) {
        String key = data.optString("key");
        boolean success = data.optBoolean("success");
        if (success && savedStates.containsKey(key)) {
            savedStates.remove(key);
        }
    }

    private void onEditorInit(JSONObject data) {
        hasDraft = data.optBoolean("hasDraft");
    }

    /**
     * Returns true for the editor actions handled here and false so the caller can handle any
     * others. The first four names match case-insensitively and the rest match exactly.
     * "setupEditor" marks the editor active, then on the UI thread focuses the web view, shows the
     * keyboard and applies the orientation layout.
     */
    public boolean handleJSMessage(String action, JSONObject data) {
        if ("imageUploadSuccess".equalsIgnoreCase(action)) {
            QUtil.safeToast(R.string.image_upload_success);
            KeyboardUtil.INSTANCE.showKeyboard(fragment.getWebview(), fragment.getActivity());
        } else if ("imageUploadFailure".equalsIgnoreCase(action)) {
            QUtil.safeToast(R.string.image_upload_failure);
            KeyboardUtil.INSTANCE.showKeyboard(fragment.getWebview(), fragment.getActivity());
        } else if ("saveState".equalsIgnoreCase(action)) {
            saveState(data);
        } else if ("setupEditor".equalsIgnoreCase(action)) {
            onEditorInit(data);
            editorActive = true;
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.getWebview().requestFocus();
                    KeyboardUtil.INSTANCE.showKeyboard(fragment.getWebview(), fragment.getActivity());
                    updateActionBarVisibility();
                }
            });
        } else if ("updateToolbar".equals(action)) {
            separateToolbar.updateToolbar(data);
        } else if ("restoreState".equals(action)) {
            restoreState(data);
        } else if ("draftSaveComplete".equals(action)) {
            onDraftSaveComplete(data);
        } else if ("draftClearComplete".equals(action)) {
            onDraftClearComplete(data);
        } else {
            return false;
        }

        return true;
    }

    /**
     * After this, back presses pass through and layout updates stop; the action bar is left as it
     * is.
     */
    public void hideEditor() {
        editorActive = false;
        separateToolbar.setVisibility(View.GONE);
    }

    /**
     * While the editor is active, each back press is consumed and the exit dialog is shown
     * instead.
     */
    public boolean interceptBack() {
        if (!editorActive) {
            return false;
        } else {
            showDraftExitDialog();
            return true;
        }
    }

    private void exitEditor() {
        fragment.alertJSClose();
    }

    /**
     * If no draftSaveComplete arrives within POST_EXIT_TIMEOUT (15 s), the save error is shown and
     * the loading view hidden, and the editor stays open. The null checks skip this when the
     * fragment has lost its activity.
     */
    private void startSaveTimeout() {
        postSaveTimer = new HandlerTimer(new Runnable() {
            @Override
            public void run() {
                if (fragment != null && fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            QUtil.safeToast(R.string.editor_draft_save_error);
                        }
                    });
                    fragment.hideLoadingView();
                }
            }
        }, POST_EXIT_TIMEOUT, false);
        postSaveTimer.start();
    }

    /**
     * With a draft, the options are save, clear and keep editing; without one, they are abandon
     * and keep editing. A tap is matched by comparing its label with the resource strings, and
     * "keep editing" matches no branch, so the dialog just closes.
     */
    private void showDraftExitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            fragment.getActivity(),
            android.R.layout.select_dialog_item
        );

        Resources r = fragment.getResources();
        if (hasDraft) {
            adapter.add(r.getString(R.string.editor_save_draft));
            adapter.add(r.getString(R.string.editor_clear_draft));
        } else {
            adapter.add(r.getString(R.string.editor_abandon_work));
        }
        adapter.add(r.getString(R.string.editor_keep_editing));

        alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String key = adapter.getItem(which);
                if (fragment.getResources().getString(R.string.editor_save_draft).equals(key)) {
                    // Exiting after a save waits for draftSaveComplete, and the timeout covers the
                    // case where it never comes.
                    jsInterface.callJsFromModule(QTEXT2_JS_MODULE, "saveDraft");
                    QUtil.safeToast(R.string.editor_saving_draft);
                    fragment.showLoadingView();

                    startSaveTimeout();
                } else if (fragment.getResources().getString(R.string.editor_clear_draft).equals(key)) {
                    confirmClearDraft();
                } else if (fragment.getResources().getString(R.string.editor_abandon_work).equals(key)) {
                    exitEditor();
                }
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * The dialog can't be dismissed by back or an outside touch. After clearDraft is sent, the
     * editor exits at once unless the bridge buffers JS evaluation, in which case the exit waits
     * for onJSQueueEmpty.
     */
    private void confirmClearDraft() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        alertDialogBuilder.setMessage(R.string.clear_draft_message)
            .setCancelable(false)
            .setPositiveButton(R.string.editor_clear_draft,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    jsInterface.callJsFromModule(QTEXT2_JS_MODULE, "clearDraft");

                    if (jsInterface.usesEvalBuffer()) {
                        exitOnJSClear  = true;
                    } else {
                        exitEditor();
                    }
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
            });
        alertDialogBuilder.show();
    }

    private Intent imageSelectImageIntent() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image MIME type can be picked.
        photoPickerIntent.setType("image/*");
        return photoPickerIntent;
    }

    private Intent imageCaptureImageIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        takePictureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
        // The size limit asked of the camera is 512 * 1024 = 524,288 bytes.
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512 * 1024);

        // NOTE: We must first create a temp file where the camera
        //       app will save our captured image.
        editorImage = ImageUtil.INSTANCE.createTempImage(fragment.getActivity());

        // If the temp file can't be created, no output extra is set and onActivityResult has to
        // rely on the data the camera returns.
        if (editorImage != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(editorImage));
        }

        return takePictureIntent;
    }

    /**
     * Only options that some installed app can handle are offered. items and itemStringIds stay
     * parallel, so a tapped index maps back to its string id; if neither option is available, a
     * toast is shown instead of the dialog.
     */
    protected void launchImageMenu() {
        final List<CharSequence> items = new ArrayList<CharSequence>(4);
        final List<Integer> itemStringIds = new ArrayList<Integer>(4);

        if (QUtil.INSTANCE.canServiceIntent(imageSelectImageIntent(), fragment.getActivity())) {
            int rid = R.string.image_pick;
            itemStringIds.add(Integer.valueOf(rid));
            items.add(Quora.context.getString(rid));
        }

        // Only choosing capture builds the capture intent and its temp file.
        if (QUtil.INSTANCE.canServiceIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), fragment.getActivity())) {
            int rid = R.string.image_capture;
            itemStringIds.add(Integer.valueOf(rid));
            items.add(Quora.context.getString(rid));
        }

        if (items.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

            builder.setTitle(Quora.context.getText(R.string.image_dialog_title));
            builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (itemStringIds.get(item).intValue()) {
                        case R.string.image_pick:
                            Intent imagePickerIntent = imageSelectImageIntent();
                            fragment.startActivityForResult(Intent.createChooser(imagePickerIntent, "Select Picture"), SELECT_IMAGE_REQUEST_CODE);
                            break;
                        case R.string.image_capture:
                            Intent cameraInvokeIntent = imageCaptureImageIntent();
                            fragment.startActivityForResult(cameraInvokeIntent, CAPTURE_IMAGE_REQUEST_CODE);
                            break;
                        default:
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            QUtil.safeToast(R.string.no_image_intents);
        }
    }
}
