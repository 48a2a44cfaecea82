/*
 * A toolbar of formatting buttons for the rich editor that shows or hides groups of buttons
 * according to a format name and sends button presses to the page's JavaScript through
 * jsInterface. onFinishInflate looks up the buttons and attaches their listeners, so setFragment
 * and setJsInterface must be called before any button is tapped. updateAvailableControls picks the
 * text or details format, and handleControlBar maps it to one of four levels. updateButtonsState
 * copies the page's reported state into the buttons' selected flags, and toggle buttons flip that
 * state locally when pressed; the state object is static and shared by every toolbar instance. The
 * mention and image buttons start other activities through the fragment, each with its own request
 * code.
 */
package com.caldavia.android.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.caldavia.android.ContentActivity;
import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.model.QHost;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QTextToolbarView extends LinearLayout{

	private static final String TAG = "QEditorToolbar";

	// The details and text format strings are simple names, e.g. "plaintext" or "basic"
	private enum Format {
		/**
		 * handleControlBar upper-cases and trims the format string before matching these names, so
		 * "basic" and " Basic " both give BASIC; any other value falls back to PLAINTEXT.
		 */
		PLAINTEXT, BASIC, LIMITED, ADVANCED
	};

	/**
	 * Each array holds view ids shown or hidden together: BASIC shows only this group, LIMITED
	 * this and the next, and ADVANCED all three.
	 */
	private int[] basicButtons = {
			R.id.richeditor_bold,
			R.id.richeditor_italic,
			R.id.richeditor_underline,
			R.id.richeditor_mention
	};

	private int[] limitedButtons = {
			R.id.richeditor_insert_image
	};

	private int[] advancedButtons = {
			R.id.richeditor_heading,
			R.id.richeditor_horizontal_rule,
			R.id.richeditor_blockquote,
			R.id.richeditor_unordered_list,
			R.id.richeditor_ordered_list
	};

	/**
	 * Null until handleControlBar first runs.
	 */
	private Format currentFormat = null;

	private boolean isActionBarStyle = false;
	private boolean limited = false;
	protected static final String DETAILS = "details";
	/**
	 * Until setDetailsFormat or setTextFormat is called, these values match no Format name, so
	 * handleControlBar logs an error and treats them as PLAINTEXT.
	 */
	protected String detailsFormat = "";
	private static final String TEXT = "text";
	protected String textFormat = "";

	// Buttons
	private ImageButton boldButton;
	private ImageButton italicButton;
	private ImageButton underlineButton;
	private ImageButton headingButton;
	private ImageButton blockquoteButton;
	private ImageButton unorderedListButton;
	private ImageButton orderedListButton;

	// Button JS names
	private static final String HORIZONTAL_RULE_BUTTON = "horizontalRule";
	private static final String BOLD_BUTTON = "bold";
	private static final String ITALIC_BUTTON = "italic";
	private static final String UNDERLINE_BUTTON = "underline";
	private static final String HEADING_BUTTON = "heading";
	private static final String BLOCKQUOTE_BUTTON = "blockquote";
	private static final String UNORDERED_LIST_BUTTON = "unorderedList";
	private static final String ORDERED_LIST_BUTTON = "orderedList";

	public static final String SEARCH_BAR_INITIALLY_VISIBLE = "searchBarInitiallyVisible";
	public static final String SEARCH_HINT = "SEARCH_HINT";

	/**
	 * Static, so it is shared by every toolbar instance; updateButtonsState replaces it whole, and
	 * updateButtonOnPress writes toggles into whichever object is current.
	 */
	private static JSONObject buttonsState = new JSONObject();
	/**
	 * Stays null if no Activity is found in the context chain during onFinishInflate.
	 */
	private Vibrator vibrator;

	private QRichEditorFragment fragment;
	private QRichEditorFragment.QRichEditorJSInterface jsInterface;

	// Request codes for mention link and capture/select image
	private static final int MENTION_REQUEST_CODE = 66;
	/**
	 * Passed to fragment.startActivityForResult so the mention, gallery and camera results can be
	 * told apart by code.
	 */
	private static final int SELECT_IMAGE_REQUEST_CODE = 64;
	private static final int CAPTURE_IMAGE_REQUEST_CODE = 65;

	public QTextToolbarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public QTextToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QTextToolbarView(Context context) {
		super(context);
	}

	public void setIsActionBarStyle(boolean isActionBarStyle) {
		this.isActionBarStyle = isActionBarStyle;
	}

	public void setJsInterface(QRichEditorFragment.QRichEditorJSInterface jsInterface) {
		this.jsInterface = jsInterface;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// Button references must be found before listeners are attached, since
		// setupButtonListeners calls methods on those fields.
		setupButtonReferences();

		setupButtonListeners();

		Activity activity = getActivity();
		if (activity != null) {
			vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	public void setFragment(QRichEditorFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Set the text format
	 * @param format string describing format
	 */
	public void setTextFormat(String format) {
		textFormat = format;
	}

	public void setDetailsFormat(String format) {
		detailsFormat = format;
	}

	private Activity getActivity() {
		Context context = getContext();
		// Walks down the base contexts of each ContextWrapper until an Activity is found; returns
		// null when the chain ends without one.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	private void setupButtonReferences() {
		boldButton = (ImageButton) findViewById(R.id.richeditor_bold);
		italicButton = (ImageButton)findViewById(R.id.richeditor_italic);
		underlineButton = (ImageButton)findViewById(R.id.richeditor_underline);
		headingButton = (ImageButton)findViewById(R.id.richeditor_heading);
		blockquoteButton = (ImageButton)findViewById(R.id.richeditor_blockquote);
		unorderedListButton = (ImageButton)findViewById(R.id.richeditor_unordered_list);
		orderedListButton = (ImageButton)findViewById(R.id.richeditor_ordered_list);
	}

	/**
	 * Update the controlbar to reflect the format of the given container
	 */
	public void updateAvailableControls(String container) {
		// A container other than "text" or "details" leaves the toolbar as it is.
		if (TEXT.equals(container)) {
			handleControlBar(textFormat);
		} else if (DETAILS.equals(container)) {
			handleControlBar(detailsFormat);
		}
	}

	/**
	 * Handle showing and hiding the correct controls for the control bar
	 */
	private void handleControlBar(String format) {
		try {
			// valueOf throws for an unknown name and toUpperCase throws for null; both land in the
			// catch, which falls back to PLAINTEXT. Example: "limited " becomes LIMITED, while
			// "rich" hides the toolbar.
			currentFormat = Format.valueOf(Format.class, format.toUpperCase(Locale.US).trim());
		} catch (Exception e) {
			QLog.e(TAG, "The format is uninitialized.", e);
			currentFormat = Format.PLAINTEXT;
		}

		switch (currentFormat) {
		case PLAINTEXT:
			// PLAINTEXT hides the whole bar without changing individual buttons, so their last
			// visibility returns if a later format shows the bar again.
			setVisibility(GONE);
			break;
		case BASIC:
			setVisibility(VISIBLE);
			setButtonVisibility(basicButtons, VISIBLE);
			setButtonVisibility(limitedButtons, GONE);
            setButtonVisibility(advancedButtons, GONE);
			break;
		case LIMITED:
			setVisibility(VISIBLE);
			setButtonVisibility(basicButtons, VISIBLE);
			setButtonVisibility(limitedButtons, VISIBLE);
			setButtonVisibility(advancedButtons, GONE);
			break;
		// Only ADVANCED reaches this branch, since the catch above guarantees a Format.
		default:
			setVisibility(VISIBLE);
			setButtonVisibility(basicButtons, VISIBLE);
			setButtonVisibility(limitedButtons, VISIBLE);
			setButtonVisibility(advancedButtons, VISIBLE);
			break;
		}
	}

	/**
	 * Set all the buttons in the given buttonIds to the desired visibility state
	 */
	private void setButtonVisibility(int[] buttons, int visibility) {
		for (int i = 0; i < buttons.length; i++) {
			// Each id is looked up in this view, so every id in the arrays must exist in the
			// inflated layout.
			QTextToolbarView.this.findViewById(buttons[i]).setVisibility(visibility);
		}
	}

	/**
	 * Later presses toggle from the values in this object; a missing key counts as not selected.
	 */
	public void updateButtonsState(JSONObject buttonsState) {
		QTextToolbarView.buttonsState = buttonsState;
		boldButton.setSelected(buttonsState.optBoolean(BOLD_BUTTON, false));
		italicButton.setSelected(buttonsState.optBoolean(ITALIC_BUTTON, false));
		underlineButton.setSelected(buttonsState.optBoolean(UNDERLINE_BUTTON, false));
		headingButton.setSelected(buttonsState.optBoolean(HEADING_BUTTON, false));
		blockquoteButton.setSelected(buttonsState.optBoolean(BLOCKQUOTE_BUTTON, false));
		unorderedListButton.setSelected(buttonsState.optBoolean(UNORDERED_LIST_BUTTON, false));
		orderedListButton.setSelected(buttonsState.optBoolean(ORDERED_LIST_BUTTON, false));
	}

	/**
	 * vibrator must be non-null, so this needs the Activity lookup in onFinishInflate to have
	 * succeeded. Example: with bold stored as true, pressing bold deselects the button, stores
	 * false and returns false.
	 */
	private boolean updateButtonOnPress(ImageButton button, String buttonId) {
		// Vibrate (short)
		vibrator.vibrate(50);
		// Toggle the button's selection and store it in the buttons state json
		boolean buttonState = !buttonsState.optBoolean(buttonId, false);
		button.setSelected(buttonState);
		try {
			// A failed put is only logged; the button keeps its new selection even though the
			// stored state does not change.
			buttonsState.put(buttonId, buttonState);
		} catch (JSONException e) {
			QLog.e(TAG, "Button json issue", e);
		}
		return buttonState;
	}

	public void setupButtonListeners() {
		// These listeners both call JavaScript and toggle the stored state; the horizontal rule
		// listener below only calls JavaScript.
		boldButton.setOnClickListener(new FormatOnClickListener(BOLD_BUTTON, true));
		italicButton.setOnClickListener(new FormatOnClickListener(ITALIC_BUTTON, true));
		underlineButton.setOnClickListener(new FormatOnClickListener(UNDERLINE_BUTTON, true));

		if (limited) {
			headingButton.setVisibility(View.GONE);
		} else {
			// The heading listener toggles first and passes the new state as a second argument;
			// super.onClick then runs with no format string, so it only refreshes the action bar
			// when needed.
			headingButton.setOnClickListener(new FormatOnClickListener() {
				public void onClick(View v) {
					boolean headingButtonState = updateButtonOnPress(headingButton, HEADING_BUTTON);
					// Custom jsinterface call for heading
					jsInterface.callJs(HEADING_BUTTON, String.valueOf(headingButtonState));
					super.onClick(v);
				}
			});
		}

		ImageButton hr = (ImageButton)findViewById(R.id.richeditor_horizontal_rule);
		if (limited) {
			hr.setVisibility(View.GONE);
		} else {
			hr.setOnClickListener(new FormatOnClickListener(HORIZONTAL_RULE_BUTTON));
		}

		if (limited) {
			blockquoteButton.setVisibility(View.GONE);
		} else {
			blockquoteButton.setOnClickListener(new FormatOnClickListener(BLOCKQUOTE_BUTTON, true));
		}

		if (limited) {
			unorderedListButton.setVisibility(View.GONE);
		} else {
			unorderedListButton.setOnClickListener(new FormatOnClickListener(UNORDERED_LIST_BUTTON, true));
		}

		if (limited) {
			orderedListButton.setVisibility(View.GONE);
		} else {
			orderedListButton.setOnClickListener(new FormatOnClickListener(ORDERED_LIST_BUTTON, true));
		}

		// Mention and Image - always enabled
		ImageButton mention = (ImageButton)findViewById(R.id.richeditor_mention);
		// Opens ContentActivity on the add-link API path with search settings; the result returns
		// to the fragment under MENTION_REQUEST_CODE, so fragment must be set.
		mention.setOnClickListener(new FormatOnClickListener() {
		    public void onClick(View v) {
		    	String url =  QHost.baseURLWithPath("/api/mobile_add_link");

				Intent data = new Intent(fragment.getActivity(), ContentActivity.class)
		    	.putExtra("url", url)
		    	.putExtra(SEARCH_BAR_INITIALLY_VISIBLE, true)
		        .putExtra(SEARCH_HINT, Quora.context.getString(R.string.mention_hint))
		        .putExtra("showSearch", false);

				fragment.startActivityForResult(data, MENTION_REQUEST_CODE);
		    }
		  });

		ImageButton ib = (ImageButton)findViewById(R.id.richeditor_insert_image);
		ib.setOnClickListener(new FormatOnClickListener() {
			public void onClick(View v) {
				launchImageMenu();
			}
		});
	}

	private Intent imageSelectImageIntent() {
		Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
		imageIntent.setType("image/*");
		return imageIntent;
	}

	private Intent imageCaptureImageIntent() {
		Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Quality and duration extras are set to 0, and the size limit is 512 * 1024 = 524288
		// bytes; an output file is added only when a temp file could be created.
		imageIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		imageIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
		imageIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512 * 1024); // .5MB
		File tempFile = ImageUtil.INSTANCE.createTempImage(getContext());
		if (tempFile != null) {
			imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		}
		// Each call creates a new temp file and hands it to the fragment, even when it is null.
		// launchImageMenu calls this only when capture is selected, so the fragment keeps the
		// file from that call.
		fragment.setEditorImage(tempFile);
		return imageIntent;
	}

	/* returns true if intent can be serviced */
	private boolean canServiceIntent(Intent intent) {
		// getActivity() must return an Activity here; resolveActivity returning null means no
		// installed app handles the intent.
		final PackageManager packageManager = getActivity().getPackageManager();
		if (packageManager.resolveActivity(intent, 0) == null) {
			return false;
		}
		return true;
	}

	/*
	 * Provide menu of choices for adding an image: pick from gallery or capture
	 * new image
	 */
	protected void launchImageMenu() {
		// itemRIds runs parallel to items, so a dialog index maps back to the string resource for
		// its action; with only a camera available, index 0 maps to image_capture.
		List<CharSequence> items = new ArrayList<CharSequence>(4);
		final List<Integer> itemRIds = new ArrayList<Integer>(4);
		if (canServiceIntent(imageSelectImageIntent())) {
			int rid = R.string.image_pick;
			itemRIds.add(rid);
			items.add(Quora.context.getString(rid));
		}
		// Capture is probed with a plain capture intent, so the check creates no temp file and
		// leaves the fragment's image unchanged.
		if (canServiceIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE))) {
			int rid = R.string.image_capture;
			itemRIds.add(rid);
			items.add(Quora.context.getString(rid));
		}

		if (items.size() > 0 ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(Quora.context.getText(R.string.image_dialog_title));
			builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (itemRIds.get(item)) {
					case R.string.image_pick:
						Intent intent = imageSelectImageIntent();
						fragment.startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE_REQUEST_CODE);
						break;
					case R.string.image_capture:
						// The capture intent is built only here, so the temp file is created and
						// given to the fragment only after the user picks capture.
						fragment.startActivityForResult(imageCaptureImageIntent(), CAPTURE_IMAGE_REQUEST_CODE);
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
            // With neither gallery nor camera available, a short toast is shown instead of an
            // empty dialog.
            CharSequence text = Quora.context.getString(R.string.no_image_intents);
    	    int duration = Toast.LENGTH_SHORT;
    	    Toast toast = Toast.makeText(Quora.context, text, duration);
    	    toast.show();
		}
	}

	/* Click listener that dispatches to javascript by default */
	private class FormatOnClickListener implements OnClickListener {
		/**
		 * Null when the no-argument constructor is used; onClick then skips the JavaScript call,
		 * and with isStateful false it skips the toggle too.
		 */
		private String formatString;
		private Boolean isStateful = false; // default to false

		private FormatOnClickListener() {
			super();
		}

		private FormatOnClickListener(final String format) {
			this.formatString = format;
			this.isStateful = false;
		}

		private FormatOnClickListener(final String format, final boolean isStateful) {
			this.formatString = format;
			this.isStateful = isStateful;
		}

		public void onClick(View v) {
			// Takes care of the case where the toolbar is the action bar: invalidate the action bar so that the correct buttons show
			if (isActionBarStyle) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.invalidateOptionsMenu();
				}
			}
			// Call Javascript
			if (formatString != null) {
				jsInterface.callJs(formatString);
			}

			// The toggle runs after the JavaScript call, so the page gets the command before the
			// stored state flips; the cast requires the clicked view to be an ImageButton.
			if (v != null && isStateful) {
				updateButtonOnPress((ImageButton) v, formatString);
			}
		}
	}
}
