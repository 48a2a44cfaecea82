/*
 * Feeds a ViewPager with one web-view controller per switcher tab, using a SparseArray of tab data
 * indexed by position. Controllers are made on demand and cached in a map keyed by their resolved
 * URL. A page that is re-instantiated reuses its cached controller, because destroyItem only
 * detaches the view. The owning fragment swaps the tab data through clearTabs and setTabs and then
 * calls notifyDataSetChanged; getItemPosition then moves or drops pages. A scroll listener, made
 * after the fragment's view exists, lets web-view scrolling open or shut the tab bar.
 */
package com.caldavia.android.fragments.switcherfragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.caldavia.android.controls.QTab;
import com.caldavia.android.fragments.qwvf.QWebView;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.fragments.switcherfragment.smarttablayout.SmartTabLayoutUtils;
import com.caldavia.android.fragments.switcherfragment.smarttablayout.StlccOnScrollChangedListener;
import com.caldavia.android.model.QHost;
import com.caldavia.android.pages.api.ContainerType;

import java.util.HashMap;

public class FeedPagerAdapter extends PagerAdapter {
    private final SwitcherViewPager mSwitcherViewPager;
    private final SwitcherControllerFragment mSwitcherController;
    private StlccOnScrollChangedListener mOnScrollChangedListener = null;
    /**
     * Holds a single "Feed" tab at position 0 until the fragment supplies its tab list. After
     * setTabs it is the same instance as the fragment's own tab array.
     */
    private SparseArray<SwitcherTabData> mTabsData = new SparseArray<SwitcherTabData>();
    /**
     * Keyed by the URL after filterDigestUrl, so tabs that resolve to the same URL share one
     * controller.
     */
    private HashMap<String, QWebViewController> controllersList;

    FeedPagerAdapter(SwitcherControllerFragment swc) {
        mSwitcherController = swc;
        mSwitcherViewPager = mSwitcherController.mSwitcherViewPager;
        mTabsData.put(0, new SwitcherTabData("Feed",mSwitcherController.mBaseUrl));
        controllersList = new HashMap<>();
        // Building the feed controller here lets getController(0) find it before the pager asks
        // for any page.
        createControllerAtPosition(0); //initialize the first one without waiting to render it
    }

    void createScrollChangedListener(){
        if (SmartTabLayoutUtils.useCardsScrollaway(getCsmType())) {
            mOnScrollChangedListener = new StlccOnScrollChangedListener(mSwitcherController, getCsmType());
            mOnScrollChangedListener.setSwitcherBarState(StlccOnScrollChangedListener.STATE.OPEN);
        }
    }

    void resetSwitcherBar(){
        if (SmartTabLayoutUtils.useCardsScrollaway(getCsmType())) {
            // Relies on createScrollChangedListener having already built the listener under the
            // same condition. In landscape the bar may be forced shut after the reset.
            mOnScrollChangedListener.resetInit();
            if (mOnScrollChangedListener.hideTabsAndCardsInLandscapeMode()){
                mOnScrollChangedListener.setSwitcherBarState(StlccOnScrollChangedListener.STATE.SHUT);
            }

        }
    }

    void showSwitcherBar() {
        if (SmartTabLayoutUtils.useCardsScrollaway(getCsmType()) && (mOnScrollChangedListener != null)){
            mOnScrollChangedListener.setSwitcherBarState(StlccOnScrollChangedListener.STATE.OPEN);
        }
    }

    QWebViewController getController(int position) {
        // Resolves the URL the same way createControllerAtPosition does, so the lookup hits the
        // same map key. Returns null for a tab whose controller has not been made yet.
        String url = (position == 0 && mSwitcherController.getArguments().containsKey("feed_url"))
                ? mSwitcherController.getArguments().getString("feed_url")
                : QHost.baseURLWithPath(getUrl(position));
        return controllersList.get(filterDigestUrl(url));
    }

    SparseArray<SwitcherTabData> getTabsData(){
        return mTabsData;
    }

    public QTab getCsmType() {
        return mSwitcherController.getCsmType();
    }

    boolean getShouldPrefetch(int position){
        return mTabsData.get(position).getShouldPrefetch();
    }

    public SwitcherTabData getSwitcherDataAt(int position){
    	return mTabsData.get(position);
    }

    private String filterDigestUrl(String url){
    	// Every click-tracking URL collapses to the site-root key, so such a feed_url shares the
    	// root entry.
    	if(url.contains("qemail/track_click")){
    		return QHost.baseURLWithPath("/");
    	}else{
    		return url;
    	}
    }
    
    @NonNull 
    private QWebViewController createControllerAtPosition(final int position) { 
        SwitcherTabData tabData = mTabsData.get(position);
        String mUrl = tabData.getUrl();
        String url;

        if (position == 0 && mSwitcherController.getArguments().containsKey("feed_url")) {
            url = mSwitcherController.getArguments().getString("feed_url");
        }
        else {
            url = QHost.baseURLWithPath(mUrl);
        }

        // An existing controller for this URL is reused as is, keeping its web view.
        QWebViewController controller = controllersList.get(filterDigestUrl(url));
        if (controller == null) {

            controller = new QWebViewController(mSwitcherController);
            controller.setQBaseActivity(mSwitcherController.mQba);
            controller.setContainerInfo(mSwitcherController.getCsmType(), ContainerType.CT_ROOT, null);
            Bundle args = new Bundle();
            if (position == 0) {
                // Only the first tab becoming ready starts the prefetch of the tabs flagged for
                // preload.
                controller.setOnReadyListener(new QWebViewController.OnReadyListener() {
                    @Override
                    public void onReady() {
                        mSwitcherController.prefetchTabs();
                    }
                });
            }

            if (SmartTabLayoutUtils.useCardsScrollaway(getCsmType())) {
                controller.registerScrollChangeListener(new QWebView.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(int l, int t, int oldl, int oldt) {
                        // The field is read on each scroll event. Controllers made before
                        // createScrollChangedListener, such as the constructor's, therefore
                        // forward events once it exists.
                        if (mOnScrollChangedListener != null) {
                            mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
                        }
                    }
                });
            }	
            args.putString("url", url);
            args.putString("faux_title", tabData.getTitle());
            args.putString("faux_image_url", tabData.getIconUrl());
            args.putString("faux_loading_style", tabData.getLoadingStyle());
            controller.setArgs(args);
            controller.setViewPagerPosition(position);
            // Creating the view now, with the pager as parent, lets instantiateItem add it to the
            // container at once.
            controller.onControllerCreateView(LayoutInflater.from(mSwitcherController.mQba), mSwitcherViewPager, null);

            controllersList.put(filterDigestUrl(url), controller);                                        
        }


        return controller;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        QWebViewController controller = createControllerAtPosition(position);
        
        container.addView(controller.getView());
        // Only the selected page of a visible fragment is shown, so offscreen pages made by the
        // pager stay hidden.
        if (position == mSwitcherViewPager.getCurrentItem() && mSwitcherController.isVisible()) {
            mSwitcherController.setCurrentVisibleController(controller);
        }
        return controller;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        QWebViewController qWebViewController = (QWebViewController) object;
        int position = qWebViewController.getViewPagerPosition();
        String url = qWebViewController.getUrl();

        // The first page is never moved or removed.
        if(position == 0){
            return  POSITION_UNCHANGED;
        }
        // Compares the controller's URL with each tab's full URL. If its tab moved, say from index
        // 3 to 1, the stored position is set to 1 and 1 is returned. A URL with no tab gives
        // POSITION_NONE, so the pager drops that page.
        for (int i = 0; i < mTabsData.size(); i++) {
            if (url.equals(QHost.baseURLWithPath(mTabsData.get(i).getUrl()))) {
                if (position != i) {
                    qWebViewController.setViewPagerPosition(i);
                    return i;
                }
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }

    void setTabs(SparseArray<SwitcherTabData> tabsData) {
        // Stores the caller's array itself, so the fragment's later changes to it show up here.
        mTabsData = tabsData;
    }
    
    void clearTabs() {
        // After setTabs this empties the fragment's tab array too.
        mTabsData.clear();
    }

    @Override
    public int getCount() {
    	return mTabsData.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    	// The controller stays in controllersList and is reused if the page is instantiated again.
    	container.removeView(((QWebViewController) object).getView());
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(((QWebViewController) object).getView());
    }

    private String getUrl(int position) {
        return mTabsData.get(position).getUrl();
    }

}
