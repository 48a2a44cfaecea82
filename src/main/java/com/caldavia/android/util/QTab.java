package com.caldavia.android.util;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.view.QBaseFragment;
import com.caldavia.android.view.QWebViewFragment;
import com.caldavia.android.view.SwitcherFragment;

/**
 * A bottom tab of the first generation's main screen (QuoraActivity.java): its tag, title, icon,
 * page and the fragment that shows the page. The ask tab, shown when NEED_ASK_BUTTON_TAB is on,
 * opens the ask view rather than a page and sits before the notifications tab, so it moves the
 * tabs after it one place on.
 */
public class QTab {
    public enum MainTabs {
        FEED, OPENQS, NOTIFS, PROFILE, ASK
    }

    private static final QTab FEED = new QTab(MainTabs.FEED, R.string.tab_home_title, R.drawable.tab_home, "/",
            SwitcherFragment.class);
    private static final QTab OPENQS = new QTab(MainTabs.OPENQS, R.string.tab_openqs_title, R.drawable.tab_write,
            "/answer", QWebViewFragment.class);
    private static final QTab NOTIFS = new QTab(MainTabs.NOTIFS, R.string.tab_notifs_title, R.drawable.tab_notifs,
            "/notifications", QWebViewFragment.class);
    private static final QTab PROFILE = new QTab(MainTabs.PROFILE, R.string.tab_profile_title,
            R.drawable.tab_profile, "/profile", QWebViewFragment.class);
    private static final QTab ASK = new QTab(MainTabs.ASK, R.string.ask_button_title, R.drawable.plus, null, null);

    private final MainTabs tab;
    private final int titleId;
    private final int drawableId;
    private final String path;
    private final Class<? extends QBaseFragment> fragmentClass;

    private QTab(MainTabs tab, int titleId, int drawableId, String path, Class<? extends QBaseFragment> fragmentClass) {
        this.tab = tab;
        this.titleId = titleId;
        this.drawableId = drawableId;
        this.path = path;
        this.fragmentClass = fragmentClass;
    }

    /** The tabs in bar order; the ask tab is at ASK.ordinal() - 2 when the main screen has one. */
    public static QTab[] getDefaultTabs() {
        if (QSettings.NEED_ASK_BUTTON_TAB.isEnabled()) {
            return new QTab[] {FEED, OPENQS, ASK, NOTIFS, PROFILE};
        }
        return new QTab[] {FEED, OPENQS, NOTIFS, PROFILE};
    }

    /** Signed-out use shows the feed alone. */
    public static QTab[] getLoggedOutTabs() {
        return new QTab[] {FEED};
    }

    public static String getTagForIndex(int index) {
        return getDefaultTabs()[index].getTag();
    }

    public String getTag() {
        return tab.name();
    }

    public String getTitle() {
        return Quora.context.getString(titleId);
    }

    public int getDrawableId() {
        return drawableId;
    }

    public String getPath() {
        return path;
    }

    public Class<? extends QBaseFragment> getFragmentClass() {
        return fragmentClass;
    }
}
