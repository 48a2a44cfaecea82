/*
 * Tracks the lifecycle of an editor that runs in JavaScript inside a web view, and reacts to the
 * editor's messages on the native side. handleJSMessage is the entry point. SETUP_EDITOR turns the
 * editor on, UPDATE_TOOLBAR creates and feeds the toolbar, and HIDE_EDITOR_TOOLBAR or removeEditor
 * turns the editor off. The editorActive flag gates the resume, pause and back-press hooks. The
 * init and SAVE_STATE messages record whether a draft exists and whether there are unsaved
 * changes, and these decide whether back exits at once or shows a draft menu.
 */
package com.caldavia.android.managers

import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.JSBridge
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.toolbar.QLightweightToolbarController
import com.caldavia.android.toolbar.QToolbarController
import com.caldavia.android.util.HandlerTimer
import com.caldavia.android.util.KeyboardUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class EditorManager(private val mWebviewController: QWebViewController, private val jsInterface: JSBridge) {

	/**
	 * Created on the first applied UPDATE_TOOLBAR and kept afterwards, so it stays null until then
	 * and every use is null-safe.
	 */
	private var toolbarController: QToolbarController? = null

	// the editor is active once the SETUP_EDITOR message is received and
	// inactive once the HIDE_EDITOR_TOOLBAR message is received or the editor is removed.
	private var editorActive: Boolean = false
	private var hasChanges: Boolean = false
	/**
	 * Set by startSaveTimeout and cleared by onDraftSaveComplete.
	 */
	private var postSaveTimer: HandlerTimer? = null
	private var hasDraft: Boolean = false

	fun onActivityCreatedEm() {
		setupToolbar()
	}

	private fun setupToolbar() {
		// no op if editor isn't active.
		if (!editorActive) {
			return
		}

		this.toolbarController?.setup()
	}

	fun onResumeEm() {
		if (editorActive) {
			val mgr = popoverMenuManager
			// The keyboard is not reopened while the popover menu is showing, for example the
			// draft exit menu.
			if (mgr == null || !mgr.isShowing) showKeyboard()
			this.toolbarController?.onResume()
		}
	}

	fun onPauseEm() {
		if (editorActive) {
			this.toolbarController?.onPause()
		}
	}

	private fun showKeyboard() {
		KeyboardUtil.showKeyboard(this.mWebviewController.getWebview(),
				this.mWebviewController.getQBaseActivity())
	}

	private fun saveState(data: JSONObject) {
		try {
			val responseObjectVal = data.getJSONObject("value")
			// For example, {"value":{}} gives false and {"value":{"a":1}} gives true; a missing
			// "value" key throws and leaves hasChanges unchanged.
			hasChanges = responseObjectVal.length() != 0
		} catch (e: JSONException) {
			QLog.e(TAG, "Error parsing editor save", e)
		}
	}

	private fun onDraftSaveComplete(data: JSONObject) {
		val success = data.optBoolean("success")
		// Stopping the timer keeps its timeout error toast from appearing after a real completion.
		if (postSaveTimer != null) {
			postSaveTimer!!.stop()
			postSaveTimer = null
		}
		mWebviewController.hideLoadingView()
		if (success) {
			QUtil.safeToast(R.string.editor_save_draft_success)
			val mainActivity = this.mWebviewController.getQBaseActivity()
			if (mainActivity != null) {
				mainActivity.runOnUiThread(object : QRunnable(TAG) {
					override fun tryRun() {
						exitEditor()
					}
				})
			}
		} else {
			QUtil.safeToast(R.string.editor_draft_save_error)
		}
	}

	private fun onEditorInit(eventData: JSONObject) {
		// A missing key reads as false, so the exit menu then offers discard instead of clear and
		// save.
		hasDraft = eventData.optBoolean("hasDraft")
		hasChanges = false
	}

	/** Handle Messages sent from JavaScript
	 * @return true if the message was handled by EditorManager, false otherwise
	 */
	fun handleJSMessage(message: MessageDict?, data: JSONObject): Boolean {
		when (message) {
			MessageDict.SETUP_EDITOR -> {
				onEditorInit(data)
				// The flag is set before the posted runnable calls setupToolbar, which would
				// otherwise do nothing.
				editorActive = true
				val mainActivity = this.mWebviewController.getQBaseActivity()
				if (mainActivity != null) {
					mainActivity.runOnUiThread(object : QRunnable(TAG) {
						override fun tryRun() {
							val webview = mWebviewController.webview
							webview?.requestFocus()

							KeyboardUtil.showKeyboard(mWebviewController.webview, mWebviewController.qBaseActivity)
							setupToolbar()
						}
					})
				}
				return true
			}
			MessageDict.UPDATE_TOOLBAR -> {
				val mainActivity = this.mWebviewController.getQBaseActivity()
				if (mainActivity != null) {
					mainActivity.runOnUiThread(object : QRunnable(TAG) {
						override fun tryRun() {
							// The message is applied only if the editor is active or the container
							// already records an editor; otherwise it is ignored but still
							// reported as handled.
							if (editorActive || mWebviewController.containerUIState.hasEditor()) {
								this@EditorManager.mWebviewController.containerUIState.setHasEditor(true)

								if (toolbarController == null) {
									toolbarController = QLightweightToolbarController(mWebviewController)
									toolbarController?.setJsInterface(jsInterface)
								}

								toolbarController?.updateToolbar(data)
							}
						}
					})
				}
				return true
			}
			MessageDict.DRAFT_SAVE_COMPLETE -> {
				onDraftSaveComplete(data)
				return true
			}
			MessageDict.HIDE_EDITOR_TOOLBAR -> {
				val mainActivity = this.mWebviewController.getQBaseActivity()
				if (mainActivity != null) {
					mainActivity.runOnUiThread(object : QRunnable(TAG) {
						override fun tryRun() {
							// Unlike removeEditor, this clears the flag only when the UI thread
							// runs the runnable.
							editorActive = false
							toolbarController?.remove()
						}
					})
				}
				return true
			}
			MessageDict.IMAGE_UPLOAD_SUCCESS -> {
				QUtil.safeToast(R.string.image_upload_success)
				showKeyboard()
				return true
			}
			MessageDict.IMAGE_UPLOAD_FAILURE -> {
				QUtil.safeToast(R.string.image_upload_failure)
				showKeyboard()
				return true
			}
			MessageDict.SAVE_STATE -> {
				saveState(data)
				return true
			}
			MessageDict.SET_PHOTO_SELECTOR_PREVIEW_VISIBILITY -> {
				// Consumed without doing anything.
				return true
			}
			else -> {
				return false
			}
		}
	}

	fun removeEditor() {
		this.editorActive = false
		toolbarController?.remove()
	}

	/** @return true if the back press was handled by the editor, false otherwise
	 */
	fun handleBackPressed(usedBackPressed: Boolean, shouldShowDraftExitDialog: Boolean): Boolean {
		if (!this.editorActive) {
			// Returning false leaves the back press to the caller.
			return false
		}

		val toolbar = toolbarController
		// needsDismiss is true when there is no toolbar or when the toolbar did not consume the
		// back press.
		val needsDismiss = toolbar == null || !toolbar.onBackPressed()

		// For example, if the toolbar consumed back and usedBackPressed is true, nothing happens
		// beyond returning true. If usedBackPressed is false, the editor leaves even when the
		// toolbar consumed the press.
		if (needsDismiss || !usedBackPressed) {
			if (hasChanges && shouldShowDraftExitDialog) {
				KeyboardUtil.hideKeyboard(mWebviewController.qBaseActivity)
				showDraftExitDialog()
			} else {
				exitEditor()
			}
		}
		return true
	}

	internal fun exitEditor() {
		removeEditor()
		KeyboardUtil.hideKeyboard(mWebviewController.qBaseActivity)
		mWebviewController.alertJSClose()
	}

	/**
	 * If no DRAFT_SAVE_COMPLETE arrives before POST_EXIT_TIMEOUT, this shows the save error and
	 * hides the loading view, and the editor stays open.
	 */
	internal fun startSaveTimeout() {
		postSaveTimer = HandlerTimer(object : QRunnable(TAG) {
			override fun tryRun() {
				val mainActivity = mWebviewController.qBaseActivity
				if (mainActivity != null) {
					mainActivity.runOnUiThread(object : QRunnable(TAG) {
						override fun tryRun() {
							QUtil.safeToast(R.string.editor_draft_save_error)
						}
					})
				}
				mWebviewController.hideLoadingView()
			}
		}, POST_EXIT_TIMEOUT, false)
		postSaveTimer!!.start()
	}

	private val popoverMenuManager: QPopoverMenuManager?
		get() {
			val pm = this.mWebviewController.getPagesManager() ?: return null
			return pm.getPopoverMenuManager()
		}

	private fun showDraftExitDialog() {
		val activity = this.mWebviewController.getQBaseActivity() ?: return

		val res = activity.resources
		val items = ArrayList<String>()
		val clrDraftStr = res.getString(R.string.editor_clear_draft)
		val saveStr = res.getString(R.string.editor_save_draft)
		val discardStr = res.getString(R.string.editor_discard)
		val keepStr = res.getString(R.string.editor_keep_editing)

		// With a draft the menu reads clear, save, keep editing; without one it reads discard,
		// keep editing.
		if (hasDraft) {
			items.add(clrDraftStr)
			items.add(saveStr)
		} else {
			items.add(discardStr)
		}

		items.add(keepStr)
		val theItems = items.toTypedArray()

		// Without a pages manager or popover manager no menu appears, although the keyboard has
		// already been hidden.
		val menuManager = popoverMenuManager ?: return
		menuManager.show(theItems, "", 0, object : QPopoverMenuManager.ButtonClickedListener {
			override fun onButtonClicked(index: Int) {
				if (index >= theItems.size) {
					QLog.e(TAG, String.format(Locale.US,
							"An invalid option is clicked at index %d. Total number of options is %d.",
							index, theItems.size))
					return
				}
				val item = theItems[index]
				// Choices are matched by label text, and keep editing matches no branch, so it
				// does nothing. Save leaves the editor open until DRAFT_SAVE_COMPLETE reports
				// success.
				if (saveStr == item) {
					sendMessageToJavaScript("qtextNativeSaveDraft")
					QUtil.safeToast(R.string.editor_saving_draft)
					mWebviewController.showLoadingView()
					startSaveTimeout()
				} else if (clrDraftStr == item) {
					sendMessageToJavaScript("qtextNativeClearDraft")
					exitEditor()
				} else if (discardStr == item) {
					exitEditor()
				}
			}
		})
	}

	private fun sendMessageToJavaScript(messageName: String, data: JSONObject? = null) {
		this.mWebviewController.sendMessageToJavaScript(messageName, data)
	}

	companion object {
		val TAG = QUtil.makeTagName(EditorManager::class.java)
		/**
		 * Message name that EditorManagerUtil.sendEvent uses for every toolbar event.
		 */
		const val QTEXT_TOOLBAR_ACTION = "qtextNativeToolbarAction"
		private const val POST_EXIT_TIMEOUT = 15000
	}

}
