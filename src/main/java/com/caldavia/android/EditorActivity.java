/*
 * Hosts one editor fragment full-screen and tells the caller how editing ended through one of
 * three result codes. The fragment is chosen once, rich or plain by device model and SDK level,
 * and kept across recreation through the fragment manager. On the first resume it is asked to load
 * content, and after a pause longer than one minute it is asked to check for a draft conflict. The
 * home button, action-bar Up and back all go through an exit dialog while the editor is enabled,
 * and that dialog may queue a draft save or clear on the fragment before leaving. A local
 * "modal_dismiss" broadcast, or a direct onSuccess call, ends the activity with the server
 * response attached.
 */
package com.caldavia.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.caldavia.android.editor.QBaseEditorFragment;
import com.caldavia.android.editor.QPlainEditorFragment;
import com.caldavia.android.editor.QRichEditorFragment;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends QBaseActivity {
	
	protected final static String TAG = EditorActivity.class.getName();
	
	/**
	 * Keys for the result Intent built by onSuccess; LEGACY_EXTRA is also read from the launching
	 * Intent and echoed back unchanged, defaulting to false.
	 */
	public static final String RESPONSE_EXTRA = "serverResponse";
	public static final String LEGACY_EXTRA = "legacyDefaultRefresh";
	
	/**
	 * Result codes for setResult: cancel on back or Up, failure from onFailure, success from
	 * onSuccess with the response attached.
	 */
	public static final int EDITOR_RESULT_CANCEL  = 983223;
	public static final int EDITOR_RESULT_FAILURE = 390823;
	public static final int EDITOR_RESULT_SUCCESS = 430293;
	
	private ViewGroup fragmentContainer;
	private QBaseEditorFragment fragment;
	private View homeButton;
	
	/**
	 * Wall-clock time of the last onPause in milliseconds; 0 means no pause since the current
	 * fragment was created, which onResumeFragments treats as a fresh start.
	 */
	private long paused_timestamp = 0;
	private static final long DRAFT_CONFLICT_CHECK_THREDSHOLD_MS = 60 * 1000; // 1 minute
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.exit_fade);
		setContentView(R.layout.activity_editor);
		
		updateActionBar();
		
		fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
        if (fragmentContainer != null) {
            // A fragment is created and added only on a fresh start; after recreation the fragment
            // manager restores the old one and onRestoreInstanceState reassigns the field, so
            // adding here again would put a second editor in the container.
            if (savedInstanceState == null) {
                fragment = getEditorFragment();
                // The launching Intent's extras become the fragment's arguments as they are.
                fragment.setArguments(getIntent().getExtras());
                
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            }
        }
        
        // Parses the optional "data" extra as JSON; a missing extra or malformed JSON falls back
        // to an empty object, so the activity still finishes with a success result.
        dismissReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String data = null;
				JSONObject responseData = new JSONObject();
				
				if (intent != null) {
					data = intent.getStringExtra("data");
					if (data != null) {
						try {
							responseData = new JSONObject(data);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				onSuccess(responseData);
			}
        };
        
        homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the editor is enabled, leaving goes through the exit dialog, which may
                // prompt to save or discard; otherwise the activity navigates up at once.
                if (fragment.isEditorEnabled()) {
                    showExitDialog(new Runnable() {
                        @Override
                        public void run() {
                            defaultOnUpPressed();
                        }
                    });
                } else {
                    defaultOnUpPressed();
                }
            }
        });
        
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver,
                new IntentFilter("modal_dismiss"));
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads back the fragment stored under the "fragment" key in onSaveInstanceState.
		fragment = (QBaseEditorFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment");
	}
	
	public static boolean richTextEditorEnabled() {
		// A device is excluded when its lowercased model name appears anywhere inside the fixed
		// lowercased list string, so a substring match also counts; rich editing further needs the
		// Ice Cream Sandwich API level or later.
		boolean isExcludedDevice = "HTC Desire V, HTC Incredibl Jiten".toLowerCase(Locale.US).contains(Build.MODEL.toLowerCase(Locale.US));
		return !isExcludedDevice && SDKVersionUtil.hasIceCreamSandwich();
	}
	
	/**
	 * Returns the existing fragment if there is one; only when a new one is built is the pause
	 * timestamp reset, so the next resume fetches content for it instead of checking drafts.
	 */
	private QBaseEditorFragment getEditorFragment() {
		if (fragment == null) {
			paused_timestamp = 0;
            return richTextEditorEnabled() ? new QRichEditorFragment() : new QPlainEditorFragment();
        } else {
        	return fragment;
        }
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		// diff is taken before getEditorFragment can reset paused_timestamp. Example: a resume
		// 90000 ms after the pause exceeds the 60000 threshold and triggers the draft-conflict
		// check, while a 20000 ms pause does nothing.
		long diff = (new Date().getTime()) - paused_timestamp;
		fragment = getEditorFragment();
		
		if (paused_timestamp > 0) {
			QLog.i(TAG, "editor resumed after being paused for " + diff + " milliseconds");
			if (diff > DRAFT_CONFLICT_CHECK_THREDSHOLD_MS) {
				// Check for a draft conflict after a long pause
				fragment.onSaveDraft(false, true, false, null);
			}
		} else {
			// fetch content only if the editor was not paused
			fragment.getContent();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Once set this stays non-zero, so later resumes never refetch content for the same
		// fragment.
		paused_timestamp = (new Date()).getTime();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved under the "fragment" key that onRestoreInstanceState reads back.
		getSupportFragmentManager().putFragment(outState, "fragment", fragment);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected boolean shouldShowSearch() {return false;}
	
	private void showExitDialog(Runnable exitRunnable) {
		// Unchanged content exits without asking; fragments that support drafts get the save,
		// clear or keep dialog; all others get abandon or keep.
		if (fragment.isContentSameAsInitial()) exitRunnable.run();
		else if (fragment.supportsDrafts()) showDraftExitDialog(exitRunnable);
		else showNoDraftExitDialog(exitRunnable);
	}
	
	private void showNoDraftExitDialog(final Runnable exitRunnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		final CharSequence[] opts = new CharSequence[2];
		opts[0] = getString(R.string.editor_abandon_work);
		opts[1] = getString(R.string.editor_keep_editing);
		builder.setItems(opts, new DialogInterface.OnClickListener() {	
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		// Index 0 is abandon; choosing keep editing at index 1 only closes the dialog.
	    		if (which == 0) exitRunnable.run();
	    	}
		});
		builder.show();
	}
	
	private void showDraftExitDialog(final Runnable exitRunnable) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.select_dialog_item);
		// "Save draft" is left out for empty content, which shifts the other items up, so the
		// click handler matches items by text rather than position. Example: for empty content the
		// list is clear then keep, and index 0 means clear.
		if (!fragment.isContentEmpty()) adapter.add(getString(R.string.editor_save_draft));
		adapter.add(getString(R.string.editor_clear_draft));
		adapter.add(getString(R.string.editor_keep_editing));
		alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String option = adapter.getItem(which);
				if (getString(R.string.editor_save_draft).equals(option)) {
					// Nothing exits here; the save runnable, built with exitRunnable, is queued on
					// the fragment to run on its next update. Keep editing matches neither branch
					// and just closes the dialog.
					fragment.setNextUpdateRunnable(fragment.saveDraftRunnable(false, exitRunnable));
				} else if (getString(R.string.editor_clear_draft).equals(option)) {					
					confirmClearDraft(exitRunnable);
				}
			}
		});
		alertDialogBuilder.show();
	}

	private void confirmClearDraft(final Runnable exitRunnable) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must press clear or cancel; clearing is likewise queued on
		// the fragment together with exitRunnable.
		alertDialogBuilder
		.setMessage(R.string.clear_draft_message)
		.setCancelable(false)
		.setPositiveButton(R.string.editor_clear_draft,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					fragment.setNextUpdateRunnable(fragment.clearDraftRunnable(exitRunnable));
				}
			})
		.setNegativeButton(R.string.alert_dialog_cancel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});		
		alertDialogBuilder.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Same rule as the home button: a dialog while the editor is enabled, otherwise
			// straight up.
			if (fragment.isEditorEnabled()) {
				showExitDialog(new Runnable() {
					@Override
					public void run() {
						defaultOnUpPressed();
					}
				});
			} else {
				defaultOnUpPressed();
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	protected void defaultOnUpPressed() {
		// This is called when the Home (Up) button is pressed
		// in the action bar.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		// A null parent intent, as when no parent activity is declared, takes the else branch and
		// simply finishes with a cancel result.
		if (upIntent != null && NavUtils.shouldUpRecreateTask(this, upIntent)) {    
			// This activity is NOT part of this app's task, so create a new task
			// when navigating up, with a synthesized back stack.
			setResult(EDITOR_RESULT_CANCEL);
			TaskStackBuilder.create(this)
			.addNextIntentWithParentStack(upIntent)
			.startActivities();
		} else {
			// This activity is part of this app's task, so simply
			// navigate up to the logical parent activity.
			setResult(EDITOR_RESULT_CANCEL);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back follows the same dialog rule but leaves through defaultOnBackPressed, which sets
		// the cancel result before the default back handling.
		if (fragment.isEditorEnabled()) {
			showExitDialog(new Runnable() {
				@Override
				public void run() {
					defaultOnBackPressed();
				}
			});
		} else {
			defaultOnBackPressed();
		}
	}
	
	public void finish(){
		super.finish();
		// Set after super.finish so this exit animation replaces the default transition for the
		// close.
		overridePendingTransition(R.anim.exit_fade, R.anim.abc_slide_out_bottom);
		// The same check chose QRichEditorFragment in getEditorFragment, so the cast matches the
		// hosted fragment.
		if(richTextEditorEnabled()){
			fragmentContainer.removeAllViews(); // Detach the web view before stopping it
			((QRichEditorFragment)fragment).stopWebview();
		}
	}
	
	protected void defaultOnBackPressed() {
		setResult(EDITOR_RESULT_CANCEL);
		super.onBackPressed();
	}
	
	public void onSuccess(JSONObject response){
		Intent data = new Intent();
		// The legacy flag from the launching Intent is echoed back, and the response is stored as
		// a JSON string under RESPONSE_EXTRA.
		data.putExtra(LEGACY_EXTRA, getIntent().getBooleanExtra(LEGACY_EXTRA, false));
		data.putExtra(RESPONSE_EXTRA, response.toString());
		setResult(EDITOR_RESULT_SUCCESS, data);
		finish();
	}
	
	public void onFailure(){
		// No data is attached on failure; the caller sees only the failure code.
		setResult(EDITOR_RESULT_FAILURE);
		finish();
	}

}
