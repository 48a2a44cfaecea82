package com.caldavia.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that tells a listener when the soft keyboard probably opens (the field is touched or
 * gains focus) and when the user dismisses it with the back key.
 */
public class QEditText extends AppCompatEditText {

    public interface KeyboardListener {
        void onKeyboardShownMaybe();

        void onKeyboardDismissed();
    }

    private KeyboardListener keyboardListener;

    public QEditText(Context context) {
        super(context);
    }

    public QEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The back key reaches the field before the IME closes, so this sees the dismissal.
        if (keyboardListener != null && keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            keyboardListener.onKeyboardDismissed();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (keyboardListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            keyboardListener.onKeyboardShownMaybe();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (keyboardListener != null && focused) {
            keyboardListener.onKeyboardShownMaybe();
        }
    }
}
