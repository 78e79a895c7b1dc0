/*
 * Implements a slide-to-unlock TextView that draws a bitmap block over its text. In STATE_LOCK the
 * block rests at a quarter of the width, in STATE_MOVING it follows the finger horizontally, and
 * in STATE_UNLOCK it sits at the right edge. A press near the resting block arms dragging and a
 * move switches to STATE_MOVING. On release, the block either unlocks past a threshold or springs
 * back through the handler animation, and the listener receives the result either way. reset()
 * forces the locked state.
 */
package com.meizu.health.main.sport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.log.HLog;

public class SportUnlockView extends TextView {
    public interface OnUnLockListener {
        void setUnLocked(boolean isUnlock);
    }

    public static final int STATE_LOCK = 1;
    public static final int STATE_UNLOCK = 2;
    public static final int STATE_MOVING = 3;
    private static final String TAG = SportUnlockView.class.getSimpleName();
    private Bitmap slideUnlockBlock;
    /**
     * 滑块宽度
     */
    private int blockWidth;
    /**
     * 滑块高度
     */
    private int blockHeight;
    /**
     * 背景宽度
     */
    private int blockBackgoundWidth;
    /**
     * 背景高度
     */
    private int blockBackgoundHeight;
    /**
     * Holds the finger x position, which is also moved by the return animation. onDraw clamps it
     * in place, so later release checks see the clamped value.
     */
    private float x;
    private float y;
    private OnUnLockListener onUnLockListener;
    /**
     * 按下位置是否在滑块上
     */
    private boolean downOnBlock;
    /**
     * Return animation. Every 10 ms, x moves left by 20% of the width until it is no longer above
     * a quarter of the width, then the state becomes STATE_LOCK. Example: width 500 and x 350 go
     * 250, 150, 50, then lock. onDraw clamps x, so the block stops visually at a quarter of the width.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                // Integer division here: with width 500 the limit is 125.
                if (x > blockBackgoundWidth / 4) {
                    x = x - (20 * blockBackgoundWidth) / 100f;
                    postInvalidate();
                    handler.sendEmptyMessageDelayed(0, 10);
                } else {
                    handler.removeCallbacksAndMessages(null);
                    currentState = STATE_LOCK;
                    HLog.i(TAG, "###  statelock");
                }
            }

        }

    };
    /**
     * This field is public and is written by the touch handling, the animation handler and
     * reset().
     */
    public int currentState = STATE_LOCK;

    public SportUnlockView(Context context) {
        this(context, null);
    }

    public SportUnlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * The bitmap is loaded in the constructor so that blockWidth and blockHeight are known before
     * the first touch or draw.
     */
    public SportUnlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSlideUnlockBlock(R.drawable.ic_sport_huadong);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: view height 120 and block height 60 give a top of 30, which centres the block.
        int blockYPosition = (blockBackgoundHeight - blockHeight) / 2;// Y轴方向始终居于
        // ImageView中间
        int blockXPosition = blockBackgoundWidth / 4;
        Log.i(TAG, "####   onDraw:,y:" + blockYPosition);
        switch (currentState) {
            case STATE_LOCK:
                // 绘制滑块
                canvas.drawBitmap(slideUnlockBlock, blockXPosition, blockYPosition, null);

                break;
            case STATE_UNLOCK:
                blockXPosition = blockBackgoundWidth - blockWidth;
                // 解锁之后
                // 绘制滑块
                canvas.drawBitmap(slideUnlockBlock, blockXPosition, blockYPosition, null);
                break;
            case STATE_MOVING:
                // 随手势移动滑块
                if (x < blockXPosition) {
                    x = blockXPosition;//限定滑动x位置 防止越界
                } else if (x > blockBackgoundWidth - blockWidth) {
                    x = blockBackgoundWidth - blockWidth;
                }
                canvas.drawBitmap(slideUnlockBlock, x, blockYPosition, null);
                break;
            default:
                break;
        }
    }

    /**
     * 设置滑动图片资源
     *
     * @param slideUnlockBlockResource
     */
    public void setSlideUnlockBlock(int slideUnlockBlockResource) {
        Log.i(TAG, "####   setSlideUnlockBlock");
        // decodeResource returns null when the resource cannot be decoded, and the getWidth call
        // below would then throw.
        this.slideUnlockBlock = BitmapFactory.decodeResource(getResources(),
                slideUnlockBlockResource);

        blockWidth = slideUnlockBlock.getWidth();
        blockHeight = slideUnlockBlock.getHeight();
    }

    /**
     * 测量View大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both sizes come from the measure specs through getDefaultSize and replace what TextView
        // measured. With an EXACTLY or AT_MOST spec, the spec size is used.
        blockBackgoundWidth = this.getDefaultSize(this.getSuggestedMinimumWidth(),
                widthMeasureSpec);
        blockBackgoundHeight = this.getDefaultSize(this.getSuggestedMinimumHeight(),
                heightMeasureSpec);

        // 设置View大小
        this.setMeasuredDimension(blockBackgoundWidth, blockBackgoundHeight);
    }

    /**
     * 触屏事件回调方法
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 只有在滑块状态下可以滑动
                if (currentState != STATE_MOVING) {
                    x = event.getX();
                    y = event.getY();
                    // xDown is the horizontal centre of the resting block. yDown is half the block
                    // height measured from the view top, without the vertical centring offset that
                    // onDraw uses.
                    float xDown = blockBackgoundWidth/4+(blockWidth * 1f)/2f;
                    float yDown = (blockHeight * 1f)/2f;
                    downOnBlock = isDownOnBlock(xDown, x, yDown, y);
                    HLog.i(TAG, "ACTION_DOWN:,x:" + xDown + ",y:" + yDown+",downOnBlock:"+downOnBlock);
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // 松手时根据滑块位置判断是否解锁
                if (currentState == STATE_MOVING) {
                    // Unlocks when the released x is at least 70% of the width minus the block
                    // width. Example: width 500 and block 60 give 350 - 60 = 290, so x 300 unlocks
                    // and x 280 springs back.
                    int targetWidth = (blockBackgoundWidth * 7)/10;
                    HLog.i(TAG, "ACTION_MOVE:targetWidth"+targetWidth+",x:" + x + ",y:" + y);
                    if (x < targetWidth-blockWidth) {
                        // Starts the return animation, which steps every 10 ms until the handler
                        // sets STATE_LOCK.
                        handler.sendEmptyMessageDelayed(0, 10);
                        if (onUnLockListener != null) {
                            onUnLockListener.setUnLocked(false);
                        }
                    } else {
                        currentState = STATE_UNLOCK;
                        if (onUnLockListener != null) {
                            onUnLockListener.setUnLocked(true);
                        }
                    }
                    downOnBlock = false;
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (downOnBlock) {
                    x = event.getX();
                    y = event.getY();
                    currentState = STATE_MOVING;
                    HLog.i(TAG, "ACTION_MOVE:,x:" + x + ",y:" + y);
                    postInvalidate();
                }
                break;
            default:
                break;
        }
        // Consumes every event so this view keeps receiving the rest of the gesture.
        return true;// 把事件消费掉
    }

    /**
     * Uses the straight-line distance between the two points. Within twice the block width counts
     * as on the block. Example: block 60 allows up to 120 px.
     */
    public boolean isDownOnBlock(float x1, float x2, float y1, float y2) {
        float r = (float) Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
        if (r <= blockWidth*2) {
            return true;
        }
        return false;
    }

    /**
     * 设置解锁事件监听器
     *
     * @param onUnLockListener
     */
    public void setOnUnLockListener(OnUnLockListener onUnLockListener) {
        this.onUnLockListener = onUnLockListener;
    }

    /**
     * 开发者可以重置滑块
     *
     */
    public void reset() {
        this.currentState = STATE_LOCK;
        this.postInvalidate();
    }

    /**
     * 判断event.getX(),event.getY()是否在图片上
     *
     * @param x
     * @param y
     * @return
     */
    public boolean isOnBackground(int x, int y) {
        // Checks only the upper bounds, so negative coordinates count as inside.
        if (x > blockBackgoundWidth || y > blockBackgoundHeight) {
            return false;
        }
        return true;
    }
}
