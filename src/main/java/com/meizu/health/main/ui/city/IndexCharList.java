/*
 * A vertical letter strip that draws its index strings in equal-height slots and reports which
 * slot the finger is over. setIndexChars supplies the strings. onDraw divides the view's height by
 * their count, and dispatchTouchEvent maps the touch y to the same slot. The listener is called
 * only when the slot changes, and that slot stays highlighted until the finger lifts.
 */
package com.meizu.health.main.ui.city;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndexCharList extends View {

	/**
	 * Starts with one empty entry; setIndexChars ignores null or empty input, so this array never
	 * becomes empty.
	 */
	private String[] indexChars = { "" };
	/**
	 * Index of the highlighted slot, or -1 when no slot is touched.
	 */
	int choose = -1;
	Paint paint = new Paint();
	boolean showBkg = false;

	public IndexCharList(Context context) {
		super(context);
	}

	public IndexCharList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexCharList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIndexChars(String[] mIndexChars) {
		if (null != mIndexChars && mIndexChars.length > 0) {
			indexChars = mIndexChars;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (showBkg) {
			canvas.drawColor(Color.parseColor("#00000000"));
		}

		int height = getHeight();
		int width = getWidth();
		int len = indexChars.length;
		int singleHeight = 0;
		if (len > 0) {
			// Integer division: for example, a height of 520 with 26 letters gives 20-pixel slots,
			// and letter i is drawn with its baseline at 20 * (i + 1).
			singleHeight = height / len;
		}
		for (int i = 0; i < len; i++) {
			paint.setColor(Color.BLACK);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(32);
			if (i == choose) {
				paint.setColor(Color.parseColor("#777777"));
				paint.setFakeBoldText(true);
			}
			float xPos = width / 2 - paint.measureText(indexChars[i]) / 2;
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(indexChars[i], xPos, yPos, paint);
			// Resetting keeps the highlight colour and fake bold from carrying over to the next
			// letter.
			paint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final float x = event.getX();
		final int oldChoose = choose;
		final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
		// Same slot math as onDraw: for example, y = 250 on a 500-pixel view with 26 letters gives
		// slot 13. Out-of-range values are dropped by the checks below.
		final int c = (int) (y / getHeight() * indexChars.length);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			showBkg = true;
			if (oldChoose != c && listener != null) {
				if (c >= 0 && c < indexChars.length) {
					listener.onTouchingLetterChanged(x, y,indexChars[c]);
					choose = c;
					invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (oldChoose != c && listener != null) {
				if (c >= 0 && c < indexChars.length) {
					listener.onTouchingLetterChanged(x, y,indexChars[c]);
					choose = c;
					invalidate();
				}
			}
			break;

		// Lifting the finger clears the highlight. Returning true below without calling super
		// consumes every event here.
		case MotionEvent.ACTION_UP:
			showBkg = false;
			choose = -1;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(float eventx,float eventy,String s);
	}

	OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}
}
