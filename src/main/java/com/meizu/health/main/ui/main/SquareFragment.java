/*
 * Social page fragment: it fixes the address that the base class loads and passes completed blog
 * posts on to the page's main event.
 */
package com.meizu.health.main.ui.main;

import com.meizu.health.log.HLog;

/**
 * 类名 SquareFragment
 */
public class SquareFragment extends MainFragment {
    private static final String  TAG = SquareFragment.class.getSimpleName() ;

    public SquareFragment() {
        super();
    }


    @Override
    public String getUrl() {
        return "https://web.vendor.example/iot/square" ;
    }

    /**
     * Passes the topic id and photo count to the main event; until initWebView has built that
     * event, the call only logs.
     */
    public void postBlogDone(int topicId, int photoSize) {
        HLog.d("postBlogDone:"+topicId+",photo:"+photoSize);
        if(mainEvent!=null) {
            mainEvent.onPostBlogDone(topicId, photoSize);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HLog.d(TAG,"onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        HLog.d(TAG,"onPause");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HLog.d(TAG,"setUserVisibleHint:"+isVisibleToUser);

    }
}
