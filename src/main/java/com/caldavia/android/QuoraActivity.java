/*
 * Hosts the main tabbed screen: a bottom TabLayout whose tabs each own a web-backed fragment, plus
 * a custom action bar with a lookup box, feed picker and optional question bar. onCreate builds
 * the action bar, creates the tab fragments and applies the launching Intent, which may select a
 * tab or open a URL in ActionBarContentActivity. Tab selection hides the old fragment, shows the
 * new one and routes through setCurrentlyVisibleFragment, which is the one place the
 * visible-fragment state changes. Badge counts arrive as JavaScript messages via
 * QMessageBroadcaster and are pushed to tab badges, the silo switcher and every loaded fragment.
 * Per-tab picker titles, badges and page actions are kept in maps keyed by tab index or fragment
 * tag and replayed by showFeedPicker whenever the tab or action bar changes.
 */
package com.caldavia.android;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.collection.SparseArrayCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.experiments.QSettingsManager;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.QCookies;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QTab;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.util.Reachability;
import com.caldavia.android.view.BadgeView;
import com.caldavia.android.view.QBaseFragment;
import com.caldavia.android.view.QEditText;
import com.caldavia.android.view.QWebViewFragment;
import com.caldavia.android.view.SiloSwitcherManager;
import com.caldavia.android.view.SwitcherFragment;
import com.caldavia.android.view.Tab;
import com.caldavia.android.util.QOnClickListener;
import com.caldavia.android.util.PauseClickListenerUtil;
import com.caldavia.android.silos.SiloUtils;
import com.caldavia.android.util.NotificationsUtils;
import com.caldavia.android.silos.SiloUtils.SiloSwitchSource;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.messages.MessageDict;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoraActivity extends QBaseActivity {
	private static final String TAG = QuoraActivity.class.getSimpleName();

	public static final String ACTION_DIGEST = "com.caldavia.android.VIEW_DIGEST";
	public static final String ACTION_ADD_QUESTION = "com.caldavia.android.ADD_QUESTION";
	public static final String ACTION_EXTERNAL_INTENT = "com.caldavia.android.VIEW_EXTERNAL_INTENT";
	public static final String ACTION_NOTIFICATION = "com.caldavia.android.VIEW_NOTIFICATION";
	public static final String ACTION_PROFILE = "com.caldavia.android.VIEW_PROFILE";
	public static final String ACTION_HOME = "com.caldavia.android.VIEW_HOME";
	public static final String FEED_URL_EXTRA = "feed_url";

	/**
	 * Timestamp of the last badge message applied; setTabBadges ignores messages that are not
	 * newer than this unless they carry "debug".
	 */
	private long badgeTimestamp = 0;

	/**
	 * Used as a set of tab indexes that have a feed picker; setFeedPicker stores the index as both
	 * key and value, and showFeedPicker only tests for presence.
	 */
	private SparseArrayCompat<Integer> tabsWithPickers = new SparseArrayCompat<Integer>();
	/**
	 * Picker or page-action title per tab index, read back by showFeedPicker for tabs in
	 * tabsWithPickers.
	 */
	private SparseArrayCompat<String> titles = new SparseArrayCompat<String>();
	private SparseArrayCompat<Integer> badgeValues = new SparseArrayCompat<Integer>();
	/**
	 * One slot per tab position; a slot holds null when that tab's QTab has no fragment class.
	 */
	private SparseArrayCompat<QBaseFragment> fragments = new SparseArrayCompat<QBaseFragment>();
	
	/**
	 * The launching Intent's action, captured in setupSwitcherTabs before clearIntent nulls it on
	 * the Intent, so later checks still see it.
	 */
	private String action;
	private SiloSwitcherManager siloSwitcherManager;
	private boolean loadFromIntentURL = false;
	/**
	 * True when the activity is recreated after a notification launch (see onSaveInstanceState);
	 * it suppresses repeating the redirects, tab selection and language change from the original
	 * Intent.
	 */
	private boolean cleanStart = false;
	private QBaseFragment currentlyVisibleFragment = null;

	private static final String BADGE_COUNT_UPDATE_MESSAGE_NAME =
			"updateBadgeCount";

	public static final String FILTER_BUTTON_JS_MESSAGE = "filterButtonPressed";

	/**
	 * Handles the badge-count message from JavaScript: an empty object is ignored, otherwise tab
	 * badges are updated, an optional "silos" object goes to the silo switcher and an optional
	 * integer "value" goes to the home-screen badge helper.
	 */
	private IMessageHandlerCallback tabBadgeUpdateCallback =
			new IMessageHandlerCallback() {
		@Override
		public void handle(JSONObject message, QWebViewController fragment) throws JSONException {
			if (message.length() != 0) {
				setTabBadges(message);
				if (message.has("silos")) {
					siloSwitcherManager.setBadgeCounts(message.getJSONObject("silos"));
				}
				if (message.has("value")) {
					QUtil.setSamsungHomescreenBadge(QuoraActivity.this, message.getInt("value"));
				}
			}
		}
	};
	private TabLayout bottomTabs;
	LinearLayout lookupFeedPicker;
	private FrameLayout searchIcon;
	private QEditText input;
	private FrameLayout customActionBarWrapper;
	View searchDivider;
	private ArrayList<BadgeView> badgeViews = new ArrayList<BadgeView>();
	/**
	 * Page-action titles keyed by fragment tag rather than tab index, so showFeedPicker can look
	 * up the title for whichever fragment is visible.
	 */
	private HashMap<String, String> tabsWithPageAction = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The key is present only when onSaveInstanceState saw a notification action; its value is
		// never read.
		if (savedInstanceState != null) {
			cleanStart = savedInstanceState.containsKey("cleanStart");
		}

		// Must run after cleanStart is known, since a restored notification launch must not
		// reapply the language extra; it runs before setContentView so the language and subdomain
		// are stored before any view or fragment is created.
		checkLanguage();
		setContentView(R.layout.activity_quora_first_generation);
		// setupActionBar assigns lookupFeedPicker and customActionBarWrapper, which
		// setupSwitcherTabs, resetActionBar and updateActionBar dereference, so it has to come
		// first.
		setupActionBar();
		setupSwitcherTabs();
		resetActionBar();
		updateActionBar();

		QMessageBroadcaster.register(MessageDict.Companion.getMessageFromName(BADGE_COUNT_UPDATE_MESSAGE_NAME), tabBadgeUpdateCallback);

		registerGCM();
		clearStatusNotifications();

		// go to a page specified in an extra in the Intent
		String next_url = getIntent().getStringExtra("next_url");
		// Skipped on a restored notification launch so the redirect page is not opened a second
		// time.
		if (next_url != null && next_url.length() > 0 && !cleanStart) {
			Intent contentIntent = new Intent(this, ActionBarContentActivity.class);
			contentIntent.putExtra("url", next_url);
			this.startActivity(contentIntent);
			// clear the next_url cookie
			QCookies.INSTANCE.clearCookie("login_redirect_url");
		}

		// Strips the consumed extras and the action from the Intent so they are not acted on again
		// later; the action field already holds its copy.
		clearIntent();
		
		siloSwitcherManager = new SiloSwitcherManager(this);
	}
	
	private void clearIntent() {
		Intent intent = getIntent();
		
		intent.removeExtra("next_url");
		intent.removeExtra("language");
		intent.setAction(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Looks the visible fragment up by its FragmentManager tag for the selected tab, so the
		// reference stays valid even when fragments were recreated by the system.
		int index = getCurrentTabIndex();
		QBaseFragment currentFragment = (QBaseFragment) getSupportFragmentManager().findFragmentByTag(QTab.getTagForIndex(index));
		setCurrentlyVisibleFragment(currentFragment);
		
		// Refreshes the picker for the current tab, since its titles or badges may have changed
		// while paused.
		showFeedPicker();
		
		// Reload silo switcher, if needed.
		JSONObject siloData = QKeyValueStore.getJSONObject("silo_switcher");
		// The switcher is rebuilt only when silo data has been stored under "silo_switcher"; with
		// nothing stored the existing switcher stays as is.
		if (siloData != null) {
			siloSwitcherManager.makeAndReplaceSiloSwitcher(siloData);
		}
	}

	private void setupActionBar() {
		View lookupInputBox = findViewById(R.id.lookup_input_box);
		this.input = (QEditText)lookupInputBox.findViewById(R.id.lookup_edittext);
		// Not focusable, so a tap never starts typing here; all three click targets below just
		// launch LookupActivity, the voice button with voice input on.
		this.input.setFocusable(false);
		this.input.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startLookupActivity(false);
			}
		});

		View search_voice_btn = lookupInputBox.findViewById(R.id.search_voice_btn);
		search_voice_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startLookupActivity(true);
			}
		});

		Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
		// The voice button is shown only when some installed activity can handle the speech
		// recognition action.
		if (QUtil.INSTANCE.canServiceIntent(intent, this)) {
			search_voice_btn.setVisibility(View.VISIBLE);
		} else {
			search_voice_btn.setVisibility(View.GONE);
		}

		View lookupIcon = findViewById(R.id.lookup_icon);
		this.searchIcon = (FrameLayout)lookupInputBox.findViewById(R.id.search_button);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startLookupActivity(false);
			}
		};
		lookupIcon.setOnClickListener(onClickListener);
		searchIcon.setOnClickListener(onClickListener);

		this.customActionBarWrapper = (FrameLayout)findViewById(R.id.custom_actionbar_wrapper);

		// In landscape, show the action bar after a short delay.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A Handler built here with no arguments posts to the main thread's looper, so the
			// wrapper is made visible on the UI thread 100 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					QuoraActivity.this.customActionBarWrapper.setVisibility(View.VISIBLE);
				}
			}, 100);
		}

		lookupFeedPicker = (LinearLayout)findViewById(R.id.home_button_area);
		int lookupBarHeight = getResources().getDimensionPixelSize(R.dimen.lookup_bar_height);
		input.setMinHeight(lookupBarHeight);
		searchDivider = findViewById(R.id.search_divider);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onDestroy() {
		QMessageBroadcaster.INSTANCE.remove(MessageDict.Companion.getMessageFromName(BADGE_COUNT_UPDATE_MESSAGE_NAME), tabBadgeUpdateCallback);
		super.onDestroy();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		updateCurrentlyVisibleFragment();
		maybeReloadMoreFragment();
	}

	private void updateCurrentlyVisibleFragment() {
		// Uses the tab position as the key into fragments; if the slot is null the previous
		// visible fragment is kept.
		int current = this.bottomTabs.getSelectedTabPosition();
		QBaseFragment fragment = fragments.get(current);
		if (fragment != null) {
			setCurrentlyVisibleFragment(fragment);
		}
	}

	@Override
	protected void onPause() {
		// Passing null fires onPageHide on the current fragment but keeps its web view visible,
		// because setCurrentlyVisibleFragment only hides the old view when a new fragment replaces
		// it.
		setCurrentlyVisibleFragment(null);
		
		// An OutOfMemoryError from the base onPause is logged and swallowed so the activity does
		// not crash while pausing.
		try {
			super.onPause();
		} catch (OutOfMemoryError e) {
			QLog.e(TAG, "out of memory in onpause (samsung issue?)", e);
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		Intent intent = getIntent();
		
		// Falls back to the Intent's action only if the field was never set.
		if (action == null) {
			action = intent.getAction();
		}
		
		// Marks notification launches so that onCreate of a recreated instance sets cleanStart and
		// does not replay the notification's redirect or tab switch.
		if (ACTION_NOTIFICATION.equals(action)) {
			outState.putString("cleanStart", "true");
		}
	}
	
	@Override
	protected boolean handleBackPressed() {
		// Handling order: the base class first, then closing an open silo switcher, then the
		// per-tab rules below; any press that reaches this method and is not passed back as
		// unhandled returns true.
		if (!super.handleBackPressed()) {
			if (this.siloSwitcherManager.isSiloSwitcherVisible()) {
				this.siloSwitcherManager.closeSiloSwitcher();
			} else {
				if (getCurrentTabIndex() == 0) {
					if (currentlyVisibleFragment != null) {
						if (currentlyVisibleFragment.isRootFragment()) {
							// At the root of the first tab, an activity launched for a digest or
							// an external intent reports the press as unhandled; any other launch
							// sends the task to the background instead of finishing.
							if (ACTION_DIGEST.equals(this.action)
								|| ACTION_EXTERNAL_INTENT.equals(this.action)) {
								return false;
							}
							moveTaskToBack(true);
						} else {
							currentlyVisibleFragment.onBackPressed();
						}
					}
				} else if (currentlyVisibleFragment.isRootFragment()) {
					// Walks from the current tab toward tab 0 and selects the first tab whose
					// fragment has navigated below its root, falling back to tab 0. Example: on
					// root tab 3 with tab 2 non-root, tab 2 is selected; if tabs 1 and 2 are both
					// root, tab 0 is.
					for (int i = getCurrentTabIndex(); i >= 0; i--) {
						QBaseFragment fragment = fragments.get(i);

						if (i == 0 ||
							(fragment != null && !fragment.isRootFragment())) {
							bottomTabs.getTabAt(i).select();
							break;
						}
					}
				} else {
					currentlyVisibleFragment.onBackPressed();
				}
			}
		}
		
		return true;
	}

	private int getCurrentTabIndex() {
		return this.bottomTabs.getSelectedTabPosition();
	}

	@Override
	public QBaseFragment getCurrentlyVisibleFragment() {
		return currentlyVisibleFragment;
	}

	/**
	 * Order matters: the new fragment gets onPageShow and a visible web view before the old one
	 * gets onPageHide, and the old web view is hidden only when a replacement exists. Setting the
	 * same fragment again does nothing.
	 */
	private void setCurrentlyVisibleFragment(QBaseFragment nextFragment) {
		if (nextFragment != currentlyVisibleFragment) {

			if (nextFragment != null) {
				nextFragment.onPageShow();
				nextFragment.setWebViewVisibility(View.VISIBLE);
			}
			if (currentlyVisibleFragment != null) {
				currentlyVisibleFragment.onPageHide();
				if (nextFragment != null) {
					currentlyVisibleFragment.setWebViewVisibility(View.GONE);
				}
			}

			// With the new question-adding setting on, a SwitcherFragment gets the plain action
			// bar height and the search divider, while any other fragment gets the taller question
			// bar height without the divider.
			if (QSettings.IS_NEW_QUESTION_ADDING_ENABLED.isEnabled()) {
				int defaultHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);

				if (nextFragment instanceof SwitcherFragment) {
					searchDivider.setVisibility(View.VISIBLE);
				} else {
					defaultHeight = getResources().getDimensionPixelSize(R.dimen.questionbar_height);
					searchDivider.setVisibility(View.GONE);
				}
				LinearLayout.LayoutParams actionBarLP = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						defaultHeight);

				this.customActionBarWrapper.setLayoutParams(actionBarLP);
			}

			currentlyVisibleFragment = nextFragment;
		}
	}

	public void setSwipeEnabled(boolean enabled) {
		if (currentlyVisibleFragment != null) {
			currentlyVisibleFragment.setSwipeEnabled(enabled);
		}
	}

	@Override
	public void setSiloSwitcherData(JSONObject siloSwitcherData) {
		this.siloSwitcherManager.makeAndReplaceSiloSwitcher(siloSwitcherData);						
	}

	private void createSwitcherTabs() {
		QTab[] qtabs;
		// Logged-out mode uses its own tab set and hides the tab bar, but the fragments are still
		// created.
		if (Quora.useLoggedOutMode()) {
			qtabs = QTab.getLoggedOutTabs();
		} else {
			qtabs = QTab.getDefaultTabs();
		}

		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < qtabs.length; ++i) {
			QTab qtab = qtabs[i];

			TabLayout.Tab tab = createSwitcherTab(qtab);
			bottomTabs.addTab(tab);
			// Passing 0 as the selected index makes tab 0's fragment visible and adds every other
			// fragment hidden.
			createFragment(fm, qtab, i, 0);
		}

		if (Quora.useLoggedOutMode()) {
			bottomTabs.setVisibility(View.GONE);
		}
	}
	
	private void createFragment(FragmentManager fm, QTab qtab, int index, int selectedIndex) {
		Class<? extends QBaseFragment> fragmentClass = qtab.getFragmentClass();
		// A tab without a fragment class still gets a null slot so indexes stay aligned with tab
		// positions.
		if (fragmentClass == null) {
			fragments.append(index, null);
		} else {
			String path = qtab.getPath();

			QBaseFragment fragment;
			// The first tab always uses SwitcherFragment with the raw tab path; on a digest launch
			// it also receives the feed URL extra, which is removed so a later rebuild does not
			// reuse it. Other tabs get the path prefixed with the host base URL.
			if (index == 0) {
				if (ACTION_DIGEST.equals(action) && getIntent().hasExtra(FEED_URL_EXTRA)) {
					fragment = SwitcherFragment.newInstance(path, getIntent().getStringExtra(FEED_URL_EXTRA));
					// Clear feed url once used
					getIntent().removeExtra(FEED_URL_EXTRA);
				} else {
					fragment = SwitcherFragment.newInstance(path);
				}
			} else {
				if (fragmentClass.equals(SwitcherFragment.class)) {
					fragment = SwitcherFragment.newInstance(QHost.baseURLWithPath(path));
				} else {
					fragment = QWebViewFragment.newInstance(QHost.baseURLWithPath(path));
				}
			}

			FragmentTransaction ft = fm.beginTransaction()
					.add(R.id.fragment_container, fragment, qtab.getTag());
			// Only the fragment at selectedIndex becomes the visible one; all others are added
			// hidden in the same transaction.
			if (index == selectedIndex) {
				setCurrentlyVisibleFragment(fragment);
			} else {
				ft.hide(fragment);
			}

			// Allowing state loss lets fragments be added even after the state has been saved, at
			// the cost of the transaction possibly not being restored.
			ft.commitAllowingStateLoss();
			fragments.append(index, fragment);
		}
	}

	private void setupSwitcherTabs() {
		Intent intent = getIntent();
		// Captured before clearIntent clears it so handleIntent and the back and digest checks can
		// use it.
		action = intent.getAction();
		View fragment_container = findViewById(R.id.fragment_container);
		fragment_container.setVisibility(View.VISIBLE);
		if (Quora.useLoggedOutMode()) {
			RelativeLayout bottomTabsWrapper =(RelativeLayout) findViewById(R.id.bottom_tabs_wrapper);
			bottomTabsWrapper.setVisibility(View.GONE);
		}
		bottomTabs = (TabLayout) findViewById(R.id.bottom_tabs);
		bottomTabs.setVisibility(View.VISIBLE);
		createSwitcherTabs();
		setupBottomTabsListener();

		// Tabs and the listener must exist before the Intent is handled, because it may select a
		// tab by position.
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		TabLayout.Tab tab;
		// Notification launches record the push ids as opened or aggregated-opened and cancel the
		// shown notification; then a "url" extra opens that page, otherwise the notifications tab
		// is selected unless the user is logged out or this is a restored start.
		if (ACTION_NOTIFICATION.equals(action)) {
			if (intent.hasExtra("pnid")) {
				NotificationsUtils.INSTANCE.markPushNotification(intent.getStringExtra("pnid"),
					NotificationsUtils.NotifState.OPENED);
			}

			if (intent.hasExtra("pnids")) {
				ArrayList<String> pnids = intent.getStringArrayListExtra("pnids");
				NotificationsUtils.INSTANCE.markPushNotifications(new ArrayList<String>(pnids), NotificationsUtils.NotifState.AGGREGATED_OPENED, null);
			}

			if (intent.hasExtra("notificationId")) {
				int id = intent.getIntExtra("notificationId", 0);
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(id);
			}

			if (intent.hasExtra("url") && !cleanStart) {
				String url = intent.getStringExtra("url");

				Intent contentIntent = new Intent(this, ActionBarContentActivity.class);
				contentIntent.putExtra("url", url);
				startActivity(contentIntent);
			} else if (!Quora.useLoggedOutMode() && !cleanStart) {
				int notifsTabOrdinal = QTab.MainTabs.NOTIFS.ordinal();
				// When the ask-button tab setting is on, the tab index is one above the NOTIFS
				// ordinal; for example an ordinal of 2 becomes tab 3.
				if (QSettings.NEED_ASK_BUTTON_TAB.isEnabled()) {
					notifsTabOrdinal++;
				}

				tab = bottomTabs.getTabAt(notifsTabOrdinal);
				tab.select();
			}
		} else if (ACTION_PROFILE.equals(action)) {
			// A profile launch selects the profile tab, shifted by one when the ask-button tab is
			// enabled, then opens the messages page on top.
			if (!cleanStart && !Quora.useLoggedOutMode()) {
				int profileTabOrdinal = QTab.MainTabs.PROFILE.ordinal();
				if (QSettings.NEED_ASK_BUTTON_TAB.isEnabled()) {
					profileTabOrdinal++;
				}
				tab = bottomTabs.getTabAt(profileTabOrdinal);
				tab.select();
				String url = QHost.baseURLWithPath("/messages");

				Intent contentIntent = new Intent(this, ActionBarContentActivity.class);
				contentIntent.putExtra("url", url);
				startActivity(contentIntent);
			}
		} else if (ACTION_EXTERNAL_INTENT.equals(action)) {
			loadFromIntentURL = true;
			if (intent.hasExtra("url") && !cleanStart) {
				String url = intent.getStringExtra("url");

				Intent contentIntent = new Intent(this, ActionBarContentActivity.class);
				contentIntent.putExtra("url", url);
				startActivity(contentIntent);
			}
		} else if (ACTION_ADD_QUESTION.equals(action)) {
			startLookupActivity(false);
			if (intent.hasExtra("notificationId")) {
				int id = intent.getIntExtra("notificationId", 0);
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(id);
			}
		}
		
	}

	private void setupBottomTabsListener() {
		TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
			// The listener keeps its own FragmentManager reference and the last real tab, so a
			// press on the ask slot can jump back to it.
			FragmentManager fm = getSupportFragmentManager();
			int lastSelectedTabIndex = 0;

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int index = tab.getPosition();
				QTab qtab = QTab.getDefaultTabs()[index];
				// With the ask-button tab enabled, the ask slot shows no fragment: the previously
				// selected tab is selected again and JavaScript is asked to open the ask view.
				if (QSettings.NEED_ASK_BUTTON_TAB.isEnabled() && index == QTab.MainTabs.ASK.ordinal() - 2) {
					bottomTabs.getTabAt(lastSelectedTabIndex).select();
					openAskQuestionView();
				} else {
					QBaseFragment selectedFragment = fragments.get(index);
					if (selectedFragment != null) {
						// An existing fragment is shown in place of the currently visible one; a
						// missing one is created now and made visible by createFragment because
						// index equals selectedIndex.
						fm.beginTransaction().hide(currentlyVisibleFragment).show(selectedFragment).commitAllowingStateLoss();
					} else {
						createFragment(fm, qtab, index, index);
						selectedFragment = fragments.get(index);
					}
					setCurrentlyVisibleFragment(selectedFragment);

					// Refreshes the lookup box, question bar, elevation and picker for the newly
					// selected tab.
					updateActionBar();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				int index = tab.getPosition();
				// Make sure Ask button was not clicked.
				if (!QSettings.NEED_ASK_BUTTON_TAB.isEnabled() || index != QTab.MainTabs.ASK.ordinal() - 2) {
					lastSelectedTabIndex = index;
					QBaseFragment unselectedFragment = fragments.get(index);

					fm.beginTransaction().hide(unselectedFragment).commitAllowingStateLoss();
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Tapping the selected tab again scrolls its fragment to the top.
				QBaseFragment fragment = fragments.get(tab.getPosition());
				if (fragment != null) {
					fragment.scrollToTop();
				}
			}
		};
		bottomTabs.setOnTabSelectedListener(listener);
	}

	private TabLayout.Tab createSwitcherTab(QTab qtab) {
		String title = qtab.getTitle();
		int drawableId = qtab.getDrawableId();
		// The Ask tab is drawn icon-only, with the plus drawable and no label or badge, when the
		// question-entry setting has the value "unlabled_in_drawer".
		boolean iconOnly = qtab.getTag().equals(QTab.MainTabs.ASK.name()) &&
				QSettingsManager.INSTANCE.getValueForSetting(QSettings.MOBILE_QUESTION_ADDING_ENTRY_TYPE.getSettingName()).equals("unlabled_in_drawer");
		Tab customTab = new Tab(this, iconOnly);
		Resources resources = getResources();

		customTab.setTabImageResource(drawableId);
		customTab.setIconVisibility(View.VISIBLE);
		if (!iconOnly) {

			customTab.setText(title);
			customTab.setTextVisibility(View.VISIBLE);

			customTab.setTextSize(12);
			customTab.setTextColor(resources.getColorStateList(R.color.bottom_tab_text));
			customTab.setTextPadding(0, MetricsUtil.dpToPx(1), 0, 0);

			customTab.setIconMaxWidth(resources.getDimensionPixelSize(R.dimen.icon_text_width));
			customTab.setIconMaxHeight(resources.getDimensionPixelSize(R.dimen.icon_text_height));

			int leftRightMargin = resources.getDimensionPixelSize(R.dimen.icon_only_margin);
			// The write icon gets an extra left margin on top of the standard side margin.
			if (drawableId == R.drawable.tab_write) {
				int extra_margin = resources.getDimensionPixelSize(R.dimen.write_icon_extra_margin);
				customTab.setIconMargin(leftRightMargin + extra_margin, 0, leftRightMargin, 0);
			} else {
				customTab.setIconMargin(leftRightMargin, 0, leftRightMargin, 0);
			}
			customTab.setIconPadding(0, resources.getDimensionPixelSize(R.dimen.icon_text_top_padding), 0, 0);
			// badgeViews therefore holds one entry per labelled non-Ask tab in creation order, and
			// setTabBadge indexes follow that order rather than tab positions.
			if (!qtab.getTag().equals(QTab.MainTabs.ASK.name())) {
				// Only add badgeView for tabs other than the Ask tab.
				badgeViews.add(createTabBadge(customTab));
			}
		} else {
			customTab.setTextVisibility(View.GONE);
			customTab.setIconMaxWidth(resources.getDimensionPixelSize(R.dimen.bottom_tabs_height));
			customTab.setIconMaxHeight(resources.getDimensionPixelSize(R.dimen.bottom_tabs_height));
			customTab.setTabImageResource(R.drawable.plus);

			int iconPadding = resources.getDimensionPixelSize(R.dimen.icon_text_top_padding);
			customTab.setIconPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		}

		TabLayout.Tab tab = bottomTabs.newTab();
		tab.setCustomView(customTab);

		return tab;
	}

	private void maybeReloadMoreFragment() {
		int profileTabOrdinal = QTab.MainTabs.PROFILE.ordinal();
		if (QSettings.NEED_ASK_BUTTON_TAB.isEnabled()) {
			profileTabOrdinal++;
		}
		// The profile slot shifts by one when the ask-button tab is enabled, matching
		// handleIntent.
		QBaseFragment fragment = fragments.get(profileTabOrdinal);
		Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("dialogFragment");

		// Badge counts are requested only when the profile fragment has reached an end loading
		// state, the network is reachable and no "dialogFragment" is showing.
		if (fragment != null &&
				QWebViewFragment.isEndState(fragment.getLoadingState()) &&
				Reachability.isReachable() &&
				dialogFragment == null) {
			fragment.sendMessageToJavaScript("getBadgeCount", null);
		}
	}

	public void prefetchTabs(QBaseFragment sender) {
		// Starts loading the first hidden fragment that needs it and chains the remaining ones
		// with setNextWebviewToLoad so they load one after another. Example: with tab 0 visible
		// and tabs 1 to 3 waiting, 1 starts and 1 leads to 2, then 2 to 3. The inner loop uses up
		// the indexes, so the outer loop then ends.
		for (int i = 0; i < fragments.size(); ++i) {
			QBaseFragment f = fragments.get(i);
			if (f != null && f != currentlyVisibleFragment && f.needsLoadingStart()) {
				// Start loading the first one
				f.startLoading();

				// chain load the rest
				while (++i < fragments.size()) {
					QBaseFragment next = fragments.get(i);
					if (next != null && next != currentlyVisibleFragment && next.needsLoadingStart()) {
						f.setNextWebviewToLoad(next);
						f = next;
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-reads dimension resources that can differ between configurations and applies them to
		// the tab bar, action bar, lookup box and their icons.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				QuoraActivity.this.siloSwitcherManager.onConfigurationChanged(newConfig);

				Resources resources = getResources();
				View bottomTabsWrapper = findViewById(R.id.bottom_tabs_wrapper);
				int bottomTabsHeight = resources.getDimensionPixelSize(R.dimen.bottom_tabs_height);
				LinearLayout.LayoutParams tabbarLP = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, bottomTabsHeight);
				bottomTabs.setTabMode(TabLayout.MODE_FIXED);
				bottomTabsWrapper.setLayoutParams(tabbarLP);
				if (Quora.useLoggedOutMode()) {
					bottomTabsWrapper.setVisibility(View.GONE);
				}

				// The action bar is first given the default height, then the taller question bar
				// height when the new question flow is on and the visible fragment is not a
				// SwitcherFragment, the same rule setCurrentlyVisibleFragment applies.
				int defaultHeight = resources.getDimensionPixelSize(R.dimen.actionbar_height);

				LinearLayout.LayoutParams actionBarLP = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, defaultHeight);
				QuoraActivity.this.customActionBarWrapper.setLayoutParams(actionBarLP);

				if (QSettings.IS_NEW_QUESTION_ADDING_ENABLED.isEnabled() &&
						!(currentlyVisibleFragment instanceof SwitcherFragment)) {
					int questionHeight = resources.getDimensionPixelSize(R.dimen.questionbar_height);
					LinearLayout.LayoutParams actionBarLP1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							questionHeight);

					QuoraActivity.this.customActionBarWrapper.setLayoutParams(actionBarLP1);
				}

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, defaultHeight);
				LinearLayout home_button_area = (LinearLayout)findViewById(R.id.home_button_area);
				home_button_area.setLayoutParams(lp);
				home_button_area.setMinimumWidth(defaultHeight);

				ImageView picker = (ImageView)findViewById(R.id.picker_icon);
				picker.setMinimumWidth(defaultHeight);

				float textSize = resources.getDimension(R.dimen.lookup_bar_text_size);
				QuoraActivity.this.input.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);

				int actionbarTopPadding = resources.getDimensionPixelSize(R.dimen.lookup_edittext_top_padding);
				int actionbarBottomPadding = resources.getDimensionPixelSize(R.dimen.lookup_edittext_bottom_padding);
				int lookupBarHeight = resources.getDimensionPixelSize(R.dimen.lookup_bar_height);

				QuoraActivity.this.input.setPadding(0, actionbarTopPadding, MetricsUtil.dpToPx(10), actionbarBottomPadding);
				QuoraActivity.this.input.setMinHeight(lookupBarHeight);
				RelativeLayout.LayoutParams inputLP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, lookupBarHeight);
				inputLP.addRule(RelativeLayout.LEFT_OF, R.id.lookup_right_icon);
				inputLP.addRule(RelativeLayout.RIGHT_OF, R.id.search_button);
				QuoraActivity.this.input.setLayoutParams(inputLP);

				FrameLayout.LayoutParams frameLP = new FrameLayout.LayoutParams(lookupBarHeight, lookupBarHeight);
				frameLP.gravity = Gravity.CENTER;

				View voiceButton = findViewById(R.id.search_voice_btn);
				voiceButton.setLayoutParams(frameLP);

				View clearButton = findViewById(R.id.clear_button);
				clearButton.setLayoutParams(frameLP);

				int iconSize = resources.getDimensionPixelSize(R.dimen.lookup_bar_right_icon_size);
				FrameLayout.LayoutParams frameLP1 = new FrameLayout.LayoutParams(iconSize, iconSize);
				frameLP1.gravity = Gravity.CENTER;

				ImageView voiceIcon = (ImageView)findViewById(R.id.voice_icon);
				voiceIcon.setLayoutParams(frameLP1);

				ImageView clearIcon = (ImageView)findViewById(R.id.clear_icon);
				clearIcon.setLayoutParams(frameLP1);

				int searchIconWidth = resources.getDimensionPixelSize(R.dimen.lookup_search_icon_width);
				RelativeLayout.LayoutParams searchIconLP = new RelativeLayout.LayoutParams(searchIconWidth, lookupBarHeight);
				searchIconLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// The start-aligned rule is added only on Android 4.2 and later, where it exists;
				// the left-aligned rule covers older versions.
				if (SDKVersionUtil.hasJellyBeanMR1()) {
					searchIconLP.addRule(RelativeLayout.ALIGN_PARENT_START);
				}
				searchIconLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				searchIconLP = QUtil.setMargins(searchIconLP, MetricsUtil.dpToPx(2), 0, 0, 0);
				// The search button is looked up again before its layout params are replaced.
				QuoraActivity.this.searchIcon = (FrameLayout)findViewById(R.id.search_button);
				QuoraActivity.this.searchIcon.setLayoutParams(searchIconLP);

				if (QSettings.IS_NEW_QUESTION_ADDING_ENABLED.isEnabled()) {
					RelativeLayout questionActionBar = (RelativeLayout) findViewById(R.id.question_bar_wrapper);
					LinearLayout.LayoutParams actionbarLP1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) resources.getDimensionPixelOffset(R.dimen.questionbar_height));
					questionActionBar.setLayoutParams(actionbarLP1);

					LinearLayout.LayoutParams dividerLP1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							resources.getDimensionPixelOffset(R.dimen.top_divider_height));
					searchDivider.setLayoutParams(dividerLP1);
				}
			}
		});
	}

	/**
	 * The badge is attached to the tab's badge_wrapper view and sized and centred here; it starts
	 * hidden until setTabBadge shows it.
	 */
	private BadgeView createTabBadge(Tab tab) {
		View wrapper = tab.findViewById(R.id.badge_wrapper);
		BadgeView badge = new BadgeView(wrapper.getContext(), wrapper);

		badge.setBackgroundResource(R.drawable.badge);
		badge.setTextSize(11);
		badge.setGravity(Gravity.CENTER);
		int vMargin = badge.getVerticalBadgeMargin();
		badge.setBadgeMargin(0, vMargin);
		return badge;
	}

	private void setTabBadge(int index, String text) {
		// Indexes past the created badges are ignored, for example a profile count when fewer than
		// four badge views exist.
		if (index < badgeViews.size()) {
			BadgeView badge = badgeViews.get(index);
			badge.setText(text);

			// An empty string or "0" hides the badge, any other text shows it; the animation runs
			// only when the visibility actually changes.
			if ("".equals(text) || "0".equals(text)) {
				if (badge.getVisibility() == View.VISIBLE) {
					badge.hide(true);
				}
			} else {
				if (badge.getVisibility() != View.VISIBLE) {
					badge.show(true);
				}
			}
		}
	}

	private void setTabBadges(JSONObject message) throws JSONException {
		boolean debug = message.optBoolean("debug");
		// getLong throws when "timestamp" is missing, and the JSONException propagates to the
		// broadcaster callback. Example: with a stored 100, a message at 90 is ignored and one at
		// 120 is applied and stored.
		long timestamp = message.getLong("timestamp");
		// Only apply newer badge data, unless debugging
		if (debug || timestamp > badgeTimestamp) {
			badgeTimestamp = timestamp;
			// Fixed mapping from message keys to badge positions: feed 0, openqs 1, notifs 2,
			// profile 3; optString gives "" for a missing key, which hides that badge.
			setTabBadge(0, message.optString("feed"));
			setTabBadge(1, message.optString("openqs"));
			setTabBadge(2, message.optString("notifs"));
			setTabBadge(3, message.optString("profile"));

			for (int i = 0; i < fragments.size(); ++i) {
				QBaseFragment f = fragments.get(i);
				// Only fragments whose view exists receive the full badge message, together with
				// whether their tab is the selected one.
				if (f != null && f.getView() != null) {
					JSONObject data = new JSONObject();
					data.put("badgeCountData", message);
					data.put("navStackSize", 1); // todo get real number
					data.put("isTabSelected", i == getCurrentTabIndex());

					f.sendMessageToJavaScript("youAreRootAndYourBadgeCountIsChanging", data);
				}
			}
		}
	}

	public void setFeedPicker(String title, int badgeValue) {
		int index = getCurrentTabIndex();
		QBaseFragment fragment = fragments.get(index);
		// SwitcherFragment tabs never get a picker; for other tabs the title and badge are stored
		// per index so showFeedPicker can restore them when the tab is shown again.
		if (!(fragment instanceof SwitcherFragment)) {
			tabsWithPickers.put(index, index);
			TextView titleView = (TextView)lookupFeedPicker.findViewById(R.id.title);
			titleView.setText(title);

			// setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
			if (SDKVersionUtil.hasJellyBean()) {
				lookupFeedPicker.setBackground(getResources().getDrawable(R.drawable.tap_highlight_less_opac));
			} else {
				lookupFeedPicker.setBackgroundDrawable(getResources().getDrawable(R.drawable.tap_highlight_less_opac));
			}

			titles.put(index, title);
			badgeValues.put(index, badgeValue);

			ImageView dropdown = (ImageView)lookupFeedPicker.findViewById(R.id.picker_icon);

			QUtil.setBadgeCount(this, dropdown, badgeValue);
		}
	}

	public void setFeedPickerListener(QOnClickListener clickCallback) {
		if (lookupFeedPicker != null) {
			PauseClickListenerUtil.INSTANCE.setPauseClickListener(lookupFeedPicker, clickCallback);
		}
	}

	@TargetApi(21)
	@Override
	public void updateActionBar() {
		this.customActionBarWrapper.setVisibility(View.VISIBLE);

		View contentWrapper = findViewById(R.id.content_wrapper);
		View actionBar = findViewById(R.id.custom_actionbar);
		actionBar.setVisibility(View.VISIBLE);

		View lookupIcon = findViewById(R.id.lookup_icon);
		TextView titleView = (TextView)findViewById(R.id.title);
		View titleIcon = findViewById(R.id.title_icon);

		View lookupInputBox = findViewById(R.id.lookup_input_box);
		// The lookup box replaces the title on every tab except one (see isLookupVisibleOnTab),
		// with 10 dp of left padding added only while the box is shown.
		if (isLookupVisibleOnTab()) {
			lookupInputBox.setVisibility(View.VISIBLE);
			lookupIcon.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			titleIcon.setVisibility(View.GONE);

			actionBar.setPadding(MetricsUtil.dpToPx(10), 0, 0, 0);
		} else {
			lookupInputBox.setVisibility(View.GONE);
			lookupIcon.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			titleIcon.setVisibility(View.VISIBLE);

			actionBar.setPadding(0, 0, 0, 0);
		}

		// With the new question flow, tabs that show lookup swap the custom action bar for the
		// question bar; its ask button is shown only when there is no ask tab in the tab bar.
		if (QSettings.IS_NEW_QUESTION_ADDING_ENABLED.isEnabled()) {
			View questionBar = findViewById(R.id.question_actionbar);

			if (isLookupVisibleOnTab()) {
				actionBar.setVisibility(View.GONE);
				questionBar.setVisibility(View.VISIBLE);
				LinearLayout searchWrapper = (LinearLayout) findViewById(R.id.search_button_wrapper);
				searchWrapper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startLookupActivity(false);
					}
				});

				if (!QSettings.NEED_ASK_BUTTON_TAB.isEnabled()) {
					LinearLayout askWrapper = (LinearLayout) findViewById(R.id.ask_button_wrapper);
					askWrapper.setVisibility(View.VISIBLE);
					askWrapper.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openAskQuestionView();
						}
					});
				}
			} else {
				questionBar.setVisibility(View.GONE);
			}
		}
		// Elevation exists from API 21, where the content gets 2 dp of shadow only under a
		// SwitcherFragment.
		if (SDKVersionUtil.hasLollipop()) {
			if (currentlyVisibleFragment instanceof SwitcherFragment) {
				contentWrapper.setElevation(MetricsUtil.dpToPx(2));
			} else {
				contentWrapper.setElevation(0);
			}
		}

		showFeedPicker();
	}

	@Override
	public void setNavigationButtons(JSONObject navigationButtons, final QOnClickListener closeListener) {
		String title = navigationButtons.optString("text");
		int badgeValue = navigationButtons.optInt("badgeValue", 0);
		// Removes the U+25BE triangle glyph from the title; if nothing remains, the stored picker
		// state is left unchanged but the listener is still replaced.
		title = title.replace("\u25be", "").trim();

		if (title.length() > 0) {
			setFeedPicker(title, badgeValue);
		}

		showFeedPicker();
		setFeedPickerListener(closeListener);
	}

	@Override
	public void setPageAction(JSONObject action, String tag, final QWebViewFragment fragment) {
		int index = getCurrentTabIndex();
		QBaseFragment qBaseFragment = fragments.get(index);
		// Page actions are ignored on SwitcherFragment tabs. The title is stored under the
		// fragment tag, and under the tab index only when it is non-empty.
		if (!(qBaseFragment instanceof SwitcherFragment)) {
			String title = action.optString("title");
			tabsWithPageAction.put(tag, title);
			if (!"".equals(title)) {
				titles.put(index, title);
			}

			// With a "filter" object, the title icon uses the icon font character from "iconChar",
			// and tapping the picker sends the filter message with {"action":"show"} to the
			// fragment that set the action.
			JSONObject filter = action.optJSONObject("filter");
			if (filter != null) {
				TextView titleView = (TextView) lookupFeedPicker.findViewById(R.id.title);
				titleView.setText(title);

				TextView titleIcon = (TextView) findViewById(R.id.title_icon);
				titleIcon.setTypeface(getQIconFont());
				String iconChar = filter.optString("iconChar");
				titleIcon.setText(iconChar);

				setFeedPickerListener(new QOnClickListener() {
					@Override
					public void onClick(View v) {
						JSONObject obj = new QJSONObject();

						try {
							obj.put("action", "show");
						} catch (org.json.JSONException e) {
							QLog.e(TAG, "this should never error");
						}

						fragment.sendMessageToJavaScript(FILTER_BUTTON_JS_MESSAGE, obj);
					}
				});
			}
			showFeedPicker();
		}
	}

	public void startLookupActivity(boolean startVoice) {
		// Both shortcuts open LookupActivity on the lookup-bar API path; the ask variant adds
		// ask=1 to the query.
		startLookupActivity(startVoice, "/api/mobile_app_lookup_bar");
	}

	public void startLookupActivityAskMode() {
		startLookupActivity(false, "/api/mobile_app_lookup_bar?ask=1");
	}

	public void openAskQuestionView() {
		JSONObject askButtonData = new JSONObject();
		try {
			// TODO: Change name of QExperiment
			askButtonData.put("source", QSettings.NEED_ASK_BUTTON_TAB.isEnabled() ? "tabBar" : "navigationBar");
			// The message is sent only if a fragment is visible and it currently has a visible web
			// view fragment; otherwise the press does nothing.
			if (currentlyVisibleFragment != null
					&& currentlyVisibleFragment.getCurrentlyVisibleWebViewFragment() != null){
				currentlyVisibleFragment.getCurrentlyVisibleWebViewFragment()
						.sendMessageToJavaScript("askButtonPressed", askButtonData);
			}
		} catch (JSONException e) {
			QLog.e(TAG, "Unable to send JS message for opening Ask Question view");
		}
	}

	/**
	 * Passes the current page both as the source path and, prefixed with the host base URL, as the
	 * referer.
	 */
	public void startLookupActivity(boolean startVoice, String url) {
		Intent intent = new Intent(this, LookupActivity.class);
		intent.putExtra("fromFeedAnimation", true);
		intent.putExtra("sourceUrl", getUrl());
		intent.putExtra("referer", QHost.baseURLWithPath(getUrl()));
		intent.putExtra("url", url);
		intent.putExtra("voice", startVoice);
		startActivity(intent);
	}

	public void showFeedPicker() {
		int index = getCurrentTabIndex();
		ImageView pickerIcon = (ImageView)lookupFeedPicker.findViewById(R.id.picker_icon);
		View titleIcon = lookupFeedPicker.findViewById(R.id.title_icon);
		TextView titleView = (TextView)lookupFeedPicker.findViewById(R.id.title);

		// A page-action title is looked up only for a visible non-Switcher fragment, by its tag.
		String title = null;
		if (currentlyVisibleFragment != null
				&& !(currentlyVisibleFragment instanceof  SwitcherFragment)) {
			title = tabsWithPageAction.get(currentlyVisibleFragment.getTag());
		}

		// Order of cases: a stored picker for this tab wins and shows the dropdown icon with its
		// badge; otherwise a page-action title is shown with the title icon; with neither, the
		// picker area is hidden.
		if (tabsWithPickers.get(index) != null) {
			lookupFeedPicker.setVisibility(View.VISIBLE);
			pickerIcon.setVisibility(View.VISIBLE);
			titleIcon.setVisibility(View.GONE);
			// Set the text again in case it changed
			titleView.setText(titles.get(index));

			// A tab can have a picker without a stored badge, so null is checked before updating
			// the dropdown badge.
			Integer badgeValue = badgeValues.get(index);
			// Check to ensure the badgeValue exists
			if (badgeValue != null) {
				QUtil.setBadgeCount(this, pickerIcon, badgeValue);
			}

			pickerIcon.requestLayout();
			lookupFeedPicker.requestLayout();
			customActionBarWrapper.invalidate();
			customActionBarWrapper.requestLayout();
		} else if (title != null) {
			lookupFeedPicker.setVisibility(View.VISIBLE);
			pickerIcon.setVisibility(View.GONE);
			titleIcon.setVisibility(View.VISIBLE);
			titleView.setText(title);
		} else {
			resetActionBar();
		}
	}

	@Override
	public void resetActionBar() {
		lookupFeedPicker.setVisibility(View.GONE);
	}
	
	private boolean isLookupVisibleOnTab() {
		int index = getCurrentTabIndex();
		boolean visible = true;

		// The lookup box is hidden on a single tab: index 3 when the ask-button tab is present,
		// otherwise index 2.
		if (QSettings.NEED_ASK_BUTTON_TAB.isEnabled()) {
			if (index == 3) {
				visible = false;
			}
		} else {
			if (index == 2) {
				visible = false;
			}
		}

		return visible;
	}

	private static boolean isGcmSupported() {
		boolean supported = false;

		// checkDevice and checkManifest throw when the device or manifest cannot use GCM; any
		// exception is logged and reported as unsupported.
		try {
			GCMRegistrar.checkDevice(Quora.context);
			GCMRegistrar.checkManifest(Quora.context);
			supported = true;
		} catch (Exception e) {
			QLog.w(TAG, "GCM not supported on device.", e);
		}

		return supported;
	}

	// Will attempt to register for GCM messages
	private void registerGCM() {
		// Make sure the device has the proper dependencies.
		if (isGcmSupported()) {
			final String regid = GCMRegistrar.getRegistrationId(Quora.context);

			// Registers again when no id is stored or the registrar does not report the device as
			// registered; otherwise the stored id is sent to the backend again.
			if (regid.isEmpty() || !GCMRegistrar.isRegistered(Quora.context)) {
				// Try to register again, but not on the UI thread.
				registerInBackground();
			} else {
				NotificationsUtils.INSTANCE.sendRegistrationIdToBackend(regid, null);
			}
		}
	}

	// Will attempt to register for GCM messages.
	private void registerInBackground() {
		// GCMRegistrar.register runs in doInBackground, off the UI thread; onPostExecute only logs
		// a fixed message on the main thread.
		new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "Registering regid with Google";
				GCMRegistrar.register(Quora.context, "YOUR_GCM_SENDER_ID");
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				QLog.i(TAG, msg);
			}
		}.execute(null, null, null);
	}

	private void clearStatusNotifications() {
		QLog.i(TAG, "Clearing status notifications");

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the push notification under its shared id and resets the notification state
		// tracked by NotificationsUtils.
		notificationManager.cancel(GCMIntentService.getPushNotifID());
		NotificationsUtils.INSTANCE.resetNotification();
	}

	private void checkLanguage() {
		Intent intent = this.getIntent();
		// The language extra is ignored on a restored notification launch, and nothing happens
		// when it matches the stored language.
		if (intent.hasExtra("language") && !cleanStart) {
			String language = intent.getStringExtra("language");
			String currentLanguage = QKeyValueStore.getString("language");

			if (language != null && !language.equals(currentLanguage)) {
				QKeyValueStore.setString("language", language);

				// Also extract and store the potentially changed subdomain.
				String subdomain = intent.getStringExtra("subdomain");
				// The subdomain extra is stored as given, even when the Intent has no subdomain.
				QHost.INSTANCE.setSubdomain(subdomain);

				// Tell the native UI as well as the HTML, CSS, and JS that the language has been changed.
				SiloUtils.INSTANCE.syncLanguage(this, SiloSwitchSource.OTHER);
			}
		}
	}

	@Override
	public boolean isModalStyle() {
		// Counts as modal-styled only while a modal is shown.
		return this.isModalShown();
	}

	@Override
	public View getNonWebviewView() {
		return findViewById(R.id.quora_content_wrapper);
	}

	@Override
	public String getPopUpModalRootClassName() {
		// Identifies this activity by its simple class name as the root for pop-up modals.
		return QuoraActivity.class.getSimpleName();
	}
}
