/*
 * Builds a speech-bubble popup and shows it anchored to a parent view at one of four corners. The
 * bubble is a TextView holding the message and an optional icon, stacked with an arrow ImageView
 * in a vertical LinearLayout and wrapped in a focusable PopupWindow. The location decides whether
 * the arrow sits below the text (top corners) or above it (bottom corners), and which side it
 * hugs. Offsets come from the parent's size and the layout's measured size. The shorter overloads
 * fill in defaults and delegate to the full method, and an optional delayed runnable on the parent
 * dismisses the popup.
 */
package com.meizu.health.widget.alert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.meizu.health.log.HLog;

public class HPopupWindow {
    /*
     *左上角
     */
    public static final int LOCATION_TOP_LEFT = 1;
    /**
     *右上角
     */
    public static final int LOCATION_TOP_RIGHT = 2;
    /**
     *左下角
     */
    public static final int LOCATION_BOTTOM_LEFT = 3;
    /**
     *右下角
     */
    public static final int LOCATION_BOTTOM_RIGHT = 4;
    /**
     * Resolves the string resource through the context, then delegates with the same defaults as
     * the String overload.
     */
    public static PopupWindow showBubble(final Context context, View parent, int msgResId, int location, final OnDismissListener onDismissListner) {
        return showBubble(context, parent, context.getString(msgResId), location, onDismissListner);
    }

    public static PopupWindow showBubble(final Context context, View parent, String msg, int location, final OnDismissListener onDismissListner) {
        // Defaults are black text, no offsets, a centred arrow (arrowpadding 0), auto-dismiss
        // after 200 ms, and no icon, bubble or arrow drawables.
        return showBubble(context, parent, msg, Color.BLACK, location, 0, 0, 0, onDismissListner, true, 200l, null, null, null);
    }

    /**
     * Same defaults as above, except that x and y are passed into the vPadding and hPadding slots
     * in that order, where they act as dp offsets.
     */
    public static PopupWindow showBubble(final Context context, View parent, String msg, int location, int x, int y, final OnDismissListener onDismissListner) {
        return showBubble(context, parent, msg, Color.BLACK, location, x, y, 0, onDismissListner, true, 200l, null, null, null);
    }

    /**
     * vPadding and hPadding are dp offsets from the parent, and arrowpadding is the arrow's dp
     * margin from the chosen side, with 0 meaning the arrow is centred under the parent. A
     * location outside the four constants matches no case, so nothing is shown, yet the popup is
     * still returned and any auto-cancel is still posted.
     */
    public static PopupWindow showBubble(final Context context, View parent, String msg, int textColor, int location, float vPadding, float hPadding, float arrowpadding, final OnDismissListener onDismissListner, final boolean autoCancel, final long mills, Drawable icon, Drawable bgbuddle, Drawable arrow) {


        final TextView textView = new TextView(context);
        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (bgbuddle != null)
            textView.setBackgroundDrawable(bgbuddle);

        // 12 dp of padding on every side, e.g. 36 px at density 3.
        int padd = dp2px(context, 12);
        textView.setPadding(padd, padd, padd, padd);

        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setText(msg);

        if (icon != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            textView.setCompoundDrawablePadding(dp2px(context, 6));
        }
        textView.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layout.addView(textView);
        // The popup wraps the layout's size and is focusable, so it takes key input while shown.
        final PopupWindow bubbleObj = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bubbleObj.setFocusable(true);
        bubbleObj.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#D9D9D9")));
        bubbleObj.setOnDismissListener(onDismissListner);
        ImageView arro = new ImageView(context);
        // This top padding is in raw pixels, not dp.
        arro.setPadding(0,20,0,0);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        int paddingV = HPopupWindow.dp2px(context, vPadding);
        int paddingH = HPopupWindow.dp2px(context, hPadding);
        switch (location) {
            case LOCATION_TOP_RIGHT:
                if (arrow != null) {
                    arro.setBackgroundDrawable(arrow);
                }
                layout.setGravity(Gravity.RIGHT);
                layout.addView(arro);
                // measure(0,0) uses UNSPECIFIED specs, giving the arrow's natural width before its
                // margin is computed.
                arro.measure(0,0);
                if (arrowpadding == 0){
                    // With the popup's right edge aligned to the parent's right edge, this margin
                    // puts the arrow under the parent's centre, e.g. parent 200 px and arrow 20 px
                    // gives 90 px.
                    lps.rightMargin = (parent.getWidth() - arro.getMeasuredWidth()) /2;
                }else {
                    lps.rightMargin = HPopupWindow.dp2px(context, arrowpadding);
                }
                arro.setLayoutParams(lps);
                // Measuring after the margin is set makes the width and height include both the
                // text and the arrow.
                layout.measure(0, 0);
                int arrowLeft = layout.getMeasuredWidth();
                int arrowHeight = layout.getMeasuredHeight();
                // showAsDropDown starts from the parent's bottom-left corner. For a 200x80 parent,
                // a 300x100 layout and zero padding, x is -100 (right edges aligned) and y is
                // -180, so the popup's bottom meets the parent's top.
                bubbleObj.showAsDropDown(parent, parent.getWidth() - arrowLeft - paddingH, -parent.getHeight() - arrowHeight - paddingV);
                break;
            case LOCATION_TOP_LEFT:
                if (arrow != null) {
                    arro.setBackgroundDrawable(arrow);
                }
                // Adding the arrow after the text puts it under the bubble, pointing down at the
                // parent.
                layout.addView(arro);
                layout.setGravity(Gravity.LEFT);
                arro.measure(0,0);
                if (arrowpadding == 0){
                    lps.leftMargin = (parent.getWidth() - arro.getMeasuredWidth()) /2;
                }else {
                    lps.leftMargin = HPopupWindow.dp2px(context, arrowpadding);
                }
                arro.setLayoutParams(lps);
                layout.measure(0, 0);
                arrowLeft = layout.getMeasuredWidth();
                arrowHeight = layout.getMeasuredHeight();
                int eventx = parent.getWidth();
                int eventy = parent.getHeight();
                HLog.d("showBubble:" + "eventx:" + hPadding + ",eventy:" + vPadding + ",width:" + eventx
                        + ",height:" + eventy);
                // Both values are in pixels except vPadding, which is used as given. For a 200x80
                // parent, vPadding 0 and a 100 px layout, y is -(80 + 50) = -130, and x shifts
                // left by the parent's full width.
                bubbleObj.showAsDropDown(parent, -parent.getWidth(), -((int)(parent.getHeight() - vPadding + arrowHeight/2)), Gravity.TOP);
                break;
            case LOCATION_BOTTOM_RIGHT:
                if (arrow != null) {
                    arro.setBackgroundDrawable(arrow);
                }
                layout.setGravity(Gravity.RIGHT);
                // Index 0 places the arrow above the text, since this bubble drops below the
                // parent.
                layout.addView(arro, 0);
                arro.measure(0,0);
                if (arrowpadding == 0){
                    lps.rightMargin = (parent.getWidth() - arro.getMeasuredWidth()) /2;
                }else {
                    lps.rightMargin = HPopupWindow.dp2px(context, arrowpadding);
                }
                arro.setLayoutParams(lps);
                layout.measure(0, 0);
                arrowLeft = layout.getMeasuredWidth();
                // The popup's right edge is aligned with the parent's right edge less hPadding,
                // and the popup sits paddingV below the parent's bottom.
                bubbleObj.showAsDropDown(parent, parent.getWidth() - arrowLeft - paddingH, paddingV);
                break;
            case LOCATION_BOTTOM_LEFT:
                if (arrow != null) {
                    arro.setBackgroundDrawable(arrow);
                }
                layout.setGravity(Gravity.LEFT);
                // Here the margin is set before the arrow is added, which is also at index 0, so
                // the arrow sits above the text.
                arro.measure(0,0);
                if (arrowpadding == 0){
                    lps.leftMargin = (parent.getWidth() - arro.getMeasuredWidth()) /2;
                }else {
                    lps.leftMargin = HPopupWindow.dp2px(context, arrowpadding);
                }
                arro.setLayoutParams(lps);
                layout.addView(arro, 0);
                layout.measure(0, 0);
                // The popup's left edge is placed hPadding right of the parent's left edge,
                // paddingV below its bottom.
                bubbleObj.showAsDropDown(parent, paddingH, paddingV);
                break;
        }
        // The dismissal is tied to the parent's message queue. It fires after mills even if the
        // user has already closed the popup.
        if (autoCancel) {
            parent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss(bubbleObj);
                }
            }, mills);
        }
        return bubbleObj;
    }

    public static void dismiss(PopupWindow bubbleObj) {
        if (bubbleObj != null) {
            bubbleObj.dismiss();
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 6 dp at density 1.5 gives 9 px.
     */
    public static int dp2px(Context context, float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return Math.round(px);
    }
}
