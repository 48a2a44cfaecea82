package com.caldavia.android.fragments.switcherfragment;

/**
 * One tab of a feed switcher, as the page describes it: title, page URL, icon, badge and the
 * loading placeholder shown while the page loads.
 */
public class SwitcherTabData {
    private final String title;
    private final String url;
    private final String iconUrl;
    private final int badgeCount;
    private final boolean badgeDot;
    private final boolean preload;
    private final String loadingStyle;
    private final TabType tabType;
    private final int bgColor;

    /**
     * A plain tab: no icon, no badge, the default placeholder.
     */
    public SwitcherTabData(String title, String url) {
        this(title, url, null, 0, false, false, "", TabType.MAIN, 0);
    }

    public SwitcherTabData(String title, String url, String iconUrl, int badgeCount,
            boolean badgeDot, boolean preload, String loadingStyle, TabType tabType, int bgColor) {
        this.title = title;
        this.url = url;
        this.iconUrl = iconUrl;
        this.badgeCount = badgeCount;
        this.badgeDot = badgeDot;
        this.preload = preload;
        this.loadingStyle = loadingStyle;
        this.tabType = tabType;
        this.bgColor = bgColor;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public boolean hasBadgeDot() {
        return badgeDot;
    }

    public String getLoadingStyle() {
        return loadingStyle;
    }
}
