/*
 * Shows a bottom action sheet built from a JSON options object on behalf of a web view fragment.
 * The chosen button index goes back to that fragment's JavaScript as an actionSheetDismissed
 * message. show fills the button list and animates the sheet in. A button tap sends that button's
 * index, while the close button, a tap on the backdrop root, or back sends the cancel index, and
 * each then calls close to animate out and clear the list. isShowing makes repeated show or close
 * calls in the same state do nothing.
 */
package com.caldavia.android.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.caldavia.android.QBaseActivity;
import com.caldavia.android.R;
import com.caldavia.android.util.QLog;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QActionSheetManager {

	private static final String ACTION_SHEET_MESSAGE = "actionSheetDismissed";
	private static final String TAG = QActionSheetManager.class.getSimpleName();

	/**
	 * Replaced on each show. If the fragment has been collected, the reply is dropped but the
	 * sheet still closes.
	 */
	private WeakReference<QWebViewFragment> wFragment;
	private ViewGroup buttonList;
	private Button closeButton;
	private View container;
	private ViewGroup root;
	/**
	 * Index sent on cancel: taken from the options, defaulting to the button count (one past the
	 * last button), and -1 before any sheet is built.
	 */
	private int cancelButtonIndex = -1;
	private Activity actionSheetActivity;

	private boolean isShowing = false;

	public QActionSheetManager(Activity activity) {
		this.actionSheetActivity = activity;

		// setup the close button and the touch listeners for all the different
		// items
		View.OnClickListener defaultCancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
				close();
			}
		};

		// If the layout has no action_sheet_root, the container, button list and close button
		// fields stay null.
		root = (ViewGroup) this.actionSheetActivity.findViewById(R.id.action_sheet_root);
		if (root != null) {
			this.container = actionSheetActivity.findViewById(R.id.action_sheet_container);
			this.buttonList = (ViewGroup) root.findViewById(R.id.action_sheet_button_list);
			this.closeButton = (Button) root.findViewById(R.id.action_view_close_button);
			this.closeButton.setTypeface(QBaseActivity.getQIconFont(this.actionSheetActivity));
			this.closeButton.setOnClickListener(defaultCancelListener);
			this.root.setOnClickListener(defaultCancelListener);
		}
	}

	/**
	 * A call made while the sheet is showing is dropped, together with its options. Old rows are
	 * removed before the new ones are built.
	 */
	public void show(JSONObject options, QWebViewFragment fragment) {
		// do nothing if the sheet is already showing
		if (isShowing) {
			return;
		} else {
			isShowing = true;
		}
		this.buttonList.removeAllViews();
		wFragment = new WeakReference<QWebViewFragment>(fragment);
		this.createViews(options);
		root.setVisibility(View.VISIBLE);
		root.bringToFront();

		actionSheetActivity.getResources().getAnimation(R.anim.enter_bottom).close();

		final Animation actionViewOpenAnim = AnimationUtils
				.loadAnimation(actionSheetActivity, R.anim.enter_bottom);

		int backgroundFinalColor = actionSheetActivity.getResources().getColor(R.color.action_view_background_half_opac_black);
		// Over 250 ms the backdrop fades from transparent to the half-opaque color while the
		// container slides in.
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 0, backgroundFinalColor);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				QActionSheetManager.this.root
						.setBackgroundColor((Integer) animation
								.getAnimatedValue());
			}
		});
		colorAnimation.setDuration(250);

		actionViewOpenAnim.setDuration(250);

		colorAnimation.start();
		this.container.startAnimation(actionViewOpenAnim);
	}

	/**
	 * isShowing is cleared before the animation starts, so a back press during the exit animation
	 * is not consumed and sends no second cancel. Hiding the root and removing the rows wait for
	 * the exit animation to end.
	 */
	public void close() {
		if (!isShowing) {
			return;
		} else {
			isShowing = false;
		}
		container.clearAnimation();
		Animation actionViewCloseAnim = AnimationUtils.loadAnimation(actionSheetActivity, R.anim.exit_bottom);
		actionViewCloseAnim
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						QActionSheetManager.this.root.setVisibility(View.GONE);
						QActionSheetManager.this.buttonList.removeAllViews();
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
		int backgroundFinalColor = actionSheetActivity.getResources().getColor(R.color.action_view_background_half_opac_black);
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), backgroundFinalColor, 0);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				QActionSheetManager.this.root.setBackgroundColor((Integer) animation.getAnimatedValue());
			}
		});
		colorAnimation.setDuration(250);
		actionViewCloseAnim.setDuration(250);
		colorAnimation.start();
		container.startAnimation(actionViewCloseAnim);
	}

	/**
	 * A missing buttonTitles array yields a sheet with a title and no buttons, and a missing title
	 * shows as empty text.
	 */
	public void createViews(JSONObject options) {
		LayoutInflater inflater = (LayoutInflater) actionSheetActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		String options_title = options.optString("title", "");
		TextView title_tv = (TextView) container.findViewById(R.id.action_view_title);
		title_tv.setText(options_title);
		title_tv.setVisibility(View.VISIBLE);
		JSONArray buttonTitles = options.optJSONArray("buttonTitles");
		if (buttonTitles == null) {
			buttonTitles = new JSONArray();
		}
		final int destructiveButtonIndex = options
				.optInt("destructiveButtonIndex");
		// Example: three titles and no cancelButtonIndex make cancel send 3.
		cancelButtonIndex = options.optInt("cancelButtonIndex", buttonTitles.length());
		for (int i = 0; i < buttonTitles.length(); i++) {
			// Copied into a final local so each row's listener sends its own zero-based index.
			final int index = i;
			String buttonTitle = buttonTitles.optString(i, "");
			View item = inflater.inflate(R.layout.action_sheet_item,
					this.buttonList, false);
			TextView numeric_index_tv = (TextView) item
					.findViewById(R.id.action_sheet_item_title);
			numeric_index_tv.setText(buttonTitle);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					QWebViewFragment fragment = wFragment.get();
					if (fragment != null) {
						JSONObject json = new JSONObject();
						try {
							json.put("buttonIndex", index);
						} catch (JSONException e) {
							QLog.e(TAG, "failed to make action sheet response");
						}
						fragment.sendMessageToJavaScript(ACTION_SHEET_MESSAGE,
								json);
					}
					close();
				}
			});
			this.buttonList.addView(item);
		}
	}

	private void cancel() {
		QWebViewFragment fragment = wFragment.get();
		if (fragment != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("buttonIndex", cancelButtonIndex);
			} catch (JSONException e) {
				QLog.e(TAG, "failed to make action sheet response");
			}
			fragment.sendMessageToJavaScript(ACTION_SHEET_MESSAGE, json);
		}
	}

	/**
	 * Returns true when the back press was used to cancel and close the sheet, so the caller
	 * should not handle it further.
	 */
	public boolean onBackPressed() {
		if (isShowing) {
			cancel();
			close();
			return true;
		}
		return false;
	}

}
