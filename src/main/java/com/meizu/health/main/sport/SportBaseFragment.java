package com.meizu.health.main.sport;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meizu.health.main.ui.base.BaseFragment;
import com.meizu.health.utils.StatusBarUtils;

/**
 * A page of SportActivity (map or digits). It hears SportService's callbacks, which come on the service's
 * threads, so view work goes through runOnUi; the activity hands it the GPS quality and asks it for a screenshot.
 */
public abstract class SportBaseFragment extends BaseFragment implements SportListener {
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public abstract String getFragmentTag();

    /** Saves a picture of the page and tells the listener where. */
    public abstract void snapShotScreen(ScreenShotListener listener);

    /** GPS on or off and the satellites in the fix; only a page that shows the GPS quality overrides it. */
    public void ressetGpsStatus(boolean enable, int satellites) {
    }

    public void setFullScreen(boolean enable) {
        if (getActivity() != null) {
            StatusBarUtils.setFullScreen(getActivity(), enable);
        }
    }

    public View getView(View root, int id) {
        return root.findViewById(id);
    }

    public TextView getTextView(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    /** Runs on the main thread, from any thread; dropped once the page is gone from its activity. */
    public void runOnUi(final Runnable runnable) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    runnable.run();
                }
            }
        });
    }
}
