/*
 * A WebView that reports itself as a text editor and, on Jelly Bean and later, wraps the input
 * connection the WebView creates so that keyboard input can be adjusted before it reaches the
 * page. onCreateInputConnection stores the connection it returns in mInputConnection, which
 * setCursorPosition and getInputConnection then use, so both do nothing useful until the keyboard
 * has asked for a connection. The wrapper turns single-character deletions into DEL key events and
 * forwards DEL key-downs to the editor fragment through handleKeyEvent. After
 * setMoveInsteadOfSpace, the wrapper replaces the next committed space with a right-arrow key
 * press, using a flag shared by the view and the wrapper.
 */
package com.caldavia.android.editor;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebView;

import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;

import java.lang.ref.WeakReference;

public class QRichTextWebView extends WebView {

	/**
	 * One-shot flag: set by setMoveInsteadOfSpace and cleared by the next setComposingText or
	 * commitText call on the wrapper, whether or not that text is a space.
	 */
	private boolean moveInsteadOfSpace = false;
	/**
	 * handleKeyEvent calls get() on this directly, so it has to be assigned before any DEL
	 * key-down reaches the wrapper.
	 */
	public WeakReference<QRichEditorFragment> editorDelegate;
	public InputConnection mInputConnection;

	public QRichTextWebView(Context context) {
		super(context);
	}
	public QRichTextWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public QRichTextWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returning true lets the input method treat the view as editable, so onCreateInputConnection
	 * is asked for a connection.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	public void setMoveInsteadOfSpace() {
		moveInsteadOfSpace = true;
	}

	/**
	 * The weak reference is created and read in the same call, so the result is just
	 * mInputConnection, or null before a connection exists.
	 */
	public InputConnection getInputConnection(){
		WeakReference<InputConnection> conn = mInputConnection != null
												? new WeakReference<InputConnection>(mInputConnection)
												: null;
		return conn != null ? conn.get() : null;
	}

	/**
	 * Offsets go straight to the current connection; before the keyboard has requested one, this
	 * does nothing.
	 */
	public void setCursorPosition(int start, int end) {
		if (mInputConnection != null) {
			mInputConnection.setSelection(start, end);
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection rawConn = super.onCreateInputConnection(outAttrs);

		// Sentence capitalization and autocorrect on Jelly Bean and later
		if (SDKVersionUtil.hasJellyBean()) {
			// The flags are added to outAttrs before it returns to the keyboard, so it sees them
			// for this connection.
			outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		}

		// Without a connection from the WebView, or below Jelly Bean, the raw connection, possibly
		// null, is kept and returned unwrapped.
		if (rawConn != null && SDKVersionUtil.hasJellyBean()) {
			rawConn = new RichTextInputConnection(rawConn, true);
			mInputConnection = rawConn;
		} else {
			mInputConnection = rawConn;
		}
		return rawConn;
	}

	public void handleKeyEvent(KeyEvent event) {
		QRichEditorFragment delegate = editorDelegate.get();
		if (delegate != null) {
			delegate.handleKeyEvent(event);
		}
	}


	private class RichTextInputConnection extends InputConnectionWrapper {

		public RichTextInputConnection(InputConnection target,
				boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// A (1, 0) request is a single backspace; it becomes a DEL down/up pair so the page
			// sees key events, and the down event also reaches handleKeyEvent through sendKeyEvent
			// below. The result is true only if both sends succeed, and the up event is not sent
			// if the down fails.
			if (beforeLength == 1 && afterLength == 0) {
				// backspace
				return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(
						KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}

		@Override
		public boolean performEditorAction(int actionCode) {
			boolean result;
			// On API 19 and later, IME_NULL finishes composition and sends only an ENTER key-down,
			// reporting true whatever the send returns.
			if (Build.VERSION.SDK_INT >= 19 && actionCode == EditorInfo.IME_NULL) {
				super.finishComposingText();
				this.sendKeyEvent(
						new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
						);
				result = true;
			} else {
				result = super.performEditorAction(actionCode);
			}
			return result;
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			// Only DEL key-downs are copied to the editor fragment; every event is still passed
			// on.
			if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
				handleKeyEvent(event);
			}
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			// New composing text cancels a pending move, so only a space committed straight after
			// setMoveInsteadOfSpace is replaced.
			moveInsteadOfSpace = false;
			return super.setComposingText(text, newCursorPosition);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			// When requested, swallow the space character and move the cursor position forward 1 instead
			if (moveInsteadOfSpace) {
				moveInsteadOfSpace = false;
				// Only a commit of exactly one space is swallowed; other text still clears the
				// flag and is committed normally. super.sendKeyEvent sends just a right-arrow
				// key-down and skips the DEL check above.
				if (text.equals(" ")) {
					KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
					super.sendKeyEvent(ev);
					return true;
				}
			}
			return super.commitText(text, newCursorPosition);
		}
	}

}
