/*
 * Watches the layouts of a root view to tell listeners when the soft keyboard opens or closes. On
 * each layout it compares the root's height with the bottom of the visible window frame. mOpened
 * makes each change reported once. Registration happens in the constructor. The static helpers
 * show or hide the keyboard for a given activity.
 */
package com.meizu.health.main.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells when the soft keyboard opens or closes, from the height the window loses to it; and shows
 * or hides it.
 */
public class SoftKeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View mRootView;
    /**
     * Listeners are called in the order they were added.
     */
    private final List<SoftKeyboardStateListener> mListeners = new ArrayList<SoftKeyboardStateListener>();
    /**
     * Starts closed, so only a real opening is reported first.
     */
    private boolean mOpened = false;

    public SoftKeyboardHelper(View decorView) {
        mRootView = decorView;
        // From here each layout pass of the tree calls onGlobalLayout.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        // A root height of 1920 with a visible bottom of 1200 leaves 720 hidden; that is over 480,
        // a quarter, so it is reported as opened with 720.
        int hidden = mRootView.getRootView().getHeight() - visible.bottom;
        // more than a quarter of the window covered: the keyboard is up
        if (!mOpened && hidden > mRootView.getRootView().getHeight() / 4) {
            mOpened = true;
            for (SoftKeyboardStateListener listener : mListeners) {
                listener.onSoftKeyboardOpened(hidden);
            }
        } else if (mOpened && hidden <= mRootView.getRootView().getHeight() / 4) {
            mOpened = false;
            for (SoftKeyboardStateListener listener : mListeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public static void showSoftInput(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        // The view takes focus first, so the keyboard types into it.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token is used, so the window's keyboard
        // still gets hidden.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }
}
