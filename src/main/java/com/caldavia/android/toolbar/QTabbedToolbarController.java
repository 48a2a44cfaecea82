/*
 * Runs an editor toolbar that sits above the soft keyboard. The toolbar has a row of top-level
 * tabs, nested formatting rows that slide in horizontally, and a PopupWindow of panes that takes
 * the keyboard's place at the keyboard's height. updateToolbar takes a JSON list of buttons and
 * applies each one's pressed and disabled state, the photos tab's visibility and the link-input
 * row. Every button click is sent back through EditorManagerUtil.sendEvent with the JSBridge, and
 * the local UI is then switched by switchToPane or animateToolbar. A global layout listener on the
 * content view tracks the keyboard height, which is stored in QKeyValueStore and sizes the popup
 * and the toolbar's bottom margin. The fields currentPaneName, lastKnownKeyboardHeight and
 * bottomPanesHeight are shared by all of these paths, and updateToolbar must run before remove has
 * anything to detach.
 */
package com.caldavia.android.toolbar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.fragments.qwvf.JSBridge;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.managers.EditorManagerUtil;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.messages.MessageDict;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.ImageUtil;
import com.caldavia.android.util.KeyboardUtil;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QThemeUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.ScreenUtil;
import com.caldavia.android.view.PhotoGalleryView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to handle events and manage UI components for a tabbed toolbar
 */
public class QTabbedToolbarController implements QToolbarController {
    private static final String TAG = QTabbedToolbarController.class.getSimpleName();
    /**
     * Length of each slide animation of a nested row, in milliseconds as ValueAnimator.setDuration
     * expects.
     */
    private static final int TOOLBAR_ANIMATION_DURATION = 300;
    /**
     * QKeyValueStore key that persists the bottom pane height between sessions; its default is
     * registered in the static block below.
     */
    private static final String TAB_BAR_TABS_HEIGHT = "keyboard_height";

    private QWebViewController mWebviewController;
    private QBaseActivity mQba;
    private View mRootView;
    private PopupWindow mPopUpWindow;
    private JSBridge jsInterface;
    private PhotoGalleryView photosGallery;
    /**
     * The tab whose pane is currently selected; KEYBOARD_TAB means no popup pane is in use. Every
     * switchToPane call passes KEYBOARD_TAB, currentPaneName or a checked key of
     * buttonNameToPaneId, so this value always has a pane id in that map.
     */
    private ButtonInfo currentPaneName = ButtonInfo.KEYBOARD_TAB;
    /**
     * Registered on the web view's touch events in updateToolbar and removed in remove; a touch
     * sends the UI back to the keyboard pane.
     */
    private WebViewClickListener webViewClickListener;

    /**
     * Keyboard height in pixels as last measured, 0 while the keyboard is hidden;
     * handleKeyboardHeightChange may replace it with a height measured from the decor view.
     */
    private int lastKnownKeyboardHeight = 0;
    /**
     * Stops setGlobalLayoutListener from attaching its listeners again until remove clears this
     * flag.
     */
    private boolean isKeyboardListenersAttached = false;
    /**
     * Height given to the popup panes; it starts from the stored value and is raised to at least
     * bottomPaneMinHeight whenever the keyboard height changes.
     */
    private int bottomPanesHeight = 0;
    private int bottomPaneMinHeight;
    /**
     * Whether the nested section-format row is revealed; updateIndentationToolbar compares against
     * it so that the row is animated only on a real change.
     */
    private boolean indentToolbarShown = false;
    /**
     * True between updateToolbar and remove; it decides whether switchToPane may pop the keyboard
     * and whether remove has anything to undo.
     */
    private boolean isToolbarActive = false;

    private View rootToolbarContainer;
    private View toolbarScroller;
    private HorizontalScrollView toolbarContainer;
    private View rootToolbarView;
    private View.OnLayoutChangeListener toolbarLayoutListener;

    /**
     * Runs on every global layout of the content view but acts only when the measured keyboard
     * height differs from the last one. A height of 0 (keyboard hidden) dismisses the popup
     * through onBackPressed. A keyboard that reappears while a non-keyboard pane is selected and
     * the popup is closed gets that popup shown again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    int keyboardHeight = QUtil.getKeyboardHeight(mQba);
                    if (lastKnownKeyboardHeight != keyboardHeight) {
                        lastKnownKeyboardHeight = keyboardHeight;
                        // handleKeyboardHeightChange can overwrite lastKnownKeyboardHeight, so the
                        // checks below read the adjusted height, not the raw measurement.
                        handleKeyboardHeightChange();
                        if (lastKnownKeyboardHeight == 0) {
                            onBackPressed();
                        } else if (currentPaneName != ButtonInfo.KEYBOARD_TAB &&
                                !mPopUpWindow.isShowing()) {
                            fixBottomPanesHeight();
                        }
                    }
                }
            };

    /**
     * Top-level tabs that own a pane, mapped to the pane's view id. TEXT_FORMATTING_TAB is absent,
     * which is why handleButtonClick toggles a nested row for it instead of switching panes.
     */
    private static final Map<ButtonInfo, Integer> buttonNameToPaneId =
            new HashMap<ButtonInfo, Integer>() {
                {
                    put(ButtonInfo.PHOTOS_TAB, R.id.pane_photos);
                    put(ButtonInfo.SECTION_FORMATTING_TAB, R.id.pane_section_formatting);
                    put(ButtonInfo.KEYBOARD_TAB, R.id.pane_keyboard);
                }
            };

    /**
     * Top-level tab buttons, painted with the toolbar background color in updateToolbarTheme.
     */
    private static final int[] buttonIds = new int[] {
        R.id.btn_photos,
        R.id.btn_keyboard,
        R.id.btn_section_formatting,
        R.id.btn_text_formatting
    };

    /**
     * Buttons of the nested rows, painted with the nested background color.
     */
    private static final int[] nestedButtonIds = new int[] {
        R.id.btn_indent,
        R.id.btn_deindent,
        R.id.btn_italicize,
        R.id.btn_bold,
        R.id.btn_mention,
        R.id.btn_link,
        R.id.btn_undo
    };

    /**
     * Text buttons of the section formatting pane, which show their icon as a start compound
     * drawable.
     */
    private static final int[] sectionFormatingButtonIds = new int[] {
        R.id.btn_ordered,
        R.id.btn_unordered,
        R.id.btn_quote,
        R.id.btn_code,
        R.id.btn_math
    };

    /**
     * Icon resource for each button id. Every id in the three arrays above has an entry, so the
     * unboxing in the theme methods never meets a null.
     */
    private static final Map<Integer, Integer> buttonIdToDrawableIds =
            new HashMap<Integer, Integer>() {
                {
                    put(R.id.btn_photos, R.drawable.tabbar_photos);
                    put(R.id.btn_keyboard, R.drawable.tabbar_keyboard);
                    put(R.id.btn_section_formatting, R.drawable.tabbar_section_formatting);
                    put(R.id.btn_text_formatting, R.drawable.tabbar_text_formatting);
                    put(R.id.btn_indent, R.drawable.tabbar_indent_right);
                    put(R.id.btn_deindent, R.drawable.tabbar_indent_left);
                    put(R.id.btn_italicize, R.drawable.tabbar_italicize);
                    put(R.id.btn_bold, R.drawable.tabbar_bold);
                    put(R.id.btn_mention, R.drawable.tabbar_mention);
                    put(R.id.btn_link, R.drawable.tabbar_link);
                    put(R.id.btn_undo, R.drawable.tabbar_undo);
                    put(R.id.btn_ordered, R.drawable.tabbar_ordered);
                    put(R.id.btn_unordered, R.drawable.tabbar_unordered);
                    put(R.id.btn_quote, R.drawable.tabbar_quotes);
                    put(R.id.btn_code, R.drawable.tabbar_code);
                    put(R.id.btn_math, R.drawable.tabbar_math);
                }
            };

    static {
        // Default pane height used until a keyboard height has been measured and stored: one third
        // of the screen, e.g. 640 px on a 1920 px screen.
        QKeyValueStore.registerIntegerDefault(TAB_BAR_TABS_HEIGHT, ScreenUtil.getScreenHeight() / 3);
    }

    /**
     * Registered for UPDATE_THEME broadcasts in the constructor; it repaints both the toolbar and
     * the section formatting pane with the new theme's colors.
     */
    private IMessageHandlerCallback updateThemeCallback = new IMessageHandlerCallback() {
        @Override
        public void handle(JSONObject jsonObject, QWebViewController webviewController) {
            updateToolbarTheme();
            updateSectionFormattingPaneTheme();
        }
    };

    /**
     * Updates the toolbar's appearance to match the app's theme.
     * If the theme changes, this method should be called to update the toolbar.
     */
    private void updateToolbarTheme() {
        final int toolbarColor = QThemeUtil.getThemeColor(mQba, R.attr.editor_toolbar_bg_color);
        // Icons are rebuilt, not just recolored, because getDrawableStatesForButton bakes the
        // current theme colors into each state.
        for (int buttonId : buttonIds) {
            ImageButton button = (ImageButton)rootToolbarView.findViewById(buttonId);
            button.setBackgroundColor(toolbarColor);
            button.setImageDrawable(getDrawableStatesForButton(
                    buttonIdToDrawableIds.get(buttonId)));
        }
        final int nestedToolbarColor = QThemeUtil.getThemeColor(mQba,
                R.attr.editor_toolbar_nested_bg_color);
        for (int buttonId : nestedButtonIds) {
            ImageButton button = (ImageButton)rootToolbarView.findViewById(buttonId);
            button.setBackgroundColor(nestedToolbarColor);
            button.setImageDrawable(getDrawableStatesForButton(
                    buttonIdToDrawableIds.get(buttonId)));
        }
    }

    /**
     * Updates the theme for the section formatting pane, which contains a mixture of colors
     * and drawables.
     */
    private void updateSectionFormattingPaneTheme() {
        View view = getView(R.id.pane_section_formatting);
        final int paneBackground = QThemeUtil.getThemeColor(mQba, R.attr.color_bg_gray_ultralight);
        final int buttonColor = QThemeUtil.getThemeColor(mQba, R.attr.editor_toolbar_bg_color);
        view.setBackgroundColor(paneBackground);
        for (int buttonId : sectionFormatingButtonIds) {
            Button button = (Button)view.findViewById(buttonId);
            button.setBackgroundColor(buttonColor);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    getDrawableStatesForButton(buttonIdToDrawableIds.get(buttonId)), null, null,
                    null);
            // Text color is given the same selected and unselected colors as the icon so that
            // label and icon change together.
            applyThemeForSectionFormattingButtons(button);
        }
    }

    /**
     * The order matters: getView dereferences mPopUpWindow, so toolbarContainer is found directly
     * on rootToolbarView before the popup exists. Every getView-based setup (scroller, listeners,
     * gallery, link editor) comes after the popup is created.
     */
    public QTabbedToolbarController(QWebViewController webviewController) {
        mWebviewController = webviewController;
        mQba = mWebviewController.getQBaseActivity();
        rootToolbarContainer = mWebviewController.getEditorToolbarView();
        mRootView = mWebviewController.getContainer().getContainerLayout();

        ViewStub tabbedControlStub = (ViewStub) rootToolbarContainer.findViewById(
                R.id.stub_tabbed_controls);
        // A ViewStub is replaced in the hierarchy once inflated, so a null lookup means the
        // controls were inflated earlier and are found by their own id instead. Only the first
        // inflation sets the themed background.
        if (tabbedControlStub != null) {
            rootToolbarView = tabbedControlStub.inflate();
            rootToolbarView.setBackground(
                    QThemeUtil.getThemeDrawable(mQba, R.attr.tabbed_toolbar_background));
        } else {
            rootToolbarView = rootToolbarContainer.findViewById(R.id.richeditor_tabbed_controls);
        }

        toolbarContainer = (HorizontalScrollView)rootToolbarView.findViewById(R.id.toolbar_scroller);

        toolbarLayoutListener = new View.OnLayoutChangeListener() {
            // Keeps the popup glued under the toolbar: whenever the toolbar is laid out again
            // while the popup is showing, the popup is re-measured and moved.
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mPopUpWindow == null) {
                    QLog.e(TAG, "Null popup window in toolbar");
                } else if (mPopUpWindow.isShowing()) {
                    fixBottomPanesHeight();
                }
            }
        };
        rootToolbarView.addOnLayoutChangeListener(toolbarLayoutListener);

        // The popup content is inflated through a context wrapped in the app theme so that theme
        // attributes in its layout resolve.
        Context themedContext = new ContextThemeWrapper(mQba, QThemeUtil.getThemeId());
        View contentView = View.inflate(themedContext, R.layout.tabbed_toolbar_popup, null);

        // The popup starts at the stored pane height; fixBottomPanesHeight later resizes it as
        // that height changes.
        bottomPanesHeight = QKeyValueStore.getInteger(TAB_BAR_TABS_HEIGHT);
        mPopUpWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                bottomPanesHeight);

        toolbarScroller = getView(R.id.toolbar_scroller);
        // Lower bound for bottomPanesHeight, applied when a measured keyboard is shorter than
        // this.
        bottomPaneMinHeight = getResources().getDimensionPixelSize(
                R.dimen.tabbed_toolbar_min_height);
        setClickListeners();
        setupPhotosGallery();
        setupLinkEditor();

        // Tapping into the document returns to the keyboard pane, which also dismisses any open
        // popup.
        webViewClickListener = new WebViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToPane(ButtonInfo.KEYBOARD_TAB);
            }
        });

        updateToolbarTheme();
        QMessageBroadcaster.register(MessageDict.UPDATE_THEME, updateThemeCallback);
    }

    /**
     * Consumes a back press only while the popup is showing: it drops the toolbar's lift and
     * closes the popup. currentPaneName is left unchanged, so the tab stays selected. The keyboard
     * listener also calls this when the keyboard hides.
     */
    public boolean onBackPressed() {
        if (mPopUpWindow.isShowing()) {
            fixToolbarBottomMargin(0);
            mPopUpWindow.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Used by every sendEvent call and by photo upload; until this is called the field is null.
     */
    public void setJsInterface(JSBridge jsInterface) {
        this.jsInterface = jsInterface;
    }

    /**
     * Constructs a new state list drawable and adds selected and non selected colors.
     */
    private StateListDrawable getDrawableStatesForButton(int drawableResId) {
        // The selected state is added first because a StateListDrawable uses the first matching
        // entry. The second entry, with a negated state, matches any unselected view.
        StateListDrawable drawable = new StateListDrawable();

        int color = QThemeUtil.getThemeColor(mQba, R.attr.editor_toolbar_icon_color_selected);
        // mutate() gives this copy its own state so that the color filter does not tint other
        // drawables loaded from the same resource.
        Drawable activeDrawable = getResources().getDrawable(drawableResId).mutate();
        activeDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        drawable.addState(new int[] { android.R.attr.state_selected }, activeDrawable);

        color = QThemeUtil.getThemeColor(mQba, R.attr.editor_toolbar_icon_color);
        Drawable normalDrawable = getResources().getDrawable(drawableResId).mutate();
        normalDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        drawable.addState(new int[] { -android.R.attr.state_selected }, normalDrawable);

        return drawable;
    }

    /**
     * Gives the button's text the same selected and unselected color pair that
     * getDrawableStatesForButton gives the icons.
     */
    private void applyThemeForSectionFormattingButtons(Button button) {
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_selected },
            new int[] { -android.R.attr.state_selected}
        };
        int[] colors = new int[] {
            QThemeUtil.getThemeColor(mQba, R.attr.editor_toolbar_icon_color_selected),
            QThemeUtil.getThemeColor(mQba, R.attr.editor_toolbar_icon_color)
        };
        ColorStateList csl = new ColorStateList(states, colors);
        button.setTextColor(csl);
    }

    /**
     * Wires the photos pane: a pick uploads and inserts an image through the bridge, and the cover
     * button reports a "photos-nux" click event.
     */
    private void setupPhotosGallery() {
        photosGallery = (PhotoGalleryView)getView(R.id.pane_photos);
        photosGallery.setImageSelectedCallback(new PhotoGalleryView.ImageSelectedCallback() {
            @Override
            public void onImageSelected(String[] imageUris) {
                // Only the first selected URI is uploaded and inserted; any further ones are
                // ignored.
                ImageUtil.uploadAndInsertToDOM(imageUris[0], jsInterface);
            }
        });
        photosGallery.addCoverButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditorManagerUtil.sendEvent("click", "photos-nux", jsInterface);
            }
        });
        photosGallery.setActivity(mQba);
        photosGallery.load();
    }

    /**
     * On the IME Done action the entered URL, plus the citation flag if the checkbox exists, is
     * sent as a "linkInput" event. The field is then cleared and focus goes back to the web view.
     * Any other action returns false so the default handling still runs.
     */
    private void setupLinkEditor() {
        final AppCompatEditText linkInput = (AppCompatEditText)getView(R.id.link_edit);
        linkInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    QJSONObject url = new QJSONObject();
                    url.put("url", v.getText().toString());
                    AppCompatCheckBox isCitation = (AppCompatCheckBox)getView(R.id.link_quote);
                    // getView returns null when no view has this id; the "isCitation" key is then
                    // left out of the event.
                    if (isCitation != null) {
                        url.put("isCitation", isCitation.isChecked());
                    }
                    EditorManagerUtil.sendEvent("linkInput", url, jsInterface);
                    linkInput.setText("");
                    // Return focus to the webview.
                    mWebviewController.getWebview().requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Attaches handleButtonClick to the view of every ButtonInfo. Each enum resource id must
     * therefore resolve through getView, or setOnClickListener is called on null.
     */
    private void setClickListeners() {
        for (final ButtonInfo buttonInfo : ButtonInfo.values()) {
            getView(buttonInfo.getResourceId()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(buttonInfo);
                }
            });
        }
        // Cancelling closes the link row and restores the tab scroller without sending any event.
        getView(R.id.link_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarScroller.setVisibility(View.VISIBLE);
                getView(R.id.link_toolbar).setVisibility(View.GONE);
                // Return focus to the webview.
                mWebviewController.getWebview().requestFocus();
            }
        });
        // Lets a tap on the label toggle the citation checkbox.
        getView(R.id.link_quote_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView(R.id.link_quote).performClick();
            }
        });
    }

    /**
     * Searches the popup content first, then the container layout, then the toolbar, and returns
     * the first match. A duplicated id therefore resolves to the popup's view, and null comes back
     * only when no source has it.
     */
    private View getView(int id) {
        View view = mPopUpWindow.getContentView().findViewById(id);
        if (view == null && mRootView != null) {
            view = mRootView.findViewById(id);
        }
        if (view == null && rootToolbarView != null) {
            view = rootToolbarView.findViewById(id);
        }
        return view;
    }

    /**
     * Every click is reported as a "click" event with the button's JS name before any local
     * change. Pane tabs (including KEYBOARD_TAB) then switch panes, and the text formatting tab
     * toggles its nested row. Section formatting buttons and mention return to the keyboard. Other
     * buttons get their selected state only from the next updateToolbar.
     */
    private void handleButtonClick(ButtonInfo buttonInfo) {
        ButtonType buttonType = buttonInfo.getButtonType();
        View button = getView(buttonInfo.getResourceId());
        String jsButtonName = buttonInfo.getJsButtonName();
         EditorManagerUtil.sendEvent("click", jsButtonName, jsInterface);
        if (buttonType.isTopLevel()) {
            if (buttonNameToPaneId.containsKey(buttonInfo)) {
                switchToPane(buttonInfo);
            } else if (ButtonInfo.TEXT_FORMATTING_TAB.getJsButtonName().equals(jsButtonName)) {
                ViewGroup nestedToolbarView = (ViewGroup)getView(R.id.nested_text_format);
                final boolean shouldFormattingToolbarBeShown = !button.isSelected();
                // The same view is both revealed and slid here, so the nested row slides itself
                // into place.
                animateToolbar(shouldFormattingToolbarBeShown, nestedToolbarView, nestedToolbarView);
                button.setSelected(shouldFormattingToolbarBeShown);
            }
        }
        if (buttonType.isSectionFormatting()) {
            switchToPane(ButtonInfo.KEYBOARD_TAB);
        }
        // Mention goes back to the keyboard and closes the popup.
        if(buttonInfo == ButtonInfo.MENTION) {
            switchToPane(ButtonInfo.KEYBOARD_TAB);
            mPopUpWindow.dismiss();
        }
    }

    /**
     * Reveals the indent row while either list button is selected and hides it otherwise. It runs
     * after updateToolbar has applied selection states. Example: ordered list becomes selected
     * while indentToolbarShown is false, so the flag flips to true and nested_section_format is
     * revealed while first_level slides.
     */
    private void updateIndentationToolbar() {
        View orderedButton = getView(ButtonInfo.ORDERED_LIST.getResourceId());
        View unorderedButton = getView(ButtonInfo.UNORDERED_LIST.getResourceId());
        boolean shouldIndentationToolbarBeShown =
                orderedButton.isSelected() || unorderedButton.isSelected();
        if (shouldIndentationToolbarBeShown == indentToolbarShown) {
            return;
        }
        indentToolbarShown = shouldIndentationToolbarBeShown;
        ViewGroup firstLevelToolbar = (ViewGroup)getView(R.id.first_level);
        ViewGroup secondLevelToolbar = (ViewGroup)getView(R.id.nested_section_format);
        animateToolbar(indentToolbarShown, secondLevelToolbar, firstLevelToolbar);
    }

    private ValueAnimator.AnimatorUpdateListener getToolbarAnimationListener(
            final View toolbarToAnimate) {
        // Moves the view's left edge on each frame without a relayout, so a later layout pass can
        // put it back.
        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator was built with ofInt, so the animated value is an Integer.
                int x = (Integer)animation.getAnimatedValue();
                toolbarToAnimate.setLeft(x);
            }
        };
    }

    private boolean isRTL() {
        return QUtil.isRTL(getResources());
    }

    /**
     * The revealed row's width is its child count times the button width. When revealing, the slid
     * view moves from -width (+width in RTL) to 0 and the scroller scrolls so that the row's end
     * is in view. Example: 5 buttons of 48 px give 240, and a 400 px primary row in a 360 px
     * scroller gives scrollAmount 400 + 240 - 360 = 280. When hiding, the view slides back out by
     * the same width and the scroller returns to 0, or in RTL to the offset that shows the row's
     * far end.
     */
    private void animateToolbar(boolean isVisible, final ViewGroup toolbarToReveal,
            final View toolbarToSlide) {
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.tabbed_toolbar_button_width);
        int toolbarWidth = toolbarToReveal.getChildCount() * buttonWidth;
        final int horizontalMultiplier = isRTL() ? -1 : 1;
        if (isVisible) {
            View primaryToolbar = toolbarContainer.getChildAt(0);
            int scrollAmount = primaryToolbar.getMeasuredWidth() + toolbarWidth -
                    toolbarContainer.getMeasuredWidth();
            int initialLeftPosition = - toolbarWidth * horizontalMultiplier;
            int finalLeftPosition = 0;
            createAndStartValueAnimator(true, toolbarToReveal, toolbarToSlide, scrollAmount,
                    initialLeftPosition, finalLeftPosition);
        } else {
            int finalScrollPosition = 0;
            int initialLeftPosition = 0;
            int finalLeftPosition = - toolbarWidth * horizontalMultiplier;
            if (isRTL()) {
                finalScrollPosition = - toolbarContainer.getMeasuredWidth() +
                        toolbarContainer.getChildAt(0).getMeasuredWidth();
                initialLeftPosition = 0;
            }
            createAndStartValueAnimator(false, toolbarToReveal, toolbarToSlide,
                    finalScrollPosition, initialLeftPosition, finalLeftPosition);
        }
    }

    /**
     * Animates toolbarToSlide's left edge between the two positions. A reveal makes the row
     * visible at start and defers its scroll until layout has measured it. A hide scrolls at start
     * and sets GONE only at the end, so the row stays visible while it slides out.
     */
    private void createAndStartValueAnimator(final boolean toolbarVisible,
            final ViewGroup toolbarToReveal, final View toolbarToSlide, final int finalScrollPosition,
                    final int initialLeftPosition, int finalLeftPosition) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialLeftPosition, finalLeftPosition);
        valueAnimator.addUpdateListener(getToolbarAnimationListener(toolbarToSlide));
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (toolbarVisible) {
                    toolbarToReveal.setVisibility(View.VISIBLE);
                    animateScrollOnGlobalLayout(initialLeftPosition, finalScrollPosition,
                            toolbarToReveal, toolbarToSlide);
                } else {
                    animateScroll(finalScrollPosition);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!toolbarVisible) {
                    toolbarToReveal.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        valueAnimator.setDuration(TOOLBAR_ANIMATION_DURATION);
        valueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        valueAnimator.start();
    }

    /**
     * Animates the scroller's scrollX from its current value to the target with ObjectAnimator's
     * default duration.
     */
    private void animateScroll(int scrollPosition) {
        ObjectAnimator objectAnimator =
                ObjectAnimator.ofInt(toolbarContainer, "scrollX", scrollPosition);
        objectAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        objectAnimator.start();
    }

    /**
     * Waits for the next global layout after the row became visible, so that scroll bounds include
     * its width, and unregisters itself so that it runs once. In RTL the slid view is placed at
     * its start position and the scroller jumped to the target before scrolling back to 0.
     */
    private void animateScrollOnGlobalLayout(final int initialLeftPosition,
            final int finalScrollPosition, final ViewGroup toolbarToReveal, final View toolbarToSlide) {
        toolbarToReveal.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        toolbarToReveal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (isRTL()) {
                            toolbarToSlide.setLeft(initialLeftPosition);
                            toolbarContainer.setScrollX(finalScrollPosition);
                            animateScroll(0);
                        } else {
                            animateScroll(finalScrollPosition);
                        }
                    }
                });
    }

    /**
     * Applies a JSON toolbar state of the form {"buttons":[{"name":..., "pressed":bool,
     * "disabled":bool}]}. The keyboard listeners are attached on the first call after activation.
     * Without "buttons", only the link row, the pane and the indent row are updated.
     */
    public void updateToolbar(JSONObject toolbarData) {
        setGlobalLayoutListener();
        boolean canInsertPhotos = false;
        boolean isLinkToolbarActive = false;
        if (toolbarData.has("buttons")) {
            mWebviewController.getWebview().registerOnTouchEventListener(webViewClickListener);
            try {
                JSONArray buttons = toolbarData.getJSONArray("buttons");
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject button = buttons.getJSONObject(i);
                    String buttonName = button.getString("name");
                    if ("link_input".equals(buttonName)) {
                        isLinkToolbarActive = true;
                    } else if("cite".equals(buttonName) || "space".equals(buttonName) ||
                            "link_save".equals(buttonName)) {
                        // These buttons are not handled individually.
                    } else {
                        // The photos tab is shown only when this update lists it.
                        if (ButtonInfo.PHOTOS_TAB.getJsButtonName().equals(buttonName)) {
                            canInsertPhotos = true;
                        }
                        // Unknown names come back null after being logged, and are ignored.
                        ButtonInfo buttonInfo = ButtonInfo.getButtonInfoByName(buttonName);
                        if (buttonInfo != null) {
                            View buttonView = getView(buttonInfo.getResourceId());
                            boolean selected = false;
                            if (button.has("pressed")) {
                                selected = button.getBoolean("pressed");
                            }
                            buttonView.setSelected(selected);
                            boolean disabled = button.optBoolean("disabled", false);
                            buttonView.setEnabled(!disabled);
                            // Disabled buttons are dimmed to 60% opacity as well as made
                            // unclickable.
                            buttonView.setAlpha(disabled ? 0.6f : 1);
                        }
                    }
                }
            } catch (JSONException e) {
                QLog.e(TAG, "Failed to parse toolbar data");
            }
            int photoButtonVisibility = canInsertPhotos ? View.VISIBLE : View.GONE;
            View photosButton = getView(ButtonInfo.PHOTOS_TAB.getResourceId());
            photosButton.setVisibility(photoButtonVisibility);
            // If we can't insert photos and the photos tab is open, switch back to the keyboard.
            if (!canInsertPhotos && ButtonInfo.PHOTOS_TAB == currentPaneName) {
                switchToPane(ButtonInfo.KEYBOARD_TAB);
            }
            rootToolbarView.setVisibility(View.VISIBLE);
            rootToolbarContainer.setVisibility(View.VISIBLE);
            // Re-shows the current pane, which switchToPane may have hidden.
            getView(buttonNameToPaneId.get(currentPaneName)).setVisibility(View.VISIBLE);
        }
        // The link row replaces the tab scroller, forces the keyboard pane and opens the keyboard
        // on the link field.
        if (isLinkToolbarActive) {
            getView(R.id.link_toolbar).setVisibility(View.VISIBLE);
            toolbarScroller.setVisibility(View.GONE);
            switchToPane(ButtonInfo.KEYBOARD_TAB);
            KeyboardUtil.showKeyboard(getView(R.id.link_edit), mRootView.getContext());
        } else {
            toolbarScroller.setVisibility(View.VISIBLE);
            getView(R.id.link_toolbar).setVisibility(View.GONE);
            switchToPane(currentPaneName);
        }
        updateIndentationToolbar();
        // Set only after the calls above, so switchToPane calls made during the first update after
        // activation do not request the keyboard for the web view.
        isToolbarActive = true;
    }

    public void remove() {
        // Removing this listener lets setGlobalLayoutListener add it again on the next activation.
        rootToolbarView.removeOnLayoutChangeListener(toolbarLayoutListener);
        // The rest does nothing unless updateToolbar() has activated the toolbar since the last
        // removal.
        if (isToolbarActive) {
            isToolbarActive = false;
            mWebviewController.getWebview().removeOnTouchEventListener(webViewClickListener);
            rootToolbarView.setVisibility(View.GONE);
            mPopUpWindow.dismiss();
            View contentView = mQba.findViewById(R.id.quora_content);
            if (contentView != null && keyboardLayoutListener != null) {
                contentView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(keyboardLayoutListener);
            }
            // Clearing the flag lets the next updateToolbar attach both listeners again.
            isKeyboardListenersAttached = false;
        }
    }

    /**
     * Reloads the stored pane height, returns to the keyboard pane and sizes the popup to match.
     */
    public void setup() {
        bottomPanesHeight = QKeyValueStore.getInteger(TAB_BAR_TABS_HEIGHT);
        switchToPane(ButtonInfo.KEYBOARD_TAB);
        fixBottomPanesHeight();
    }

    /**
     * Keeps exactly one tab selected and one pane visible. Example: from the keyboard pane,
     * choosing photos leaves the popup open, selects btn_photos, deselects btn_keyboard, hides
     * pane_keyboard, records PHOTOS_TAB and shows pane_photos. fixBottomPanesHeight then opens the
     * popup. Returning to the keyboard dismisses the popup first and pops the keyboard only while
     * the toolbar is active.
     */
    private void switchToPane(ButtonInfo buttonInfo) {
        if (buttonInfo == ButtonInfo.KEYBOARD_TAB) {
            mPopUpWindow.dismiss();
        }
        // The target is selected even when it is already current, so a repeated switch restores a
        // selection cleared elsewhere.
        getView(buttonInfo.resourceId).setSelected(true);
        if (buttonInfo != currentPaneName) {
            if (buttonInfo == ButtonInfo.KEYBOARD_TAB && isToolbarActive) {
                KeyboardUtil.showKeyboard(mWebviewController.getWebview(), mRootView.getContext());
            }
            getView(currentPaneName.resourceId).setSelected(false);
            getView(buttonNameToPaneId.get(currentPaneName)).setVisibility(View.GONE);
            currentPaneName = buttonInfo;
        }
        View pane = getView(buttonNameToPaneId.get(buttonInfo));
        pane.setVisibility(View.VISIBLE);
        pane.bringToFront();
        fixBottomPanesHeight();
    }

    /**
     * Sizes the popup to the bottom pane height. When a pane other than the keyboard is shown
     * and the link toolbar is hidden, the toolbar is lifted above the popup and the popup is
     * shown below it; otherwise the toolbar's bottom margin is reset.
     */
    private synchronized void fixBottomPanesHeight() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bottomPanesHeight);
        mPopUpWindow.getContentView().setLayoutParams(layoutParams);
        boolean isLinkToolbarHidden = getView(R.id.link_toolbar).getVisibility() == View.GONE;
        if (currentPaneName != ButtonInfo.KEYBOARD_TAB && isLinkToolbarHidden) {
            // The toolbar is lifted by the space the pane needs beyond the keyboard: pane 700 with
            // keyboard 700 gives 0, while pane 700 with keyboard hidden (0) lifts it by 700.
            int toolbarOffset = bottomPanesHeight - lastKnownKeyboardHeight;
            fixToolbarBottomMargin(toolbarOffset);
            int[] location = new int[2];
            rootToolbarView.getLocationOnScreen(location);
            // The toolbar's bottom edge on screen becomes the popup's y, so the popup sits
            // directly under it.
            int y = rootToolbarView.getMeasuredHeight() + location[1];
            // showAtLocation is used only to open the popup; the update call below sets its real
            // position and size each time.
            if (!mPopUpWindow.isShowing()) {
                mPopUpWindow.showAtLocation(mRootView, Gravity.CENTER, 0, bottomPanesHeight);
            }
            try {
                mPopUpWindow.update(ViewGroup.LayoutParams.MATCH_PARENT, y,
                        ViewGroup.LayoutParams.MATCH_PARENT, bottomPanesHeight);
            } catch (ClassCastException ex) {
                QLog.e(TAG, "Failed to update the popup:  " + ex.getMessage());
            }
        } else {
            fixToolbarBottomMargin(0);
        }
    }

    /**
     * While the keyboard is visible, the lift is dropped first so that the toolbar's position
     * reflects the keyboard alone. When the decor view is shorter than the screen, the keyboard
     * height becomes decor height minus the scroller's bottom, e.g. 1800 - 1100 = 700. That
     * height, floored at bottomPaneMinHeight (300 with a 400 minimum gives 400), becomes the pane
     * height and is persisted. The resize below runs in both the shown and the hidden case.
     */
    private void handleKeyboardHeightChange() {
        if (lastKnownKeyboardHeight > 0) {
            fixToolbarBottomMargin(0);
            int quoraHeight = mQba.getWindow().getDecorView().getMeasuredHeight();
            int[] location = new int[2];
            toolbarScroller.getLocationOnScreen(location);
            int y = location[1] + toolbarScroller.getMeasuredHeight();
            // Recompute the keyboard height when the decor view is shorter than the screen.
            if(ScreenUtil.getScreenHeight() > quoraHeight) {
                lastKnownKeyboardHeight = (quoraHeight - y);
            }
            if (bottomPanesHeight != lastKnownKeyboardHeight) {
                bottomPanesHeight = Math.max(lastKnownKeyboardHeight, bottomPaneMinHeight);
                QKeyValueStore.setInteger(TAB_BAR_TABS_HEIGHT, bottomPanesHeight);
            }
        }
        if (currentPaneName == ButtonInfo.KEYBOARD_TAB || mPopUpWindow.isShowing()) {
            fixBottomPanesHeight();
        }
    }

    /**
     * Attaches the toolbar layout listener and the keyboard listener once per activation; the
     * content view may be absent, and only the keyboard listener is then skipped.
     */
    private void setGlobalLayoutListener() {
        if (!isKeyboardListenersAttached) {
            isKeyboardListenersAttached = true;
            rootToolbarView.addOnLayoutChangeListener(toolbarLayoutListener);
            View contentView = mQba.findViewById(R.id.quora_content);
            if (contentView != null) {
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            }
        }
    }

    /**
     * The cast requires the toolbar's layout params to be LinearLayout params, which holds when
     * its parent is a LinearLayout.
     */
    private void fixToolbarBottomMargin(int bottomMargin) {
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams)rootToolbarView.getLayoutParams();
        layoutParams = QUtil.setMargins(layoutParams, 0, 0, 0, bottomMargin);
        rootToolbarView.setLayoutParams(layoutParams);
        rootToolbarView.requestLayout();
    }

    private Resources getResources() {
        return mQba.getResources();
    }

    /**
     * Hides the popup and toolbar but keeps currentPaneName, so onResume can bring the same pane
     * back.
     */
    public void onPause() {
        mPopUpWindow.dismiss();
        rootToolbarView.setVisibility(View.GONE);
    }

    /**
     * Switching to the current pane re-opens its popup when a non-keyboard pane was selected.
     */
    public void onResume() {
        rootToolbarView.setVisibility(View.VISIBLE);
        switchToPane(currentPaneName);
    }

    /**
     * Two flags read by handleButtonClick: top-level buttons may switch panes or toggle rows, and
     * section formatting buttons return to the keyboard. FORMATTING and LIST carry the same flags
     * and so behave the same there.
     */
    enum ButtonType {
        FORMATTING(false, false),
        SECTION_FORMATTING(false, true),
        LIST(false, false),
        TOP_LEVEL(true, false);

        private boolean topLevel;
        private boolean sectionFormatting;

        ButtonType(boolean isTopLevel, boolean isSectionFormatting) {
            this.topLevel = isTopLevel;
            this.sectionFormatting = isSectionFormatting;
        }

        boolean isTopLevel() {
            return topLevel;
        }

        boolean isSectionFormatting() {
            return sectionFormatting;
        }
    }

    /**
     * Links each button's name in toolbar JSON and click events to its view id and its ButtonType.
     */
    private enum ButtonInfo {
        ITALIC("italic", R.id.btn_italicize, ButtonType.FORMATTING),
        BOLD("bold", R.id.btn_bold, ButtonType.FORMATTING),
        LINK("link", R.id.btn_link, ButtonType.FORMATTING),
        MENTION("mention", R.id.btn_mention, ButtonType.FORMATTING),
        UNDO("undo", R.id.btn_undo, ButtonType.FORMATTING),
        UNORDERED_LIST("unordered_list", R.id.btn_unordered, ButtonType.SECTION_FORMATTING),
        ORDERED_LIST("ordered_list", R.id.btn_ordered, ButtonType.SECTION_FORMATTING),
        QUOTE("quote", R.id.btn_quote, ButtonType.SECTION_FORMATTING),
        CODE("code", R.id.btn_code, ButtonType.SECTION_FORMATTING),
        MATH("math", R.id.btn_math, ButtonType.SECTION_FORMATTING),
        INDENT("indent", R.id.btn_indent, ButtonType.LIST),
        DEINDENT("deindent", R.id.btn_deindent, ButtonType.LIST),
        PHOTOS_TAB("photos-tab", R.id.btn_photos, ButtonType.TOP_LEVEL),
        SECTION_FORMATTING_TAB("section-formatting-tab", R.id.btn_section_formatting,
                ButtonType.TOP_LEVEL),
        TEXT_FORMATTING_TAB("text-formatting-tab", R.id.btn_text_formatting,
                ButtonType.TOP_LEVEL),
        KEYBOARD_TAB("keyboard-tab", R.id.btn_keyboard, ButtonType.TOP_LEVEL);

        private String jsButtonName;
        private int resourceId;
        private ButtonType buttonType;

        ButtonInfo(String buttonName, int buttonId, ButtonType buttonType) {
            this.jsButtonName = buttonName;
            this.resourceId = buttonId;
            this.buttonType = buttonType;
        }

        /**
         * Linear search by JS name; a name with no match is logged and returns null, which
         * updateToolbar treats as "skip".
         */
        static ButtonInfo getButtonInfoByName(String jsButtonName) {
            for (ButtonInfo buttonInfo : ButtonInfo.values()) {
                if (buttonInfo.jsButtonName.equals(jsButtonName)) {
                    return buttonInfo;
                }
            }
            QLog.e(TAG, String.format("No support for %s in the toolbar yet.", jsButtonName));
            return null;
        }

        String getJsButtonName() {
            return jsButtonName;
        }

        int getResourceId() {
            return resourceId;
        }

        ButtonType getButtonType() {
            return buttonType;
        }
    }
}
