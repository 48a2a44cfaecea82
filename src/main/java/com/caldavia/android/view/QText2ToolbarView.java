/*
 * Builds the editor toolbar from JSON button lists sent by the JS side and switches between the
 * resulting toolbar levels. updateToolbar runs on the UI thread and keys each list by hashButtons.
 * It builds a level only the first time a key is seen, either a link-entry bar or a row of
 * icon-font buttons, and caches it in hashToToolbarLevel. It then switches to that level,
 * instantly or by sliding it up or down, and applies each button's pressed and disabled flags.
 * Most button taps go back to JS through jsInterface, the image button goes to
 * imageSelectorHandler, and the done button goes to the activity's right-button listener.
 */
package com.caldavia.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavia.android.QBaseActivity;
import com.caldavia.android.R;
import com.caldavia.android.model.JSBridge;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.util.KeyboardUtil;
import com.caldavia.android.util.QOnClickListener;
import com.caldavia.android.util.PauseClickListenerUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QText2ToolbarView extends RelativeLayout {
    private static final String TAG = "QEditorToolbar";
    /**
     * Milliseconds, passed to setDuration on both the outgoing and the incoming
     * TranslateAnimation, so the two slides finish together.
     */
    private static final int ANIMATION_TIME = 250;
    /**
     * Milliseconds of haptic feedback on every accepted toolbar tap.
     */
    private static final int BUTTON_VIBRATE_TIME = 50;

    // Button/icon mappings
    // Mapping from button name to button icon
    static final Map<String, Character> buttonNameToCharacter = new HashMap<String, Character>() {
        {
            put("bold", '\uf100');
            put("italic", '\uf101');
            put("ordered_list", '\uf102');
            put("unordered_list", '\uf103');
            put("link", '\uf107');
            put("image", '\uf106');
            put("mention", '\uf108');
            put("code", '\uf110');
            put("math", '\uf111');
            put("undo", '\uf112');
            put("redo", '\uf113');
            put("indent", '\uf104');
            put("deindent", '\uf105');
            put("quote", '\uf109');
            put("overflow_show", '\uf115');
            put("overflow_hide", '\uf114');
        }
    };

    // Mapping from button name to button's view ID
    static final Map<String, Integer> buttonNameToId = new HashMap<String, Integer>() {
        {
            put("bold", QUtil.getNewViewId());
            put("italic", QUtil.getNewViewId());
            put("underline", QUtil.getNewViewId());
            put("unordered_list", QUtil.getNewViewId());
            put("ordered_list", QUtil.getNewViewId());
            put("link", QUtil.getNewViewId());
            put("image", QUtil.getNewViewId());
            put("mention", QUtil.getNewViewId());
            put("code", QUtil.getNewViewId());
            put("math", QUtil.getNewViewId());
            put("undo", QUtil.getNewViewId());
            put("redo", QUtil.getNewViewId());
            put("indent", QUtil.getNewViewId());
            put("deindent", QUtil.getNewViewId());
            put("quote", QUtil.getNewViewId());
            put("overflow_show", QUtil.getNewViewId());
            put("overflow_hide", QUtil.getNewViewId());
        }
    };
    /**
     * Fixed ids let the link bar's RelativeLayout rules reference siblings, and let the link field
     * and checkbox be found again with findViewById.
     */
    private static final int linkInputId = QUtil.getNewViewId();
    private static final int linkTextId = QUtil.getNewViewId();
    private static final int citeCheckId = QUtil.getNewViewId();
    private static final int citeTextId = QUtil.getNewViewId();
    private static final int doneButtonId = QUtil.getNewViewId();
    /**
     * Static, so it is shared by all instances: a done button created later by any toolbar follows
     * the last value set here.
     */
    private static boolean shouldShowDoneButton = false;

    /**
     * Lets the host handle image picking natively instead of sending an "image" click to JS.
     */
    public interface ImageSelectorHandler {
        public void handleImageSelect();
    }

    // Toolbar-related data structures.
    // Mapping from buttons layout's hash to toolbar's view
    private Map<Integer, View> hashToToolbarLevel;
    // Currently active toolbar
    private View currentToolbarLevel;

    // UI ivars
    private Vibrator vibrator;
    /**
     * True from the start of a slide until the outgoing animation ends. While set, button taps are
     * ignored and new level switches are skipped.
     */
    private boolean currentlyAnimating = false;

    private QWebViewFragment fragment;
    private ImageSelectorHandler imageSelectorHandler;

    private JSBridge jsInterface;

    public QText2ToolbarView(Context context) {
        super(context);
    }

    public QText2ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QText2ToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the bridge used to call into JS.
     */
    public void setJsInterface(JSBridge jInterface) {
        jsInterface = jInterface;
    }

    @Override
    public void onFinishInflate() {
        // The vibrator is only obtained when an activity can be found at inflation time; the click
        // handlers use it unconditionally.
        QBaseActivity activity = getActivity();
        if (activity != null) {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // The cache is created only here, so the view is expected to be inflated from a layout
        // before updateToolbar or setDoneButtonVisibility is called.
        hashToToolbarLevel = new HashMap<Integer, View>();
        super.onFinishInflate();
    }

    public void setFragment(QWebViewFragment f) {
        fragment = f;
    }

    public void setImageSelectorHandler(ImageSelectorHandler handler) {
        imageSelectorHandler = handler;
    }

    /**
     * Prefers the fragment's activity. Without one, it walks the ContextWrapper chain through
     * getBaseContext until it reaches an Activity, and returns null if the chain ends first. The
     * result is cast to QBaseActivity, so the hosting activity must be one.
     */
    private QBaseActivity getActivity() {
        if (fragment == null || fragment.getActivity() == null) {
            Context context = getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (QBaseActivity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        } else {
            return (QBaseActivity) fragment.getActivity();
        }
    }

    /**
     * Concatenates the names in order and hashes the string; for example, bold then italic hashes
     * "bolditalic". Pressed and disabled flags are ignored, so the same list with new states
     * reuses its cached level. On a JSON error, the names read so far are hashed.
     */
    private int hashButtons(JSONArray buttons) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < buttons.length(); i++) {
                sb.append(buttons.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            QLog.e(TAG, "Bad button inflate", e);
        }
        return sb.toString().hashCode();
    }

    /**
     * Builds one level, caches it under the given hash and attaches it as a child. A new child
     * starts visible, so the caller hides it when it must not show yet.
     */
    private View createNewToolbar(JSONArray buttons, int hash) {
        RelativeLayout wrapperLayout = new RelativeLayout(getActivity());
        LayoutParams lpWrapper = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        wrapperLayout.setLayoutParams(lpWrapper);
        // A list whose first entry is "link_input" becomes the link-entry bar; the rest of that
        // list is not read.
        if (isLinkBar(buttons)) {
            createNewLinkInput(wrapperLayout);
            hashToToolbarLevel.put(hash, wrapperLayout);
            addView(wrapperLayout);
        } else {
            boolean foundHide = false;
            LinearLayout leftLayout = new LinearLayout(getActivity());
            LayoutParams lpLeft = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lpLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            leftLayout.setLayoutParams(lpLeft);
            LinearLayout rightLayout = new LinearLayout(getActivity());
            LayoutParams lpRight = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lpRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightLayout.setLayoutParams(lpRight);
            rightLayout.setHorizontalGravity(Gravity.RIGHT);
            // Buttons go to the left group until a "space" entry, and everything after it goes to
            // the right-aligned group. For example, bold, italic, space, undo gives bold and
            // italic on the left and undo on the right.
            LinearLayout currentLayout = leftLayout;
            try {
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject curButton = buttons.getJSONObject(i);
                    String buttonName = curButton.getString("name");
                    Boolean hasGrayBackground = curButton.optBoolean("grayBackground");
                    // A level that carries an overflow_hide button gets no done button.
                    if ("overflow_hide".equalsIgnoreCase(buttonName)) {
                        foundHide = true;
                    }
                    if ("space".equalsIgnoreCase(buttonName)) {
                        currentLayout = rightLayout;
                    } else {
                        Button button = createNewButton(buttonName, hasGrayBackground);
                        currentLayout.addView(button);
                    }
                }
            } catch (JSONException e) {
                QLog.e(TAG, "Json error creating toolbar layout", e);
            }
            wrapperLayout.addView(leftLayout);
            if (!foundHide) {
                // The done button is centred horizontally, between the left and right groups.
                wrapperLayout.addView(createNewDoneButton());
            }
            wrapperLayout.addView(rightLayout);
            hashToToolbarLevel.put(hash, wrapperLayout);
            addView(wrapperLayout);
        }
        return wrapperLayout;
    }

    /**
     * Builds a 100dp button at toolbar height, labelled with the activity's right-button text.
     * Taps go through PauseClickListenerUtil to onRightButtonPressed.
     */
    private View createNewDoneButton() {
        Button textDone = new Button(getActivity());
        LayoutParams lpTextDone = new LayoutParams(MetricsUtil.dpToPx(100),
                getResources().getDimensionPixelSize(R.dimen.toolbar_height));
        textDone.setBackgroundResource(R.drawable.richeditor2_done_btn_selector);
        lpTextDone.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textDone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textDone.setPadding(0, 0, 0, 0);
        textDone.setTextColor(Color.WHITE);
        textDone.setId(doneButtonId);
        textDone.setLayoutParams(lpTextDone);
        textDone.setGravity(Gravity.CENTER);
        textDone.setText(getActivity().getRightButtonText());
        PauseClickListenerUtil.INSTANCE.setPauseClickListener(textDone, new QOnClickListener() {
            @Override
            public void onClick(View v) {
                onRightButtonPressed(v);
            }
        });
        // Starts hidden unless the shared flag was last set to VISIBLE.
        if (!shouldShowDoneButton) {
            textDone.setVisibility(GONE);
        }
        return textDone;
    }

    /**
     * Reuses the host activity's own right-button action; an activity must be reachable here.
     */
    private void onRightButtonPressed(View v) {
        QBaseActivity activity = getActivity();
        activity.getRightButtonListener().onClick(v);
    }

    /**
     * Only VISIBLE sets the shared flag, so INVISIBLE and GONE both hide done buttons created
     * later. Existing done buttons in this toolbar's cached levels get the exact value passed.
     * Link bars and overflow levels have no done button, so findViewById returns null and they are
     * skipped.
     */
    public void setDoneButtonVisibility(int visible) {
        shouldShowDoneButton = (visible == VISIBLE);
        for (View v : hashToToolbarLevel.values()) {
            View doneButton = v.findViewById(doneButtonId);
            if (doneButton != null) {
                doneButton.setVisibility(visible);
            }
        }
    }

    /**
     * Lays out, left to right, a link glyph, a single-line URL field, a citation checkbox and a
     * "cite" label pinned to the right. The field's LEFT_OF rule names the checkbox before it is
     * added; RelativeLayout resolves these rules at layout time.
     */
    private View createNewLinkInput(final RelativeLayout wrapperLayout) {
        final Resources r = getResources();
        final TextView textLink = new TextView(getActivity());
        LayoutParams lpTextLinkView = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTextLinkView.setMargins(MetricsUtil.dpToPx(6.25f), 0, 0, 0);
        textLink.setId(linkTextId);
        textLink.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textLink.setText(String.valueOf(buttonNameToCharacter.get("link")));
        textLink.setTypeface(getActivity().getQIconFont());
        textLink.setTextColor(r.getColor(R.color.button_blue));
        lpTextLinkView.addRule(RelativeLayout.CENTER_VERTICAL);
        lpTextLinkView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLink.setLayoutParams(lpTextLinkView);
        wrapperLayout.addView(textLink);

        final EditText editText = new EditText(getActivity());
        LayoutParams lpEditText = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpEditText.addRule(RelativeLayout.LEFT_OF, citeCheckId);
        lpEditText.addRule(RelativeLayout.RIGHT_OF, linkTextId);
        lpEditText.setMargins(MetricsUtil.dpToPx(2.5f), MetricsUtil.dpToPx(5), MetricsUtil.dpToPx(5), MetricsUtil.dpToPx(5.5f));
        lpEditText.addRule(RelativeLayout.CENTER_VERTICAL);
        editText.setLayoutParams(lpEditText);
        int editTextPadding = MetricsUtil.dpToPx(5);
        editText.setPadding(editTextPadding, editTextPadding, editTextPadding, editTextPadding);
        editText.setHint(r.getString(R.string.link_hint));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        editText.setId(linkInputId);
        editText.setSingleLine(true);
        editText.setBackgroundDrawable(null);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME Done action submits; other editor actions return false and are left
                // to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    // The payload is {"url": field text} plus "isCitation" when the checkbox is
                    // found.
                    JSONObject linkInfo = new QJSONObject();
                    try {
                        linkInfo.put("url", v.getText().toString());
                        // Looked up from this toolbar at submit time; by then the checkbox has
                        // been added to the same wrapper.
                        CheckBox citationBox = findViewById(citeCheckId);
                        if (citationBox != null) {
                            linkInfo.put("isCitation", citationBox.isChecked());
                        }

                        // Unlike button clicks, these arguments are passed already as JSON-literal
                        // text: the action name in quotes and the payload serialized.
                        jsInterface.callJsFromModule(true, "qtext2", "handleToolbarAction", new String[] { "\"linkInput\"", linkInfo.toString() });
                        // Clears the field for the next link and hands focus back to the web view,
                        // so the fragment must be set before a submit.
                        editText.setText("");
                        fragment.getWebview().requestFocus();
                    } catch (JSONException e) {
                        QLog.e(TAG, "Error in link submit", e);
                    }
                }
                return handled;
            }
        });
        wrapperLayout.addView(editText);

        final CheckBox checkboxCite = new CheckBox(getActivity());
        LayoutParams lpCheckbox = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpCheckbox.setMargins(0, 0, MetricsUtil.dpToPx(5), 0);
        checkboxCite.setId(citeCheckId);
        checkboxCite.setButtonDrawable(R.drawable.link_checkbox_selector);
        checkboxCite.setPadding(0, MetricsUtil.dpToPx(10), 0, 0);
        lpCheckbox.addRule(RelativeLayout.LEFT_OF, citeTextId);
        lpCheckbox.addRule(RelativeLayout.CENTER_VERTICAL);
        checkboxCite.setLayoutParams(lpCheckbox);
        wrapperLayout.addView(checkboxCite);

        final TextView textCite = new TextView(getActivity());
        LayoutParams lpTextView = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Makes the "cite" label a second tap target that toggles the checkbox through
        // performClick.
        textCite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxCite.performClick();
            }
        });
        textCite.setClickable(true);
        textCite.setId(citeTextId);
        textCite.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textCite.setPadding(0, 0, MetricsUtil.dpToPx(10), 0);
        lpTextView.addRule(RelativeLayout.CENTER_VERTICAL);
        lpTextView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textCite.setLayoutParams(lpTextView);
        textCite.setText(r.getText(R.string.cite));
        wrapperLayout.addView(textCite);

        return wrapperLayout;
    }

    /**
     * Every toolbar button is a glyph from the icon font at a fixed width and the toolbar height.
     * Its id comes from buttonNameToId, so updateButtonPressStates can find it later by name.
     */
    private Button createNewButton(String name, boolean hasGrayBackground) {
        Button button = new Button(getActivity());
        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.toolbar_button_width),
                getResources().getDimensionPixelSize(R.dimen.toolbar_height));

        if (hasGrayBackground) {
            button.setBackgroundResource(R.drawable.richeditor2_gray_btn_selector);
        } else {
            button.setBackgroundResource(R.drawable.richeditor2_btn_selector);
        }

        button.setTypeface(getActivity().getQIconFont());
        button.setText("" + buttonNameToCharacter.get(name));
        button.setId(buttonNameToId.get(name));
        button.setLayoutParams(lpButton);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);

        if (SDKVersionUtil.hasLollipop()) { // removes the pressed-state elevation animation
            button.setStateListAnimator(null);
        }

        final String fName = name;
        // Every button except image reports ("click", name) to the JS module; image goes to the
        // native handler.
        if (!"image".equalsIgnoreCase(name)) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps during a slide are dropped, so no action fires while two levels are
                    // moving.
                    if (!currentlyAnimating) {
                        vibrator.vibrate(BUTTON_VIBRATE_TIME);
                        jsInterface.callJsFromModule("qtext2", "handleToolbarAction", new String[] { "click", fName });
                    }
                }
            });
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!currentlyAnimating) {
                        vibrator.vibrate(BUTTON_VIBRATE_TIME);
                        // Without a handler, the tap only logs an error.
                        if (imageSelectorHandler != null) {
                            imageSelectorHandler.handleImageSelect();
                        } else {
                            QLog.e(TAG, "No image selection handler", null);
                        }
                    }
                }
            });
        }
        return button;
    }

    /**
     * An empty list makes getJSONObject(0) throw; the exception is swallowed, so the list counts
     * as a normal bar.
     */
    private boolean isLinkBar(JSONArray buttons) {
        boolean isLink = false;
        try {
            isLink = "link_input".equalsIgnoreCase(buttons.getJSONObject(0).getString("name"));
        } catch (JSONException e) { }
        return isLink;
    }

    /**
     * Missing "pressed" and "disabled" flags default to false through optBoolean. "space" entries
     * and names without an id are skipped, and lookups stay within the given level.
     */
    private void updateButtonPressStates(JSONArray buttons, View toolbarLevel) {
        JSONObject curButton;
        String buttonName;
        Boolean isPressed;
        Boolean isDisabled;
        try {
            for (int i = 0; i < buttons.length(); i++) {
                curButton = buttons.getJSONObject(i);
                buttonName = curButton.optString("name");
                isPressed = curButton.optBoolean("pressed");
                isDisabled = curButton.optBoolean("disabled");
                if ("space".equalsIgnoreCase(buttonName))
                    continue;
                if (!buttonNameToId.containsKey(buttonName))
                    continue;
                View button = toolbarLevel.findViewById(buttonNameToId.get(buttonName));
                if (button != null) {
                    // Pressed buttons are selected and drawn in the blue colour; unpressed ones
                    // use the grey colour.
                    button.setSelected(isPressed);
                    if (button instanceof Button) {
                        Resources r = getResources();
                        ((Button) button).setTextColor(isPressed ? r.getColor(R.color.button_blue) : r.getColor(R.color.toolbar_button_grey));
                    }
                    // Disabled buttons are dimmed to half opacity and stop taking taps.
                    button.setAlpha(isDisabled ? 0.5f : 1.f);
                    button.setEnabled(!isDisabled);
                    button.invalidate();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error updating button press state", e);
        }
    }

    /**
     * Posts all work to the UI thread, so it can be called from any thread; runOnUiThread runs at
     * once when already on the UI thread.
     */
    public void updateToolbar(final JSONObject data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray buttonStates = data.getJSONArray("buttons");
                    // An empty list hides the whole toolbar, but the code still goes on to build
                    // and cache a level for the empty name string.
                    if (buttonStates.length() > 0) {
                        setVisibility(VISIBLE);
                    } else {
                        setVisibility(GONE);
                    }
                    String animation = data.optString("animation");
                    final int hash = hashButtons(buttonStates);
                    if (!hashToToolbarLevel.containsKey(hash)) {
                        View createdLevel = createNewToolbar(buttonStates, hash);
                        // A level built mid-slide starts hidden, because this call will not switch
                        // to it and it would otherwise show over the sliding levels.
                        if (currentlyAnimating) {
                            createdLevel.setVisibility(GONE);
                        }
                    }
                    // Each request for the link bar, new or cached, clears the URL field and opens
                    // the keyboard on it.
                    if (isLinkBar(buttonStates)) {
                        EditText linkEditText = findViewById(linkInputId);
                        linkEditText.setText("");
                        KeyboardUtil.INSTANCE.showKeyboard(linkEditText, getActivity());
                    }
                    final View nextToolbarLevel = hashToToolbarLevel.get(hash);
                    // Fires when the outgoing slide ends: it hides the old level, makes the
                    // incoming one current and unblocks taps and switches.
                    final Animation.AnimationListener endListener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            currentToolbarLevel.setVisibility(GONE);
                            currentToolbarLevel = nextToolbarLevel;
                            currentlyAnimating = false;
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                    };
                    // While a slide runs, the requested level is not switched to; only its button
                    // states are updated below.
                    if (!currentlyAnimating) {
                        // On the first call, or when the same level is requested again, the level
                        // is recorded without any transition.
                        if (currentToolbarLevel == null || currentToolbarLevel == nextToolbarLevel) {
                            currentToolbarLevel = nextToolbarLevel;
                        } else {
                            TranslateAnimation animAway = null;
                            TranslateAnimation animIn = null;
                            // "up" slides the old level up out of view and brings the new one in
                            // from below. For example, with a 48px height, animAway goes 0 to -48
                            // and animIn goes 48 to 0; "down" mirrors the offsets.
                            if ("up".equalsIgnoreCase(animation)) {
                                animAway = new TranslateAnimation(0, 0, 0, -currentToolbarLevel.getHeight());
                                animIn = new TranslateAnimation(0, 0, currentToolbarLevel.getHeight(), 0);
                            } else if ("down".equalsIgnoreCase(animation)) {
                                animAway = new TranslateAnimation(0, 0, 0, currentToolbarLevel.getHeight());
                                animIn = new TranslateAnimation(0, 0, -currentToolbarLevel.getHeight(), 0);
                            }
                            // Any other value, including a missing key (optString gives ""),
                            // switches levels instantly with no animation.
                            if (animIn == null) {
                                currentToolbarLevel.setVisibility(GONE);
                                nextToolbarLevel.setVisibility(VISIBLE);
                                currentToolbarLevel = nextToolbarLevel;
                            } else {
                                animIn.setDuration(ANIMATION_TIME);
                                animAway.setDuration(ANIMATION_TIME);
                                animAway.setAnimationListener(endListener);
                                // Set before both animations start; since both have the same
                                // duration, the outgoing one's end listener can mark the whole
                                // transition finished.
                                currentlyAnimating = true;
                                currentToolbarLevel.startAnimation(animAway);
                                nextToolbarLevel.startAnimation(animIn);
                                // The old level stays visible until endListener hides it, so both
                                // are seen sliding at once.
                                nextToolbarLevel.setVisibility(VISIBLE);
                            }
                        }
                    }
                    // States are applied to the requested level even when the switch was skipped,
                    // so a cached level is up to date when it is next shown.
                    updateButtonPressStates(buttonStates, nextToolbarLevel);
                } catch (JSONException e) {
                    Log.e(TAG, "I wish I didn't need to try/catch everytime I use json", e);
                }
            }
        });
    }
}
