/*
 * Builds and runs the bottom-tab switcher that lets the user pick a site language by subdomain.
 * makeAndReplaceSiloSwitcher turns a JSON description into a stack of views, caches that JSON in
 * the key-value store and swaps the new stack into the layout; the constructor replays the cached
 * JSON so the switcher exists at start-up. Tapping the globe tab opens it with an animation that
 * grows the stack and darkens the screen. Picking an item stores the new subdomain and language,
 * closes the switcher and asks every activity to be recreated. setBadgeCounts shows counts per
 * item and on the tab, and its last counts are reapplied after each rebuild.
 */
package com.caldavia.android.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import androidx.appcompat.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.QCookies;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.silos.SiloUtils;
import com.caldavia.android.silos.SiloUtils.SiloSwitchSource;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.messages.MessageDict;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiloSwitcherManager {
    private static final String TAG = SiloSwitcherManager.class.getSimpleName();

    /**
     * The current switcher layout: null until the first rebuild, replaced on each rebuild, and
     * installed in the activity only when the JSON parses fully.
     */
    private RelativeLayout siloSwitcher = null;
    /**
     * Maps each silo subdomain to its row's view id, plus a "languageText" entry for the bottom
     * row; its size is the number of rows and so sets the open height.
     */
    private HashMap<String, Integer> itemIds;
    /**
     * The JSON string last built from, compared to skip identical rebuilds; reset to null after a
     * parse error so the same data is tried again.
     */
    private String lastSetSiloData;
    /**
     * Badges are created lazily for rows that first get a positive count and are kept until the
     * next rebuild makes new maps.
     */
    private HashMap<String, BadgeView> subdomainToBadgeView;

    private Activity activity;
    private View siloDarkenLayer;
    private View globeIconButton;

    /**
     * Badge on the globe tab itself, created on first use and then reused.
     */
    private BadgeView tabBadgeView = null;
    /**
     * The globe image of the bottom row; the animation scales it, so a rebuild must have run
     * before the switcher opens.
     */
    private ImageView globeItemIcon;

    /**
     * Scale of the globe icon when closed; the animation brings it to 1 when fully open.
     */
    private final float globeSizeRatio = 0.89655172f;
    /**
     * These ids are shared by every row: each row has one wrapper, icon and title, found by
     * searching within that row's own view.
     */
    private final int wrapperId = QUtil.getNewViewId();
    private final int iconId = QUtil.getNewViewId();
    private final int titleId = QUtil.getNewViewId();
    private final int ANIM_DURATION = 250;
    private final int BADGE_HORIZONTAL_OFFSET = MetricsUtil.dpToPx(8);

    /**
     * Last counts passed to setBadgeCounts, kept so a later rebuild can apply them to new rows.
     */
    private JSONObject badgeData = null;

    public static final String SILO_SWITCHER_KEY = "silo_switcher";

    public SiloSwitcherManager(Activity activity) {
        this.activity = activity;

        // Both views must already be in the activity layout when this runs.
        siloDarkenLayer = this.activity.findViewById(R.id.silo_darken_layer);
        globeIconButton = this.activity.findViewById(R.id.globe_tab);
        globeIconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSiloSwitcher();
                globeIconButton.setSelected(true);
            }
        });

        // Replays the cached description from an earlier run so the switcher is ready before fresh
        // data arrives.
        JSONObject data = QKeyValueStore.getJSONObject(SILO_SWITCHER_KEY);
        if (data != null) {
            makeAndReplaceSiloSwitcher(data);
        }
    }

    private void addBadgeToItem(String subdomain) {
        // Subdomains without a row are skipped, so no badge is stored for them and setBadgeCounts
        // finds none.
        if (itemIds.get(subdomain) != null) {
            View item = activity.findViewById(itemIds.get(subdomain));
            View wrapper = item.findViewById(wrapperId);
            // The badge attaches to the row's icon wrapper, found under that row's own view
            // because every wrapper shares one id.
            BadgeView badge = new BadgeView(activity, wrapper);
            badge.setBackgroundResource(R.drawable.badge);
            badge.setTextSize(11);
            badge.setBadgeMargin(BADGE_HORIZONTAL_OFFSET, 0);
            badge.setGravity(Gravity.CENTER);
            subdomainToBadgeView.put(subdomain, badge);
        }
    }

    private void setTabBadgeCount(int count) {
        if (tabBadgeView == null) {
            View wrapper = activity.findViewById(R.id.globe_wrapper);
            BadgeView badge = new BadgeView(activity, wrapper);
            badge.setBackgroundResource(R.drawable.badge);
            badge.setTextSize(11);
            badge.setBadgeMargin(BADGE_HORIZONTAL_OFFSET, 0);
            badge.setGravity(Gravity.CENTER);
            tabBadgeView = badge;
        }

        // The count text is set even when the badge is hidden, e.g. 0 or -1 sets the text but
        // hides the badge.
        tabBadgeView.setText("" + count);
        if (count > 0) {
            tabBadgeView.show();
        } else {
            tabBadgeView.hide();
        }
    }

    public void setBadgeCounts(JSONObject silos) {
        badgeData = silos;

        // Before any rows exist the counts are only stored; the next rebuild applies them.
        if (itemIds == null || itemIds.size() == 0)
            return;
        Iterator<String> keyIt = silos.keys();

        while (keyIt.hasNext()) {
            String subdomain = keyIt.next();
            // A value that cannot be read as a number becomes -1 and is treated like zero. For
            // example {"combined": 3, "es": 0} shows 3 on the tab and hides the es badge if one
            // exists.
            Integer badgeCount = silos.optInt(subdomain, -1);

            if ("combined".equals(subdomain)) {
                setTabBadgeCount(badgeCount);
                continue;
            }

            if (badgeCount > 0) {
                // A badge is made only when a positive count first arrives; later counts reuse it.
                if (!subdomainToBadgeView.containsKey(subdomain)) {
                    addBadgeToItem(subdomain);
                }

                BadgeView badge = subdomainToBadgeView.get(subdomain);
                if (badge != null) {
                    badge.setText("" + badgeCount);
                    badge.show();
                }
            } else if (subdomainToBadgeView.containsKey(subdomain)) {
                BadgeView badge = subdomainToBadgeView.get(subdomain);
                badge.hide();
            }
        }
    }

    private void setItemSelected(View view, boolean selected) {
        View icon = view.findViewById(iconId);
        View title = view.findViewById(titleId);
        view.setSelected(selected);
        icon.setSelected(selected);
        // Clearing the filter drops the silo colour tint from a selected icon's background. Only
        // selected rows reach getBackground here; the language row is built with a null subdomain
        // and so is never selected at build time.
        if (selected) { icon.getBackground().setColorFilter(null); }
        title.setSelected(selected);
    }

    /**
     * Builds one row of icon and title. A prevItemId of -1 pins the row to the bottom; any other
     * id places it directly above that row, which is how the stack grows upward. A null code marks
     * the language row, which gets no click handling.
     */
    private View generateSwitcherItem(final String code, final String subdomain, String title, int prevItemId, int color) {
        ContextThemeWrapper themeWrapper =
                new ContextThemeWrapper(activity, R.style.SiloSwitcherItem);
        LinearLayout siloSwitcherItem = new LinearLayout(themeWrapper);
        siloSwitcherItem.setBackgroundResource(R.drawable.silo_item_background);
        siloSwitcherItem.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(themeWrapper, null);
        if (prevItemId != -1) {
            lp.addRule(RelativeLayout.ABOVE, prevItemId);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        siloSwitcherItem.setLayoutParams(lp);

        siloSwitcherItem.addView(generateSwitcherIcon(code, color));
        siloSwitcherItem.addView(generateSwitcherItemTitle(title));
        // The row starts selected when its subdomain equals the current host subdomain.
        boolean selected = subdomain != null && subdomain.equals(QHost.subdomain());
        setItemSelected(siloSwitcherItem, selected);

        int id = QUtil.getNewViewId();
        siloSwitcherItem.setId(id);

        // if code is null, this is the language item
        if (code != null) {
            itemIds.put(subdomain, id);
            siloSwitcherItem.setClickable(true);
            siloSwitcherItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected does nothing.
                    if (!v.isSelected()) {
                        // Every row, the language row included, is deselected before the tapped
                        // one is marked.
                        for (String otherSubdomain : itemIds.keySet()) {
                            setItemSelected(activity.findViewById(itemIds.get(otherSubdomain)), false);
                        }

                        v.setSelected(true);
                        setSubdomain(subdomain, code);
                        // Closing with true makes the end of the animation ask all activities to
                        // be recreated.
                        closeSiloSwitcher(true);
                    }
                }
            });
        } else {
            itemIds.put("languageText", id);
        }

        return siloSwitcherItem;
    }

    private void setSubdomain(String subdomain, String language) {
        // Set subdomain
        QHost.INSTANCE.setSubdomain(subdomain);
        // The silo code doubles as the stored language, lowercased, e.g. "ES" is stored as "es";
        // cookies and language sync then follow the new host subdomain.
        QKeyValueStore.setString("language", language.toLowerCase());
        QCookies.INSTANCE.setApplicationCookies();
        SiloUtils.INSTANCE.syncLanguage(Quora.context, SiloSwitchSource.OTHER);
    }

    private View generateSwitcherIcon(String code, int color) {
        ContextThemeWrapper themeWrapper =
                new ContextThemeWrapper(activity, R.style.SiloSwitcherItemWrapper);
        FrameLayout siloSwitcherItemWrapper = new FrameLayout(themeWrapper);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(themeWrapper, null);
        siloSwitcherItemWrapper.setLayoutParams(lp);

        View icon;
        // A non-empty code gives a coloured text icon; a null or empty code, as for the language
        // row, gives the globe image.
        if (code != null && code.length() > 0) {
            icon = generateSwitcherIconText(code, color);
        } else {
            icon = generateSwitcherIconImage();
        }

        siloSwitcherItemWrapper.addView(icon);
        siloSwitcherItemWrapper.setId(wrapperId);

        return siloSwitcherItemWrapper;
    }

    private View generateSwitcherIconText(String code, int color) {
        ContextThemeWrapper themeWrapper =
                new ContextThemeWrapper(activity, R.style.SiloSwitcherItemIconText);
        TextView siloSwitcherItemIcon = new TextView(themeWrapper);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(themeWrapper, null);
        siloSwitcherItemIcon.setLayoutParams(lp);

        // Only the first letter is upper-cased, e.g. "es" shows as "Es"; the caller has already
        // ensured the code is not empty.
        String text = code.substring(0, 1).toUpperCase() + code.substring(1);
        siloSwitcherItemIcon.setText(text);

        siloSwitcherItemIcon.setBackgroundResource(R.drawable.silo_icon_background);
        // SRC_IN tints the background shape with the silo colour; a colour of 0 gives a fully
        // transparent tint.
        siloSwitcherItemIcon.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        siloSwitcherItemIcon.setId(iconId);

        return siloSwitcherItemIcon;
    }

    private View generateSwitcherIconImage() {
        ContextThemeWrapper themeWrapper =
                new ContextThemeWrapper(activity, R.style.SiloSwitcherItemIconImage);
        ImageView siloSwitcherItemIcon = new ImageView(themeWrapper);
        // Kept so the animation listener can scale the globe; each rebuild replaces it with the
        // new row's image.
        globeItemIcon = siloSwitcherItemIcon;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(themeWrapper, null);
        siloSwitcherItemIcon.setLayoutParams(lp);
        siloSwitcherItemIcon.setImageResource(R.drawable.ic_globe_thin);
        siloSwitcherItemIcon.setId(iconId);

        return siloSwitcherItemIcon;
    }

    private View generateSwitcherItemTitle(String title) {
        ContextThemeWrapper themeWrapper =
                new ContextThemeWrapper(activity, R.style.SiloSwitcherItemTitle);
        TextView siloSwitcherItemTitle = new TextView(themeWrapper);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(themeWrapper, null);
        siloSwitcherItemTitle.setLayoutParams(lp);
        siloSwitcherItemTitle.setText(title);
        siloSwitcherItemTitle.setId(titleId);

        return siloSwitcherItemTitle;
    }

    public void makeAndReplaceSiloSwitcher(JSONObject data) {
        // In logged-out mode the tab is hidden and nothing is built or cached.
        if (Quora.useLoggedOutMode()) {
            globeIconButton.setVisibility(View.GONE);
            return;
        }

        // Don't replace silo switcher if it hasn't changed
        String dataString = data.toString();
        if (dataString.equals(lastSetSiloData)) {
            return;
        }

        // The dimming layer is hidden before replacement, since the new switcher also starts
        // hidden.
        siloDarkenLayer.setVisibility(View.GONE);

        lastSetSiloData = dataString;

        // New maps are made before parsing, so setBadgeCounts and the click handlers see only ids
        // of the rows being built.
        itemIds = new HashMap<String, Integer>();
        subdomainToBadgeView = new HashMap<String, BadgeView>();

        ContextThemeWrapper newContext = new ContextThemeWrapper(activity, R.style.SiloSwitcher);
        siloSwitcher = new RelativeLayout(newContext);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newContext, null);
        siloSwitcher.setLayoutParams(lp);
        siloSwitcher.setId(R.id.silo_switcher);
        siloSwitcher.setVisibility(View.GONE);

        try {
            // A missing key throws JSONException, and the catch returns without installing the
            // partly built switcher. When visible is false, the method returns before the replace,
            // so the old switcher stays in place.
            Boolean visible = data.getBoolean("visible");
            globeIconButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            // By this point lastSetSiloData and the empty maps are already set, so repeating the
            // same hidden data returns early and setBadgeCounts does nothing while itemIds is
            // empty.
            if (!visible) {
                QKeyValueStore.setJSONObject(SILO_SWITCHER_KEY, data);
                return;
            }

            // There is a language item at the bottom, so this is the base element that the
            // first actual silo is anchored to
            String languageText = data.getString("text");
            View languageItem = generateSwitcherItem(null, null, languageText, -1, -1);
            siloSwitcher.addView(languageItem);
            View lastItem = languageItem;

            JSONArray silos = data.getJSONArray("silos");
            // The array is walked from last to first, each row placed above the previous one, so
            // the first element ends on top. E.g. silos [a, b] builds b above the language row,
            // then a above b, giving a, b, language from top to bottom.
            for (int i = silos.length(); --i >= 0;) {
                JSONObject cur = silos.getJSONObject(i);
                String language = cur.getString("language");
                String subdomain = cur.getString("subdomain");
                String colorString = cur.optString("color");

                int color = 0;
                // A colour given without "#" is prefixed, e.g. "ff0000" becomes "#ff0000".
                // Color.parseColor throws IllegalArgumentException on bad input; the colour then
                // stays 0, as with no colour.
                if (colorString != null && colorString.length() > 0) {
                    String correctedColorString = "";
                    if (!colorString.contains("#")) {
                        correctedColorString += "#";
                    }
                    correctedColorString += colorString;
                    try {
                        color = Color.parseColor(correctedColorString);
                    } catch (IllegalArgumentException e) {
                        QLog.e(TAG, "Invalid silo color", e);
                    }
                }

                String title = cur.getString("text");

                View nextItem = generateSwitcherItem(language, subdomain, title, lastItem.getId(), color);
                siloSwitcher.addView(nextItem);
                lastItem = nextItem;
            }
        } catch (JSONException e) {
            QLog.e(TAG, "Error generating Silo Switcher", e);
            // Fresh empty ids after a failure make setBadgeCounts skip its work until a successful
            // rebuild.
            itemIds = new HashMap<String, Integer>();
            lastSetSiloData = null;
            globeIconButton.setVisibility(View.GONE);
            return;
        }

        // Cached before the swap so the constructor can rebuild from it on the next start.
        QKeyValueStore.setJSONObject(SILO_SWITCHER_KEY, data);

        // Swaps in the new layout wherever the view with id silo_switcher currently sits; the new
        // layout carries that id, so the next rebuild finds it the same way.
        QUtil.replaceView(activity.findViewById(R.id.silo_switcher), siloSwitcher);

        // Saved counts are applied so badges carry over to the new rows.
        if (badgeData != null) {
            setBadgeCounts(badgeData);
        }
    }

    /**
     * Maps an animated value from 0 (closed) to 1 (open) onto the globe's scale, the switcher's
     * size and the dimming. Sizes are read once when the listener is made: height runs from one
     * tab height to one tab height per row, e.g. three silos plus the language row go from 1 to 4
     * tab heights, and width runs from a narrow strip to the item width.
     */
    private ValueAnimator.AnimatorUpdateListener getSiloAnimListener() {
        return new ValueAnimator.AnimatorUpdateListener() {
            Resources r = activity.getResources();
            final int startHeight = r.getDimensionPixelSize(R.dimen.bottom_tabs_height);
            final int endHeight = itemIds.size() * startHeight;
            final int startWidth = MetricsUtil.dpToPx(26)
                    + r.getDimensionPixelSize(R.dimen.silo_button_margin)
                    + r.getDimensionPixelSize(R.dimen.silo_button_margin_text);
            final int endWidth = r.getDimensionPixelSize(R.dimen.silo_switcher_item_width);

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Scale of the globe icon
                Float value = (Float) animation.getAnimatedValue();
                float scale = globeSizeRatio + ((1 - globeSizeRatio) * value);
                globeItemIcon.setScaleX(scale);
                globeItemIcon.setScaleY(scale);

                // Height of the silo switcher
                int diffHeight = endHeight - startHeight;
                int newHeight = (int) (startHeight + (diffHeight * value));

                // Width of the silo switcher
                int diffWidth = endWidth - startWidth;
                int newWidth = (int) (startWidth + (diffWidth * value));

                siloSwitcher.getLayoutParams().height = newHeight;
                siloSwitcher.getLayoutParams().width = newWidth;
                siloSwitcher.requestLayout();

                // Darken the background
                int alpha = (int) (255 * (value * 0.7));
                siloDarkenLayer.setVisibility(View.VISIBLE);
                siloDarkenLayer.setBackgroundColor(alpha << 24);
            }
        };
    }

    private void openSiloSwitcher() {
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        // The switcher is shown before the first frame so its growth is visible; tapping the
        // dimmed area closes it.
        siloSwitcher.setVisibility(View.VISIBLE);

        siloDarkenLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSiloSwitcher();
            }
        });

        va.addUpdateListener(getSiloAnimListener());
        va.setDuration(ANIM_DURATION);
        va.start();
    }

    public boolean isSiloSwitcherVisible() {
        // False before the first rebuild and after a close animation ends.
        return siloSwitcher != null && siloSwitcher.getVisibility() == View.VISIBLE;
    }

    public void closeSiloSwitcher() {
        closeSiloSwitcher(false);
    }

    private void closeSiloSwitcher(final boolean resetOnCloseComplete) {
        // Runs the same listener from 1 down to 0, so size, scale and dimming reverse; the views
        // are hidden only when the animation ends.
        ValueAnimator va = ValueAnimator.ofFloat(1f, 0f);
        va.addUpdateListener(getSiloAnimListener());

        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hide the darken layer
                siloDarkenLayer.setVisibility(View.GONE);
                siloDarkenLayer.setOnClickListener(null);
                siloSwitcher.setVisibility(View.GONE);
                globeIconButton.setSelected(false);

                if (resetOnCloseComplete) {
                    // Asks every activity to be recreated through the message broadcaster, with an
                    // empty payload and a controller built on null.
                    QMessageBroadcaster.handle(MessageDict.RECREATE_ALL_ACTIVITIES, new JSONObject(), new QWebViewController(null));
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        va.setDuration(ANIM_DURATION);
        va.start();
    }

    // On configuration change, set every item and the switcher to the new tab height
    public void onConfigurationChanged(Configuration newConfig) {
        if (siloSwitcher == null) return;

        int itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.bottom_tabs_height);

        for (int id : itemIds.values()) {
            View item = activity.findViewById(id);
            if (item != null) {
                ViewGroup.LayoutParams lp = item.getLayoutParams();
                // The new height is set on each row's existing layout params; rows not found in
                // the activity are skipped.
                lp.height = itemHeight;
            }
        }
        // The switcher height becomes one tab height per row, which matches the open size the
        // animation ends at.
        siloSwitcher.getLayoutParams().height = itemIds.size() * itemHeight;
    }
}
