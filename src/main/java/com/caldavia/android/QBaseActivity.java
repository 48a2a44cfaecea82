/*
 * Supplies the behavior shared by the app's activities: a full-screen image viewer, lifecycle
 * bookkeeping, navigation helpers and routing to the action sheet, action view and modal managers.
 * An image opens with openImage, which converts the webview's CSS rectangle into screen pixels and
 * loads the bitmap through Picasso. It then animates from that rectangle to full screen, and
 * hideImageViewer and finishHideImageViewer reverse this. onCreate registers message callbacks and
 * activity-result handlers, and onStart creates the managers and looks up the viewer views. A
 * static justPaused flag, shared by every instance, lets onResume and a delayed onPause task log
 * foreground and background transitions but skip quick switches between activities.
 */
package com.caldavia.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;

import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.logging.QClientPerformanceLogger;
import com.caldavia.android.logging.QNetworkLogger;
import com.caldavia.android.logging.QPerformanceLogger;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.FacebookLoginManager;
import com.caldavia.android.model.ImageUploadManager;
import com.caldavia.android.model.QCookies;
import com.caldavia.android.model.QRequestCache;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.view.ActionViewManager;
import com.caldavia.android.view.LoadingIndicator;
import com.caldavia.android.view.ModalsManager;
import com.caldavia.android.view.OverlayWarmer;
import com.caldavia.android.view.QActionSheetManager;
import com.caldavia.android.view.QBaseFragment;
import com.caldavia.android.view.QWebViewFragment;
import com.caldavia.android.util.QOnClickListener;
import com.caldavia.android.util.StatusBarUtil;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.messages.MessageDict;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.internal.XWalkContentView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Abstract base for the app's activities; most hooks here are defaults or forward to the managers,
 * and it fans activity results and permission results out to registered handlers.
 */
public abstract class QBaseActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = QBaseActivity.class.getName();

    public static final String DISMISS_RESULT_CODE_KEY = "dismissResponseCode";
    public static final String HIDE_SEARCH_ICON_KEY = "hide_search_bar";
    public static final int REQUEST_CODE_ACCOUNT_PERMISSIONS = 1;
    public static final String IS_MODAL_KEY = "isModal";
    public static final String XWALK_INIT_TIME = "xwalk_init";
    public static final String RECREATE_ALL_ACTIVITIES = "recreateAllActivities";
    public static final String REFERER_EXTRA = "referer";
    public static final String ROOT_EXTRA = "root";
    public static final String SHOW_SEARCH_KEY = "showSearch";
    public static final String SOURCE_URL_KEY = "sourceUrl";
    public static final String URL_EXTRA = "url";
    public static final String TAB_ASK_KEY = "ask";
    public static final String TAB_HOME_KEY = "feed";
    public static final String TAB_NOTIFS_KEY = "notifs";
    public static final String TAB_OPENQS_KEY = "openqs";
    public static final String TAB_PROFILE_KEY = "profile";
    /**
     * Duration in milliseconds of the open and close animations; the placeholder fade runs for a
     * fifth of it.
     */
    private static final int IMAGE_OPEN_CLOSE_ANIM_TIME = 200;

    /**
     * Lazily created, process-wide cache for the icon font, filled by the first call to
     * getQIconFont.
     */
    private static Typeface qIconFont;

    /**
     * Read by overrideActivityCloseAnimation to choose the slide-down exit instead of the
     * slide-right one.
     */
    protected boolean isModal;
    protected boolean hideSearchIcon = false;

    /**
     * When true, launchSearch and addQuestion start the lookup screen in a new task and finish
     * this activity.
     */
    public boolean shouldStartNewTask = false;

    // title for this activity, set by setTitle
    public CharSequence title = "";
    protected QActionSheetManager actionSheetManager;
    protected ModalsManager modalsManager;
    protected ActionViewManager actionViewManager;
    private View actionBar;
    private View imageViewer;
    private ImageView imageViewerImage;
    private View imageBlocker;
    /**
     * Source image rectangle in screen pixels, set by openImage; null means there is nothing to
     * animate back to, so hiding happens at once.
     */
    private RectF currentImagePosition;
    /**
     * True while an open or close animation runs; hideImageViewer ignores requests during that
     * time.
     */
    private boolean isAnimatingImageViewer = false;
    /**
     * True between onResume and onPause; reported by isOnScreen.
     */
    private boolean onScreen = false;
    /**
     * Static, so it is shared across all activities: onPause sets it, and a resume within the
     * switch delay clears it before the delayed background log checks it.
     */
    static boolean justPaused;

    protected String rightButtonText = "";
    protected QOnClickListener rightButtonListener = null;
    protected OverlayWarmer overlaysManager;
    protected ImageUploadManager imageUploadManager;
    PhotoViewAttacher photoViewAttacher;
    private LoadingIndicator imageLoadingIndicator;

    /**
     * Created in onCreate, so addActivityResultHandler must not be called before onCreate runs.
     */
    private List<ActivityResultHandler> resultHandlers;

    static {
        // default tab titles, keyed per language
        registerJSONDefault(getTabKey(TAB_HOME_KEY), R.string.tab_home_title);
        registerJSONDefault(getTabKey(TAB_PROFILE_KEY), R.string.tab_profile_title);
        registerJSONDefault(getTabKey(TAB_NOTIFS_KEY), R.string.tab_notifs_title);
        registerJSONDefault(getTabKey(TAB_OPENQS_KEY), R.string.tab_openqs_title);
        registerJSONDefault(TAB_ASK_KEY, R.string.ask_button_title);
        justPaused = false;
    }

    /**
     * Appends "_" and the stored default language to a tab key.
     */
    private static String getTabKey(String tabKey) {
        return tabKey + "_" + QKeyValueStore.getString("defaultLanguage");
    }

    /**
     * Registers a default JSON object of the form {"title": ...} under key, unless an object is
     * already stored for it.
     */
    private static void registerJSONDefault(String key, int stringId) {
        // The main version's QTab registers the same keys; the first one registered stays
        if (QKeyValueStore.getJSONObject(key) != null) {
            return;
        }
        try {
            // The JSON is built by string concatenation, so a title containing a double quote
            // makes the text invalid JSON; that JSONException is logged and no default is
            // registered.
            QKeyValueStore.registerJSONObjectDefault(key,
                    new JSONObject("{\"title\": \"" + Quora.context.getString(stringId) + "\"}"));
        } catch (JSONException e) {
            QLog.e(TAG, "Could not register tab defaults", e);
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so a broadcast of this message finishes
     * every live activity built on this class.
     */
    private IMessageHandlerCallback finishCallback = new IMessageHandlerCallback() {
        @Override
        public void handle(JSONObject messageData, QWebViewController webviewFragment) throws JSONException {
            finish();
        }
    };

    /**
     * Recreates this activity when the recreate-all message is broadcast; it is registered and
     * removed alongside finishCallback.
     */
    private IMessageHandlerCallback recreateCallback = new IMessageHandlerCallback() {
        @Override
        public void handle(JSONObject messageData, QWebViewController webviewFragment) throws JSONException {
            QBaseActivity.this.recreate();
        }
    };

    protected BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /**
     * Holds a single handler; addOnStopHandler replaces any earlier one.
     */
    private OnStopHandler onStopHandler;
    /**
     * Builds the per-frame listener shared by the open animation (0 to 1) and the close animation
     * (1 to 0). At 0 the image sits over its source rectangle, and at 1 it fills the viewer at
     * scale 1.
     */
    private ValueAnimator.AnimatorUpdateListener getImageViewerAnimationListener() {
        final float finalWidth = imageViewer.getWidth();
        final float finalHeight = imageViewer.getHeight();
        final float startXScale = currentImagePosition.width() / finalWidth;
        final float startYScale = currentImagePosition.height() / finalHeight;
        // The larger of the two ratios is used for both axes so the aspect ratio is kept. A
        // 300x200 source in a 1080x1920 viewer gives ratios 0.278 and 0.104, so it starts at scale
        // 0.278.
        final float maxScale = startXScale > startYScale ? startXScale : startYScale;
        // start from the alpha reached so far and reset lastImageAlphaSet to 0.
        final float startAlpha = lastImageAlphaSet;
        // Resetting here means the next call, for example the close after an open, animates the
        // backdrop from fully transparent.
        lastImageAlphaSet = 0;

        // we're scaling both x and y by the same amount, so doesn't matter which one here.
        final float startScale = maxScale;

        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                float wratio = currentImagePosition.width() / finalWidth;
                float hratio = currentImagePosition.height() / finalHeight;
                // Each axis moves linearly from its ratio to 1, and the larger result is copied to
                // the other axis. At value 0.5 with ratio 0.278 the scale is 0.639.
                float xScale = wratio + (value * (1 - wratio));
                float yScale = hratio + (value * (1 - hratio));
                xScale = xScale > yScale ? xScale : yScale;
                yScale = xScale;

                // the scale is applied to the image directly, so the translation
                // has to account for the starting scale
                float newTargetTransY = (currentImagePosition.centerY() - ((finalHeight / 2) * startScale));
                // With the pivot at the top-left, this offset puts the scaled image's centre on
                // the source centre. A centre x of 200 with width 1080 and start scale 0.25 gives
                // 200 - 135 = 65, so the image spans 65 to 335. The offset shrinks to 0 as value
                // reaches 1.
                float newTargetTransX = (currentImagePosition.centerX() - ((finalWidth / 2) * startScale));
                float xTranslation = newTargetTransX * (1 - value);
                float yTranslation = newTargetTransY * (1 - value);

                imageViewerImage.setPivotX(0);
                imageViewerImage.setPivotY(0);
                imageViewerImage.setTranslationX(xTranslation);
                imageViewerImage.setTranslationY(yTranslation);
                imageViewerImage.setScaleX(xScale);
                imageViewerImage.setScaleY(yScale);

                // Backdrop opacity goes from startAlpha to 1. With startAlpha 0.2 and value 0.5 it
                // is 0.6, which gives alpha 153, a 60 percent black, since the colour bits stay 0.
                float alphaVal = startAlpha + ((1.0f - startAlpha) * value);
                int alpha = (int) (0xFF * alphaVal);
                int newColor = (alpha << 24);
                imageViewer.setBackgroundColor(newColor);
            }
        };
    }

    /**
     * Last backdrop opacity set by the placeholder fade; the next scale listener starts from it
     * and then clears it.
     */
    private float lastImageAlphaSet = 0.0f;
    /**
     * Records each fade value so the open animation can continue the backdrop from that opacity
     * without a jump.
     */
    private ValueAnimator.AnimatorUpdateListener getInitialFadeAnimationListener() {
        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float)animation.getAnimatedValue();
                lastImageAlphaSet = value;
                int alpha = (int)(0xFF * value);
                int newColor = (alpha << 24);
                imageViewer.setBackgroundColor(newColor);
            }
        };
    }

    /**
     * Set by finishHideImageViewer so that a bitmap arriving after the viewer closes is dropped;
     * openImage clears it.
     */
    private boolean shouldCancelLoading = false;

    /**
     * Shows the viewer at once, computes where the source image sits, covers that spot with a
     * blocker and loads the URL. The zoom animation starts only when the bitmap arrives; a load
     * failure hides the viewer and shows a toast.
     */
    public void openImage(String url, JSONObject position, View webview) {
        imageViewer.setVisibility(View.VISIBLE);
        shouldCancelLoading = false;

        try {
            // reset everything in case we're showing a new image
            float density = Quora.context.getResources().getDisplayMetrics().density;
            // The position values are multiplied by display density to get pixels. For example,
            // left 10 and width 100 at density 3 give left 30 and right 330.
            currentImagePosition = new RectF(position.getInt("left") * density, 
							     position.getInt("top") * density, 
							     (position.getInt("left") + position.getInt("width")) * density, 
							     (position.getInt("top") + position.getInt("height")) * density);
            int statusBarHeight = StatusBarUtil.INSTANCE.getStatusBarHeight(this);
            // Offsets the rectangle by the webview's top, less the status bar height, so it is in
            // the same coordinates as the viewer.
            int webviewTop = QUtil.INSTANCE.getViewRelativeTop(webview) - statusBarHeight;
            currentImagePosition.top += webviewTop;
            currentImagePosition.bottom += webviewTop;
            ViewGroup.LayoutParams lpBlocker = imageBlocker.getLayoutParams();
            // The blocker matches the source image's size so it can hide the original while the
            // copy animates.
            lpBlocker.width = (int) (position.getInt("width") * density);
            lpBlocker.height = (int) (position.getInt("height") * density);
            // When the image starts above the action bar's bottom edge, the blocker is shortened
            // by the part of the image that lies above that edge.
            if (currentImagePosition.top < actionBar.getBottom()) {
                // For example, with the image top at 100 and the action bar bottom at 150, the
                // blocker loses 50 pixels of height.
                lpBlocker.height -= (int) (actionBar.getBottom() - currentImagePosition.top);
            }
            // The blocker stays invisible until the bitmap has loaded, so the source remains
            // visible during loading.
            imageBlocker.setVisibility(View.INVISIBLE);
            imageBlocker.setLayoutParams(lpBlocker);
            imageBlocker.requestLayout();
            imageBlocker.setX(currentImagePosition.left);

            // in QuoraActivity we have the ActionBar so have to offset y a bit here
            if (this instanceof QuoraActivity) {
                imageBlocker.setY(currentImagePosition.top - actionBar.getBottom());
            } else {
                imageBlocker.setY(currentImagePosition.top);
            }
        } catch (JSONException e) {
            // If any of left, top, width or height is missing, the viewer is closed and nothing is
            // loaded.
            QLog.e(TAG, "Image viewer message missing position", e);
            currentImagePosition = null;
            finishHideImageViewer();
            return;
        }

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Skips results that arrive after a hide, or null bitmaps.
                if (shouldCancelLoading || bitmap == null) {
                    return;
                }
                imageViewerImage.setImageBitmap(bitmap);
                // The PhotoView attacher must be told the drawable changed so its zoom matrix
                // matches the new bitmap.
                photoViewAttacher.update();
                final float fullScreenWidth = imageViewer.getWidth();
                final float fullScreenHeight = imageViewer.getHeight();
                ViewGroup.LayoutParams lp = imageViewerImage.getLayoutParams();
                // Sizing the image to the whole viewer makes scale 1 mean full screen, which the
                // animation listener relies on.
                lp.height = (int) fullScreenHeight;
                lp.width = (int) fullScreenWidth;
                // Orientation stays locked until finishHideImageViewer unlocks it, so the pixel
                // rectangle does not go stale while the image is shown.
                QUtil.lockOrientation(QBaseActivity.this);
                imageViewerImage.requestLayout();
                imageViewerImage.invalidate();
                imageLoadingIndicator.setVisibility(View.GONE);
                imageBlocker.setVisibility(View.VISIBLE);
                imageBlocker.setBackgroundColor(Color.WHITE); // so we don't see through the image

                ValueAnimator va = ValueAnimator.ofFloat(0, 1);
                va.setInterpolator(new DecelerateInterpolator());
                va.setDuration(IMAGE_OPEN_CLOSE_ANIM_TIME);
                va.addUpdateListener(getImageViewerAnimationListener());
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimatingImageViewer = false;
                    }
                });
                // Set before start so a hide request during the zoom-in is ignored.
                isAnimatingImageViewer = true;
                va.start();
            }
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                hideImageViewer();
                QUtil.safeToast(R.string.open_image_fail);
            }
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }
        };

        // need to hold onto the target reference or it will get GC'd.
        imageViewerImage.setTag(target);
        Picasso.with(this).load(url).into(target);

        // fade in the placeholder slowly if we have no drawable
        if (imageViewerImage.getDrawable() == null) {
            // Fades the backdrop only to 0.2 over 40 ms while the spinner shows. If Picasso has
            // already delivered the bitmap, for example from memory cache, a drawable is set and
            // this step is skipped.
            ValueAnimator vaFade = ValueAnimator.ofFloat(0, 0.2f);
            vaFade.setDuration(IMAGE_OPEN_CLOSE_ANIM_TIME / 5);
            vaFade.addUpdateListener(getInitialFadeAnimationListener());
            vaFade.start();
            imageLoadingIndicator.setVisibility(View.VISIBLE);
            imageLoadingIndicator.restartAnimation();
        }
    }

    /**
     * Null-safe because the viewer views may be missing from a layout; onStart leaves them null
     * then.
     */
    protected boolean isImageViewerVisible() {
        return imageViewer != null && imageViewer.getVisibility() == View.VISIBLE;
    }

    protected void hideImageViewer() {
        // if we're already animating and trying to hide, let the first animation be the last. IE
        // ignore subsequent hide requests.
        if (!isImageViewerVisible() || isAnimatingImageViewer) {
            return;
        } else if (currentImagePosition != null) {
            // Runs the shared listener backwards from 1 to 0, shrinking the image back onto its
            // source rectangle before the final cleanup.
            ValueAnimator va = ValueAnimator.ofFloat(1, 0);
            va.setDuration(IMAGE_OPEN_CLOSE_ANIM_TIME);
            va.addUpdateListener(getImageViewerAnimationListener());
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finishHideImageViewer();
                }
            });
            isAnimatingImageViewer = true;
            va.setInterpolator(new DecelerateInterpolator());
            va.start();
        } else {
            // no image position to animate back to, so hide immediately.
            finishHideImageViewer();
        }
    }

    /**
     * Resets all viewer state: hides the views, drops the bitmap, ends the animating flag, cancels
     * any pending load and unlocks orientation. It is the only place where orientation is
     * unlocked.
     */
    private void finishHideImageViewer() {
        imageViewer.setVisibility(View.GONE);
        imageBlocker.setVisibility(View.GONE);
        imageViewerImage.setImageDrawable(null);
        imageLoadingIndicator.setVisibility(View.GONE);
        isAnimatingImageViewer = false;
        // in this case there is no image to load anymore so cancel it if we haven't loaded it.
        shouldCancelLoading = true;
        QUtil.unlockOrientation(QBaseActivity.this);
    }

    /** return the current top-level visible webview fragment, or null
      * if there is none. */
    public QBaseFragment getCurrentlyVisibleFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the request cache if it is not already running, so every activity can rely on it
        // being started.
        QRequestCache.startCacheIfNotStarted();

        QMessageBroadcaster.register(MessageDict.Companion.getMessageFromName("finishQuoraActivities"), finishCallback);
        QMessageBroadcaster.register(MessageDict.Companion.getMessageFromName(RECREATE_ALL_ACTIVITIES), recreateCallback);

        // The accelerometer sensor is looked up and kept in mSensor.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Defaults to showing the search icon when the extra is absent.
        hideSearchIcon = getIntent().getBooleanExtra(HIDE_SEARCH_ICON_KEY, false);

        // One-time webview setup, guarded by the cookie store's initialized state, so only the
        // first activity created pays for it.
        if (!QCookies.INSTANCE.initialized()) {
            XWalkPreferences.setValue("animatable-xwalk-view", true);

            QPerformanceLogger xwalkPerformance = new QPerformanceLogger(null);
            xwalkPerformance.startTimer(XWALK_INIT_TIME);
            XWalkContentView.callViewInit(this, this);
            // Captured right after the view init call and passed to stopTimer, separate from the
            // debugging and cookie steps that follow.
            long endTime = System.currentTimeMillis();
            // enable webview debugging on debug builds
            if (SDKVersionUtil.hasKitKat() && QUtil.INSTANCE.isDebugBuild()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            QCookies.INSTANCE.init();
            QCookies.INSTANCE.setApplicationCookies();
            xwalkPerformance.stopTimer(XWALK_INIT_TIME, new QJSONObject(), null, true, endTime);
        }

        // Both managers receive every later onActivityResult and onRequestPermissionsResult
        // through this list.
        resultHandlers = new ArrayList<>();
        imageUploadManager = new ImageUploadManager(this);
        addActivityResultHandler(imageUploadManager);
        facebookLoginManager = new FacebookLoginManager(this);
        facebookLoginManager.onCreate();
        addActivityResultHandler(facebookLoginManager);
    }

    private Sensor mSensor;
    private SensorManager mSensorManager;

    /**
     * Managers are created once and kept across stop and start. The view lookups are redone each
     * time, and the image viewer is wired only if the layout contains it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (overlaysManager == null) {
            overlaysManager = new OverlayWarmer(this);
        }

        if (actionViewManager == null) {
            actionViewManager = new ActionViewManager(this, overlaysManager);
        }

        if (modalsManager == null) {
            modalsManager = new ModalsManager(this, overlaysManager);
        }

        if (actionSheetManager == null) {
            actionSheetManager = new QActionSheetManager(this);
        }

        // setup the imageViewer
        actionBar = findViewById(R.id.custom_actionbar_wrapper);
        imageViewer = findViewById(R.id.image_viewer);
        imageViewerImage = (ImageView) findViewById(R.id.image_viewer_image);
        imageBlocker = findViewById(R.id.image_blocker);
        imageLoadingIndicator = (LoadingIndicator) findViewById(R.id.image_loading_indicator);
        if (imageViewerImage != null) {
            imageViewerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoViewAttacher = new PhotoViewAttacher(imageViewerImage);
            // Photo taps do nothing; only taps on the view outside the photo close the viewer.
            photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // nothing
                }
            });
            photoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    hideImageViewer();
                }
            });
        }
    }

    /**
     * Logs a foreground event only when the previous pause was not part of a quick switch between
     * activities. The overlay warmer it uses was created in onStart, which runs before this.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onScreen = true;
        if (!justPaused) {
            try {
                JSONObject obj = new QJSONObject();
                obj.put("state", "foreground");
                obj.put("timestamp", System.currentTimeMillis());
                QCookies.enqueueLog("mas", obj);
            } catch (org.json.JSONException e) {
                QLog.e(TAG, "error logging foreground state", e);
            }

            QNetworkLogger.INSTANCE.maybeSetLoggingEnabled();
        }
        // Clearing the shared flag makes the pending background task from the previous pause do
        // nothing.
        justPaused = false;
        overlaysManager.onResume();
    }

    /**
     * Defers the background decision: if A pauses at 0 ms and B resumes at 200 ms, the task at 500
     * ms sees the flag cleared and logs nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        onScreen = false;
        justPaused = true;
        // wait before treating the pause as backgrounding
        Handler handler = new Handler();
        final int ACTIVITY_SWITCH_TIME = 500;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Send background signal iff we're still paused
                if (justPaused) {
                    try {
                        JSONObject obj = new QJSONObject();
                        obj.put("state", "background");
                        obj.put("timestamp", System.currentTimeMillis());
                        QCookies.enqueueLog("mas", obj);
                    } catch (org.json.JSONException e) {
                        QLog.e(TAG, "error logging foreground state", e);
                    }
                    // Cleared so a later resume logs a foreground event again.
                    justPaused = false;
                    QClientPerformanceLogger.getInstance().onBackgrounded();
                }
            }
        }, ACTIVITY_SWITCH_TIME);
    }

    /**
     * Keeps only one handler; a second call replaces the first.
     */
    public void addOnStopHandler(OnStopHandler handler) {
        this.onStopHandler = handler;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (onStopHandler != null) {
            onStopHandler.onStop();
        }
    }

    /**
     * Undoes the onCreate callback registrations so the broadcaster no longer calls into a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        QMessageBroadcaster.INSTANCE.remove(MessageDict.Companion.getMessageFromName("finishQuoraActivities"), finishCallback);
        QMessageBroadcaster.INSTANCE.remove(MessageDict.Companion.getMessageFromName(RECREATE_ALL_ACTIVITIES), recreateCallback);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
        super.onDestroy();
    }

    public interface OnStopHandler {
        void onStop();
    }

    /**
     * Returns the URL that this Activity should navigate to when constructed
     * Note that browser-like behavior still applies, and the Activity may immediately
     * direct to a different place. It is a "request" not a "command".
     */
    protected String getUrl() {
        return "/";
    }

    protected boolean shouldShowSearch() {
        // Search is shown unless the intent explicitly passes false.
        return getIntent().getBooleanExtra(SHOW_SEARCH_KEY, true);
    }

    /**
     * Opens the lookup screen with this activity's URL as source and referer. In new-task mode
     * this activity finishes after starting it.
     */
    protected void launchSearch() {
        Intent lookupIntent = new Intent(this, LookupActivity.class);
        lookupIntent.putExtra(SOURCE_URL_KEY, getUrl());
        lookupIntent.putExtra(REFERER_EXTRA, getUrl());
        lookupIntent.putExtra(URL_EXTRA, "/api/mobile_app_lookup_bar");
        if (shouldStartNewTask) {
            lookupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(lookupIntent);
        if (shouldStartNewTask) {
            this.finish();
        }
    }

    /**
     * Opens the lookup screen in ask mode. Each option missing from jsonData, or all of them when
     * jsonData is null, falls back to a string resource or an empty string; the lookup URL
     * defaults to the lookup bar endpoint.
     */
    public void addQuestion(JSONObject jsonData) {
        Intent qIntent = new Intent(this, LookupActivity.class);
        qIntent.putExtra(SOURCE_URL_KEY, getUrl());
        qIntent.putExtra(REFERER_EXTRA, getUrl());
        if (jsonData == null) {
            jsonData = new JSONObject();
        }
        String placeholderText = jsonData.optString("placeholderText", getResources().getString(R.string.lookup_hint));
        qIntent.putExtra("placeholderText", placeholderText);
        String promptValue = jsonData.optString("text", getResources().getString(R.string.ask_mode_prompt));
        qIntent.putExtra("text", promptValue);
        String initialText = jsonData.optString("initialText", "");
        qIntent.putExtra("initialText", initialText);
        String buttonText = jsonData.optString("buttonText", "");
        qIntent.putExtra("buttonText", buttonText);
        String anonToggleText = jsonData.optString("anonToggleText", getResources().getString(R.string.anonymously));
        qIntent.putExtra("anonToggleText", anonToggleText);
        boolean isSubmit = jsonData.optBoolean("isSubmit", false);
        qIntent.putExtra("isSubmit", isSubmit);
        String lookupUrl = jsonData.optString("url", "/api/mobile_app_lookup_bar");
        qIntent.putExtra(URL_EXTRA, lookupUrl);
        String prefixText = jsonData.optString("prefixText", "");
        qIntent.putExtra("prefixText", prefixText);

        if (shouldStartNewTask) {
            qIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(qIntent);
        if (shouldStartNewTask) {
            this.finish();
        }
    }

    /**
     * Both launch overloads apply the slide-in transition, so every launch through them animates
     * the same way.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overrideActivityOpenAnimation();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overrideActivityOpenAnimation();
    }

    protected void overrideActivityOpenAnimation() {
        overridePendingTransition(R.anim.enter_right, R.anim.exit_fade);
    }

    /**
     * Modal activities slide down when the page-action setting is enabled; all others slide out to
     * the right.
     */
    protected void overrideActivityCloseAnimation() {
        if (isModal && QSettings.IS_PAGE_ACTION_ENABLED.isEnabled()) {
            overridePendingTransition(R.anim.enter_fade, R.anim.exit_bottom);
        } else {
            overridePendingTransition(R.anim.enter_fade, R.anim.exit_right);
        }
    }

    /**
     * Implemented by helpers that need activity callbacks; they are registered through
     * addActivityResultHandler and called in the order they were added.
     */
    public interface ActivityResultHandler {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public void addActivityResultHandler(ActivityResultHandler handler) {
        resultHandlers.add(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check covers callbacks that arrive before onCreate has created the list.
        if (this.resultHandlers != null) {
            for (ActivityResultHandler handler: resultHandlers) {
                handler.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * When no result code was passed, the result is left unset.
     */
    public void dismiss() {
        // The -1 default is never used as a result, since setResult is called only when the extra
        // exists.
        int responseCode = getIntent().getIntExtra(DISMISS_RESULT_CODE_KEY, -1);
        if (getIntent().hasExtra(DISMISS_RESULT_CODE_KEY)) {
            setResult(responseCode);
        }
        finish();
    }

    /**
     * Every finish, including dismiss and the broadcast finish, plays the close transition.
     */
    @Override
    public void finish() {
        super.finish();
        overrideActivityCloseAnimation();

    }

    /**
     * The default here is false.
     */
    public boolean isUpEnabled() {
        return false;
    }

    // Returns true if the press was consumed by the Activity.
    protected boolean handleBackPressed() {
        if (isImageViewerVisible()) {
            hideImageViewer();
        } else if (!actionSheetManager.onBackPressed()) {
            if (actionViewManager.actionViewShown()) {
                if (!actionViewManager.getWebviewFragment().informClose()) {
                    actionViewManager.closeActionView();
                }
            } else if (isModalShown()) {
                modalsManager.closeModal(false);
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The default here is true.
     */
    public boolean isActionBarShowing() {
        return true;
    }

    public boolean isActionViewShowing() {
        return actionViewManager.actionViewShown();
    }

    /**
     * The default only logs a warning.
     */
    public void setNavigationButtons(JSONObject options, QOnClickListener closeTouchTarget) {
        QLog.w(TAG, "Warning: did not override setNavigationButton for: " + this);
    }

    public void setModalNavigationButtons(JSONObject options, QOnClickListener closeTouchTarget) {
        modalsManager.setNavigationButtons(options, closeTouchTarget);
    }

    public void setActionViewNavigationButtons(JSONObject options, QOnClickListener closeTouchTarget) {
        actionViewManager.setNavigationButtons(options, closeTouchTarget);
    }

    /**
     * Posted to the UI thread so callers on other threads can use it; it targets the action view
     * header while an action view is shown, otherwise the action bar.
     */
    public void setActionBarVisibility(final int visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionViewManager.actionViewShown()) {
                    actionViewManager.setHeaderVisibility(visible);
                } else {
                    QUtil.INSTANCE.setVisibility(actionBar, visible);
                }
            }
        });
    }

    public void updateActionBar() { }
    public void resetActionBar() { }
    public void setPageAction(JSONObject options, String actionMode, QWebViewFragment callbackFragment) {
        QLog.w(TAG, "Warning: did not override setPageAction for: " + this);
    };
    public void setModalPageAction(JSONObject options, QWebViewFragment callbackFragment) {
        modalsManager.setPageAction(options, callbackFragment);
    }

    public void setActionViewPageAction(JSONObject jsonData) {
        actionViewManager.setPageAction(jsonData);
    }

    public void showActionViewAskBar(JSONObject askBarParams) {
        actionViewManager.showAskToolbar(askBarParams);
    }

    /**
     * While an action view is shown, its button text and listener take precedence over this
     * activity's own.
     */
    public String getRightButtonText() {
        return actionViewManager.actionViewShown() ? actionViewManager.getRightButtonText() : rightButtonText;
    }

    public QOnClickListener getRightButtonListener() {
        return actionViewManager.actionViewShown() ? actionViewManager.getRightButtonListener() : rightButtonListener;
    }

    /**
     * Keeps a copy in the public title field as well as passing it to the framework.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        this.title = title;
    }

    public void setActionViewTitle(CharSequence title) {
        actionViewManager.setTitle(title);
    }

    // handle what happens when you click the home menu item
    public void homeMenuItemClicked() {
        finish();
    }

    /**
     * Forwards permission results to every registered handler after the framework has handled
     * them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.resultHandlers != null) {
            for (ActivityResultHandler handler: resultHandlers) {
                handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void setSiloSwitcherData(JSONObject jsonData) {
        QKeyValueStore.setJSONObject("silo_switcher", jsonData);
    }

    /**
     * Shares the static font cache with the Context overload.
     */
    public Typeface getQIconFont() {
        return getQIconFont(this);
    }

    /**
     * The font is loaded from assets once on first use, and later calls with any context return
     * the cached Typeface.
     */
    public static Typeface getQIconFont(Context context) {
        if (qIconFont == null) {
            qIconFont = Typeface.createFromAsset(context.getAssets(), "fonts/q-icons/q-icons.ttf");
        }
        return qIconFont;
    }

    public boolean isOnScreen() {
        return onScreen;
    }

    public void showModalWithBodyHtml(final String bodyHtml, String url) {
        modalsManager.showModalWithBodyHtml(bodyHtml, url);
    }

    /**
     * True once a head has been set on the overlay warmer through setupModalWithHead.
     */
    public boolean hasInitializeOverlays() {
        return overlaysManager.headIsSet();
    }

    public void setupModalWithHead(String head) {
        overlaysManager.setHead(head);
    }

    public boolean isModalShown() {
        return modalsManager.isModalShown();
    }

    /**
     * Reports the same value as isModalShown.
     */
    public boolean isModalStyle() {
        return modalsManager.isModalShown();
    }

    /**
     * A new intent delivered to a running activity hides any open modal without animation.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isModalShown()) {
            modalsManager.hideImmediately();
        }
    }

    /**
     * The default here is null.
     */
    public View getNonWebviewView() {
        return null;
    }

    /**
     * The default here is an empty string.
     */
    public String getPopUpModalRootClassName() {
        return "";
    }


    public void showActionSheet(JSONObject params, QWebViewFragment callbackFragment) {
        actionSheetManager.show(params, callbackFragment);
    }

    /**
     * Missing keys become empty strings, and a missing height becomes 0, boxed as an Integer.
     */
    public void showActionView(JSONObject jsonData) {
        String url = jsonData.optString("url");
        String html = jsonData.optString("html");
        Integer height = jsonData.optInt("height");
        String title = jsonData.optString("title");
        actionViewManager.showActionView(url, html, height, title);
    }

    public boolean closeActionView() {
        return actionViewManager.closeActionView();
    }

    /**
     * Returns whether the action view manager chose to intercept the URL; when it does, the URL
     * opens in the action view with no html, height or title.
     */
    public boolean maybeLoadWithActionView(String url) {
        boolean shouldOpenActionView = actionViewManager.shouldInterceptOpenUrl();
        if (shouldOpenActionView) {
            actionViewManager.showActionView(url, null, null, null);
        }
        return shouldOpenActionView;
    }

    public void setNextAPICallData(JSONObject jsonData, QWebViewFragment callingFragment) {
        imageUploadManager.setNextApiCallData(jsonData, callingFragment);
    }

    /**
     * The forward to the action view manager is posted to the UI thread.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionViewManager.onConfigurationChanged(newConfig);
            }
        });
    }

    /**
     * Created in onCreate, where its onCreate runs and it is registered as a result handler.
     */
    private FacebookLoginManager facebookLoginManager;
}
