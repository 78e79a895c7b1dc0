/*
 * Shows the launch image as a splash advert and closes it after a short countdown or when the user
 * taps skip. When the view is created, it reads the cached bitmap from LaunchAdsMgr, starts a
 * background refresh through HCommonService and then displays the image. A Handler updates the
 * skip button label once per second and, at zero, clicks that button itself, so a timeout and a
 * user tap both go through one listener. That listener stops the countdown and reports completion
 * to the static AdsDisplayListener; onDestroy clears that listener and recycles the bitmap.
 */
package com.meizu.health.launch;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.base.BaseFragment;
import com.meizu.health.service.HCommonService;

public class AdsFragment extends BaseFragment {
    /**
     * Message code for a countdown tick; onDestroy and the skip listener both use it to cancel
     * pending ticks.
     */
    private final int CODE_TIME_COUNT = 0xFF;
    /**
     * Seconds left, shown before it is decremented. Starting from 2, the ticks show 2, 1 and 0,
     * and the advert closes about two seconds after the first tick.
     */
    private int time_count = 2;
    private ImageView img_ads;
    private Button btn_ads_interrupt;
    /**
     * Static so that get() can store it before any instance exists. Every instance shares it, the
     * latest call to get() replaces it, and onDestroy sets it to null.
     */
    private static AdsDisplayListener mListener;

    private Bitmap adsBmp;

    /**
     * Factory used by LaunchActivity; the only state it passes on is the listener, which it keeps
     * in the static field rather than in the arguments.
     */
    public static AdsFragment get(AdsDisplayListener listener) {
        mListener = listener;
        Bundle args = new Bundle();
        AdsFragment fragment = new AdsFragment();
        fragment.setArguments(args);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        HLog.d("onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_ads, container, false);
        img_ads = (ImageView) rootView.findViewById(R.id.img_ads);
        btn_ads_interrupt = (Button) rootView.findViewById(R.id.btn_ads_interrupt);

        // This fragment owns the returned bitmap and recycles it in onDestroy.
        adsBmp = LaunchAdsMgr.getLauchAdsResource(getContext());

        // Only starts the service. The image shown now is the one already read above, whatever
        // that service later does.
        updateAdvert();
        displayAdvert();
        return rootView;
    }


    // Counts down once per second and skips the advert when it reaches zero
    protected Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_TIME_COUNT:
                    if (btn_ads_interrupt != null) {
                        btn_ads_interrupt.setText("跳过" + time_count + "秒");
                    }
                    // At zero the tick calls performClick instead of closing directly, so the skip
                    // listener set in displayAdvert runs, cancels any remaining ticks and calls
                    // closeAdvert.
                    if (time_count == 0) {
                        btn_ads_interrupt.performClick();
                    } else {
                        time_count--;
                        sendEmptyMessageDelayed(CODE_TIME_COUNT, 1000);
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        HLog.d("### onDestroy");
        // Drops queued ticks so no countdown runs after the fragment is gone. Clearing the
        // listener makes any later closeAdvert call do nothing.
        mUiHandler.removeMessages(CODE_TIME_COUNT);
        mListener = null;

        // The isRecycled check keeps recycle from being called twice on the same bitmap.
        if (adsBmp != null && !adsBmp.isRecycled()) {
            adsBmp.recycle();
        }
    }

    private void displayAdvert() {
        if (img_ads != null && adsBmp != null) {
            img_ads.setImageBitmap(adsBmp);
        }

        // The listener is set before the first tick is sent, so the automatic click at zero always
        // finds it.
        btn_ads_interrupt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUiHandler.removeMessages(CODE_TIME_COUNT);
                HLog.d("closeAdvert:");
                closeAdvert();
            }
        });

        // The first tick runs at once and shows the starting count; the later ticks follow at
        // one-second intervals.
        mUiHandler.sendEmptyMessage(CODE_TIME_COUNT);
    }


    private void updateAdvert() {
        HLog.d("updateAdvert:");
        HCommonService.start(getContext(), "com.meizu.health.common_ads_update");
    }

    /**
     * Does nothing once onDestroy has cleared the listener.
     */
    private void closeAdvert() {
        if (mListener != null) {
            mListener.onComplete();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HLog.d("setUserVisibleHint:" + isVisibleToUser);
    }

    public interface AdsDisplayListener {
        void onComplete();
    }
}
