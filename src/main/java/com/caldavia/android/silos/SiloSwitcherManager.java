/*
 * Builds and animates a pop-up silo switcher from a JSON description. makeAndReplaceSiloSwitcher
 * caches that JSON in the key-value store, rebuilds a RelativeLayout of stacked rows (a caption
 * row at the bottom, then one row per silo above it) and swaps it into the activity's
 * silo_switcher slot. Tapping the globe tab opens the panel: it measures the rows after a layout
 * pass, then animates width, height, globe scale and a darkening overlay from 0 to 1. Closing runs
 * the same listener from 1 to 0. Badge counts are kept in badgeData so every rebuild can reapply
 * them.
 */
package com.caldavia.android.silos;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.caldavia.android.R;
import com.caldavia.android.experiments.QSettingsManager;
import com.caldavia.android.messages.MessageDict;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiloSwitcherManager {

  public static final String SILO_SWITCHER_KEY = "silo_switcher";

  private static final String TAG = SiloSwitcherManager.class.getSimpleName();
  /**
   * Lower bound of the globe icon's scale: at animation value 0 the scale equals this ratio, at 1
   * it is 1, and it moves linearly in between.
   */
  private static final float globeSizeRatio = 0.896551724f;

  /**
   * These ids are shared by every row's icon wrapper, icon and title, so lookups with them must be
   * scoped to one row view via findViewById on that row.
   */
  private final int wrapperId = QUtil.getNewViewId();
  private final int iconId = QUtil.getNewViewId();
  private final int titleId = QUtil.getNewViewId();
  private final int ANIM_DURATION = 250;
  private final int BADGE_HORIZONTAL_OFFSET = QUtil.dpToPx(8);

  private Activity activity;
  /**
   * Maps each silo subdomain, plus the caption key "languageText", to its row view id. It is
   * replaced on every rebuild, and its size sets the open height.
   */
  private HashMap<String, Integer> itemIds;
  /**
   * Badge views created on demand per subdomain. The map is emptied on rebuild because the old
   * badges leave with the old layout.
   */
  private HashMap<String, TextView> subdomainToBadgeView;
  /**
   * JSON text of the last applied switcher data. It is set before parsing, so the same text is
   * never rebuilt twice, even if parsing failed.
   */
  private String lastSetSiloData;
  private ImageView globeItemIcon;
  private RelativeLayout siloSwitcher = null;
  private View siloDarkenLayer;

  private TextView tabBadgeView = null;
  private JSONObject badgeData = null;

  /**
   * Widest row width measured on any open. It only grows, and it is the end width of both the open
   * and the close animation.
   */
  private int siloSwitcherMaxWidth = 0;

  /**
   * Counts are stored before the early return so a later rebuild can apply them. Key "combined"
   * drives the globe tab badge; every other key is treated as a subdomain. A positive count shows
   * that badge, creating it on first use; zero, negative or non-integer values (optInt gives -1)
   * hide an existing badge. Example: {"combined":3,"fr":0} shows 3 on the tab and hides the "fr"
   * badge if one exists.
   */
  public void setBadgeCounts(JSONObject jsonData) {
    badgeData = jsonData;
    if (itemIds == null || itemIds.size() == 0) {
      return;
    }
    for (Iterator<String> it = jsonData.keys(); it.hasNext(); ) {
      String key = it.next();
      int count = jsonData.optInt(key, -1);
      if ("combined".equals(key)) {
        setTabBadgeCount(count);
        continue;
      }
      if (count > 0) {
        if (!subdomainToBadgeView.containsKey(key)) {
          addBadgeToItem(key);
        }
        TextView badge = subdomainToBadgeView.get(key);
        if (badge != null) {
          badge.setText(QUtil.getIntToString(count));
          badge.setVisibility(View.VISIBLE);
        }
      } else if (subdomainToBadgeView.containsKey(key)) {
        subdomainToBadgeView.get(key).setVisibility(View.GONE);
      }
    }
  }

  /**
   * A key with no row creates nothing, so the caller's later get returns null and it skips that
   * key. Otherwise the badge goes inside the row's icon wrapper, inset from the end by
   * BADGE_HORIZONTAL_OFFSET.
   */
  private void addBadgeToItem(String subdomain) {
    if (itemIds.get(subdomain) == null) {
      return;
    }
    final RelativeLayout wrapper = activity.findViewById(itemIds.get(subdomain)).findViewById(wrapperId);
    ContextThemeWrapper style = new ContextThemeWrapper(activity, R.style.CountBadgeBorderWhite);
    TextView badge = new TextView(style);
    RelativeLayout.LayoutParams rules = new RelativeLayout.LayoutParams(style, null);
    rules.addRule(10, RelativeLayout.TRUE);
    rules.addRule(21, RelativeLayout.TRUE);
    rules.setMarginEnd(BADGE_HORIZONTAL_OFFSET);
    badge.setLayoutParams(rules);
    wrapper.addView(badge);
    subdomainToBadgeView.put(subdomain, badge);
  }

  /**
   * The text is set even when the badge ends up hidden; only count > 0 makes it visible.
   */
  private void setTabBadgeCount(int count) {
    tabBadgeView.setText(QUtil.getIntToString(count));
    if (count > 0) {
      tabBadgeView.setVisibility(View.VISIBLE);
    } else {
      tabBadgeView.setVisibility(View.GONE);
    }
  }

  private View globeIconButton;
  /**
   * Wires the globe tab to open the switcher and mark itself selected, then rebuilds from the
   * cached JSON, so a switcher exists before fresh data arrives. The layout must provide
   * silo_darken_layer, globe_tab containing globe_badge, and a silo_switcher placeholder.
   */
  public SiloSwitcherManager(Activity activity) {
    this.activity = activity;
    siloDarkenLayer = activity.findViewById(R.id.silo_darken_layer);
    globeIconButton = activity.findViewById(R.id.globe_tab);
    tabBadgeView = globeIconButton.findViewById(R.id.globe_badge);
    globeIconButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openSiloSwitcher();
        globeIconButton.setSelected(true);
      }
    });

    JSONObject ssData = QKeyValueStore.getJSONObject(SILO_SWITCHER_KEY);
    if (ssData != null) {
      this.makeAndReplaceSiloSwitcher(ssData);
    }
  }

  /**
   * Stacks the row above viewAboveId, or aligns it to the parent bottom when that is -1, which
   * happens only for the caption row. A null language marks the caption row: it is stored under
   * "languageText" and gets no click handler. A row starts selected when its subdomain equals the
   * current host subdomain.
   */
  private View generateSwitcherItem(String language, String subdomain, String text, int viewAboveId, int langColor) {
    ContextThemeWrapper style = new ContextThemeWrapper(activity, R.style.SiloSwitcherItem);
    LinearLayout item = new LinearLayout(style);
    item.setBackgroundResource(R.drawable.silo_item_background);
    item.setGravity(Gravity.CENTER_VERTICAL);
    RelativeLayout.LayoutParams rules = new RelativeLayout.LayoutParams(style, null);
    if (viewAboveId != -1) {
      rules.addRule(RelativeLayout.ABOVE, viewAboveId);
    } else {
      rules.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }
    item.setLayoutParams(rules);

    // add icon and title views
    item.addView(generateSwitcherIcon(language, langColor));
    item.addView(generateSwitcherItemTitle(text));

    setItemSelected(item, subdomain != null && subdomain.equals(QHost.subdomain()));

    final int id = QUtil.getNewViewId();
    item.setId(id);
    if (language == null) {
      itemIds.put("languageText", id);
    } else {
      itemIds.put(subdomain, id);
      item.setClickable(true);
      item.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping the already selected silo does nothing. Otherwise every row, caption included,
          // is deselected before this one is selected. The new subdomain is then saved and the
          // panel closes with reset, so recreation waits for the close animation.
          if (!v.isSelected()) {
            Iterator<String> iter = SiloSwitcherManager.this.itemIds.keySet().iterator();
            while (iter.hasNext()) {
              setItemSelected(activity.findViewById(SiloSwitcherManager.this.itemIds.get(iter.next())), false);
            }
            v.setSelected(true);
            SiloUtils.setSubdomain(subdomain, language, SiloUtils.SiloSwitchSource.SWITCHER);
            closeSiloSwitcher(true);
          }
        }
      });
    }

    return item;
  }

  /**
   * Only the selected case touches the colour filter, clearing the silo tint that
   * generateSwitcherIconText put on the icon background.
   */
  private void setItemSelected(View item, boolean selected) {
    View icon = item.findViewById(iconId);
    View title = item.findViewById(titleId);
    item.setSelected(selected);
    icon.setSelected(selected);
    if (selected) {
      icon.getBackground().setColorFilter(null);
    }
    title.setSelected(selected);
  }

  private View generateSwitcherIcon(String language, int langColor) {
    ContextThemeWrapper style = new ContextThemeWrapper(activity, R.style.SiloSwitcherItemWrapper);
    RelativeLayout wrapper = new RelativeLayout(style);
    wrapper.setLayoutParams(new LinearLayout.LayoutParams(style, null));

    // A non-empty language gives a text icon; a null or empty one gives the globe image, which is
    // what the caption row gets.
    wrapper.addView(language != null && language.length() > 0
        ? generateSwitcherIconText(language, langColor) : generateSwitcherIconImage());
    wrapper.setId(wrapperId);
    return wrapper;
  }

  // generate icons showing the silo's language code as text
  private View generateSwitcherIconText(String language, int langColor) {
    ContextThemeWrapper style = new ContextThemeWrapper(activity, R.style.SiloSwitcherItemIcon);
    TextView icon = new TextView(style);
    icon.setLayoutParams(new RelativeLayout.LayoutParams(style, null));
    // Both parts are upper-cased, so the whole code is, e.g. "fr" shows as "FR".
    icon.setText(language.substring(0, 1).toUpperCase() + language.substring(1).toUpperCase());
    icon.setTextSize(10);
    icon.setBackgroundResource(R.drawable.silo_icon_background);
    // SRC_IN paints the background shape in the silo colour. A colour of 0 (missing or
    // unparseable) is fully transparent.
    icon.getBackground().setColorFilter(langColor, PorterDuff.Mode.SRC_IN);

    icon.setId(iconId);
    return icon;
  }

  // generate icons with images, used for the globe item
  private View generateSwitcherIconImage() {
    ContextThemeWrapper style = new ContextThemeWrapper(activity, R.style.SiloSwitcherItemIcon);
    ImageView icon = new ImageView(style);
    // Kept so the animation listener can scale it; each build overwrites it with the newest globe
    // icon.
    globeItemIcon = icon;
    icon.setLayoutParams(new RelativeLayout.LayoutParams(style, null));
    icon.setImageResource(R.drawable.globe_active);

    icon.setId(iconId);
    return icon;
  }

  private View generateSwitcherItemTitle(String text) {
    ContextThemeWrapper style = new ContextThemeWrapper(activity, R.style.SiloSwitcherItemTitle);
    TextView titleView = new TextView(style);
    titleView.setLayoutParams(new FrameLayout.LayoutParams(style, null));
    titleView.setText(text);

    titleView.setId(titleId);
    return titleView;
  }

  /**
   * Identical JSON text returns at once without touching any view. Otherwise the overlay is
   * hidden, the data persisted and a hidden new layout built. A false "visible" hides the globe
   * tab and returns before the new layout is installed. Silos are added from last to first, each
   * above the previous row, so the first array entry ends up on top. A JSONException stops adding
   * rows, but the rows already added are still installed.
   */
  public void makeAndReplaceSiloSwitcher(JSONObject ssData) {
    String ssStr = ssData.toString();
    if (ssStr.equals(lastSetSiloData)) {
      // no changes to silos
      return;
    }

    siloDarkenLayer.setVisibility(View.GONE);

    // set new silo data
    lastSetSiloData = ssStr;
    QKeyValueStore.setJSONObject(SILO_SWITCHER_KEY, ssData);

    // rebuild silo switcher layout
    itemIds = new HashMap<>();
    subdomainToBadgeView = new HashMap<>();
    ContextThemeWrapper style =new ContextThemeWrapper(activity, R.style.SiloSwitcher);
    siloSwitcher = new RelativeLayout(style);
    RelativeLayout.LayoutParams rules = new RelativeLayout.LayoutParams(style, null);
    siloSwitcher.setLayoutParams(rules);
    siloSwitcher.setId(R.id.silo_switcher);
    siloSwitcher.setVisibility(View.GONE);

    try {
      // set visibility of the external button
      boolean useSiloSwitcher = ssData.getBoolean("visible");
      globeIconButton.setVisibility(useSiloSwitcher ? View.VISIBLE : View.GONE);
      if (!useSiloSwitcher) {
        return;
      }

      View viewAbove = generateSwitcherItem(null, null, ssData.getString("text"), -1, -1);
      siloSwitcher.addView(viewAbove);

      JSONArray siloList = ssData.getJSONArray("silos");
      for (int i = siloList.length() - 1; i >= 0; i--) {
        JSONObject siloData = siloList.getJSONObject(i);
        String language = siloData.getString("language");
        String subdomain = siloData.getString("subdomain");
        String colorLangString = siloData.optString("color");
        int langColor = 0;
        // The colour may come with or without a leading '#', e.g. "ff0000" becomes "#ff0000". An
        // unparseable value is logged and leaves langColor at 0.
        if (colorLangString != null && colorLangString.length() > 0) {
          if (!colorLangString.contains("#")) {
            colorLangString = "#" + colorLangString;
          }
          try {
            langColor = Color.parseColor(colorLangString);
          } catch (IllegalArgumentException e) {
            QLog.cl(TAG, "Invalid silo color", e);
          }
        }
        viewAbove = generateSwitcherItem(
            language,
            subdomain,
            siloData.getString("text"),
            (viewAbove != null ? viewAbove.getId() : -1),
            langColor
        );
        siloSwitcher.addView(viewAbove);
      }
    } catch (JSONException e) {
      QLog.cl(TAG, "Error generating Silo Switcher", e);
    }

    // put the new switcher in the view hierarchy
    QUtil.replaceView(activity.findViewById(R.id.silo_switcher), siloSwitcher);

    // if the silos badge counts exist, render them
    if (badgeData != null) {
      this.setBadgeCounts(badgeData);
    }
  }

  /**
   * Builds one listener for both open and close; its start and end sizes are read when it is
   * created. Start width is the two margin dimensions plus 26dp, start height one tab-bar row, and
   * end height the row count times that row height. Example: 3 silos plus the caption give 4 rows;
   * with 48px rows the end height is 192px, and at value 0.5 the height is 48 + 0.5 × 144 = 120px.
   */
  private ValueAnimator.AnimatorUpdateListener getSiloAnimListener(int width) {
    return new ValueAnimator.AnimatorUpdateListener() {
      final int endWidth = width;
      Resources r = activity.getResources();
      final int startWidth = r.getDimensionPixelSize(R.dimen.silo_button_margin) +
          r.getDimensionPixelSize(R.dimen.silo_button_margin_text) +
          QUtil.dpToPx(26);
      int heightPerItem = r.getDimensionPixelSize(R.dimen.tab_bar_tabs_height);
      final int startHeight = heightPerItem;
      final int endHeight = SiloSwitcherManager.this.itemIds.size() * heightPerItem;

      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float val = (float) valueAnimator.getAnimatedValue();

        globeItemIcon.setScaleX(val * (1 - globeSizeRatio) + globeSizeRatio);
        globeItemIcon.setScaleY(val * (1 - globeSizeRatio) + globeSizeRatio);

        siloSwitcher.getLayoutParams().width = (int) (startWidth + val * (endWidth - startWidth));
        siloSwitcher.getLayoutParams().height = (int) (startHeight + val * (endHeight - startHeight));
        siloSwitcher.requestLayout();
        // The overlay reaches 70% black: at value 1 alpha is (int) 178.5 = 178, and shifting it
        // left by 24 puts it in the alpha byte of an otherwise black ARGB colour.
        int alpha = (int) (val * 0.7 * 255);
        siloDarkenLayer.setVisibility(View.VISIBLE);
        siloDarkenLayer.setBackgroundColor(alpha << 24);

        // At value 0 visibility is left unchanged; the close listener hides the panel when its
        // animation ends.
        if (val > 0) {
          siloSwitcher.setVisibility(View.VISIBLE);
        }
      }
    };
  }

  /**
   * Needs a built switcher. INVISIBLE, unlike GONE, still lets the rows be laid out and measured.
   * A one-shot global layout listener reads the measured widths, then widens the rows and starts
   * the open animation. A tap on the overlay then closes the panel.
   */
  private void openSiloSwitcher() {

    // hide the view until the next layout pass has run
    siloSwitcher.setVisibility(View.INVISIBLE);
    siloSwitcher.requestLayout();
    siloSwitcher.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        siloSwitcher.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        for (int id :itemIds.values()) {
          // Record the widest measured item, then let every item match the parent's width.

          final View item = activity.findViewById(id);
          if (item != null) {
            final RelativeLayout.LayoutParams rules = (RelativeLayout.LayoutParams) item.getLayoutParams();
            // The measured width has to be read before the row is switched to MATCH_PARENT.
            siloSwitcherMaxWidth = Math.max(siloSwitcherMaxWidth, item.getMeasuredWidth());
            rules.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            item.setLayoutParams(rules);
          }
        }

        ValueAnimator siloAnimator = ValueAnimator.ofFloat(0, 1);
        siloAnimator.addUpdateListener(getSiloAnimListener(siloSwitcherMaxWidth));
        siloAnimator.setDuration(ANIM_DURATION);
        siloAnimator.start();
      }
    });
    (siloDarkenLayer).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        closeSiloSwitcher();
      }
    });
  }

  /**
   * True from the first open frame with a value above 0 until the close animation ends.
   */
  public boolean isSiloSwitcherVisible() {
    return siloSwitcher != null && siloSwitcher.getVisibility() == View.VISIBLE;
  }

  public void closeSiloSwitcher() {
    closeSiloSwitcher(false);
  }

  /**
   * resetOnCloseComplete is true only on the silo-tap path, which switches silos.
   */
  private void closeSiloSwitcher(final boolean resetOnCloseComplete) {
    ValueAnimator closeAnim = ValueAnimator.ofFloat(1, 0);
    closeAnim.addUpdateListener(getSiloAnimListener(siloSwitcherMaxWidth));
    closeAnim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }

      // The overlay's click listener is cleared here and set again on each open.
      @Override
      public void onAnimationEnd(Animator animator) {
        (siloDarkenLayer).setVisibility(View.GONE);
        (siloDarkenLayer).setOnClickListener(null);

        siloSwitcher.setVisibility(View.GONE);
        globeIconButton.setSelected(false);

        // Settings are updated for the new silo before all activities are told to recreate.
        if (resetOnCloseComplete) {
          // run after all animations complete
          QSettingsManager.onSiloSwitch();
          QMessageBroadcaster.handle(MessageDict.RECREATE_ALL_ACTIVITIES, null, null);
        }
      }
    });
    closeAnim.setDuration(ANIM_DURATION);
    closeAnim.start();
  }

}
