/*
 * Hosts a two-page pager of web fragments, built from the tab list in menuitems, which the pager
 * adapter reads for page count, titles and fragment type. initActivity fills that list, wires the
 * pager and tabs, and binds ProxyService. It then either opens SportActivity when a sport session
 * is running or shows launch ads. Once the service connects, each added HealthFragment sets up its
 * band and loads its page. Activity resume and pause and page selection are passed on to the
 * fragments, and event messages can load the social page, run share analysis or toggle pager
 * scrolling.
 */
package com.meizu.health.main.ui.main;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.meizu.health.R;
import com.meizu.health.launch.AdsFragment;
import com.meizu.health.launch.LaunchAdsMgr;
import com.meizu.health.log.HLog;
import com.meizu.health.main.sport.SportActivity;
import com.meizu.health.main.sport.SportDataUtils;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.ui.web.WebActivity;
import com.meizu.health.main.utils.UIApi;
import com.meizu.health.service.ProxyService;
import com.meizu.health.unittest.HTestUtils;
import com.meizu.health.update.UpdateManager;
import com.meizu.health.usagestats.HUsageStats;
import com.meizu.health.utils.StatusBarUtils;
import com.meizu.health.widget.viewpager.WebviewPager;
import com.meizu.health.eventbus.HAbsEvent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    public static final String KEY_HEALTH    = "健康";
    public static final String KEY_SOCIAL    = "圈子";

    private WebviewPager        mViewPager;
    private MainPagerAdapter    mSectionsPagerAdapter;
    private TabLayout           layout_tab;
    private View                mainbar;
    private ProxyService        myServiceBinder;
    /**
     * Receives the ProxyService binder. Connect stores the service for getProxyService and starts
     * the health fragment's setup; disconnect clears the reference, so callers see null again.
     */
    private ServiceConnection   myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className,IBinder service ) {
            // Assumes the binder is ProxyService's own MyBinder in this process; any other binder
            // type throws ClassCastException here.
            ProxyService.MyBinder binder = (ProxyService.MyBinder)service;
            myServiceBinder =binder.getService();
            HLog.d("ServiceConnection","connected");
            // The connect callback arrives on the main thread after initActivity has returned, so
            // mHandler is already set; posting moves the fragment walk to a later loop turn.
            mHandler.post(new Runnable() {
                public void run() {
                    List<Fragment> frags = getSupportFragmentManager().getFragments();
                    for(int i=0;i<frags.size();i++){
                        Fragment frg=frags.get(i);
                        // Skips empty slots in the fragment manager's list and fragments that are
                        // not currently added.
                        if(frg!=null && frg.isAdded()){
                            if(frg instanceof HealthFragment){
                                HealthFragment healthFragment= (HealthFragment) frg;
                                // Band setup runs before the page load; MainFragment.loadWeb
                                // fetches the URL only while urlLoaded is false, so a later
                                // reconnect does not reload the page.
                                healthFragment.initMband();
                                healthFragment.loadWeb();
                            }
                            else if(frg instanceof SquareFragment){

                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 ) {
            myServiceBinder =null;
            HLog.d("ServiceConnection","disconnected");
        }
    };
    /**
     * Filled by initData; its order fixes the page positions, and loadFragmentWeb assumes health
     * at index 0 and social at index 1.
     */
    private List<MainTab>   menuitems = new ArrayList<>();
    private static final String TAG = MainActivity.class.getSimpleName() ;
    private Handler         mHandler;

    @Override
    public void beforeOnCreate() {

    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_mainfrag;
    }

    /**
     * A new intent reruns the sport check, so a running session starts SportActivity again; unlike
     * initActivity, no ads are shown when none is running.
     */
    @Override
    public void onNewIntent(Intent intent) {
        HLog.d("onNewIntent");
        super.onNewIntent(intent);
        boolean isRunning=responseSportTask();
        if(isRunning){

        }
    }

    /**
     * initData must fill menuitems before initViews attaches the adapter that reads it.
     */
    @Override
    public void initActivity() {
        HLog.d("initActivity");
        initData();
        initViews();
        Intent intent = new Intent(this,ProxyService.class);
        //必须绑定service，否则会调用不到ServiceConnection的onserverConnected
        bindService(intent,myConnection, Service.BIND_AUTO_CREATE);
        mHandler = new Handler(Looper.getMainLooper());
        // Launch ads are shown only when no sport session is running, because SportActivity is
        // started instead.
        boolean isRunning=responseSportTask();
        if(isRunning){

        }else {
            displayAdvert();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(myConnection);
    }

    /**
     * Returns null until the service connects, and again after it disconnects.
     */
    public ProxyService getProxyService(){
        return myServiceBinder;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Update work runs only while the activity is started; onStop stops it.
        UpdateManager.get().startUpdate(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        UpdateManager.get().stopUpdate(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Resumes each added web fragment and reattaches the health device callback; onPause below
        // does the reverse.
        resumeFragmentWeb(true);
        HLog.d(TAG,"onResume");
    }
    @Override
    public void onPause(){
        super.onPause();
        resumeFragmentWeb(false);
        HLog.d(TAG,"onPause");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base, menu);
        // The settings item is always shown in the action bar as a user icon, and the debug item
        // is hidden.
        MenuItem menu_settings=menu.findItem(R.id.action_settings);
        menu_settings.setVisible(true);
        menu_settings.setIcon(R.drawable.ic_user);
        menu_settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItem menu_debug=menu.findItem(R.id.action_debug);
        menu_debug.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret=false;
        if (id == R.id.action_settings) {
            ret=true;
            // Opens WebActivity and passes the page title and address in the title_web and url_web
            // extras.
            Intent intent=new Intent();
            intent.putExtra("title_web", "个人中心");
            intent.putExtra("url_web", "https://web.vendor.example/iot/my-home");
            startActivity(WebActivity.class, intent);
        }else {
            if( id==R.id.action_debug){
                // Creates debug mode first, then still hands the item to the superclass.
                HTestUtils.createDebugMode(this);
            }
            ret=super.onOptionsItemSelected(item);
        }
        return  ret;
    }

    @Override
    public void onCreateCustomToolBar(Toolbar toolbar) {
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.showOverflowMenu();
        // Inflates the custom bar into the toolbar. If this has not run by the time initViews
        // executes, layout_tab is null and the tabs are not bound to the pager.
        mainbar= getLayoutInflater().inflate(R.layout.layout_toolbar_main, toolbar);
        layout_tab = (TabLayout) mainbar.findViewById(R.id.layout_tab);
    }

    private void initViews(){
        mViewPager= (WebviewPager) findViewById(R.id.pager_container);
        //create the adapter
        if(mSectionsPagerAdapter==null) {
            mSectionsPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        }
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setScanScroll(true);
        mViewPager.addOnPageChangeListener(new MainPagerListener());
        // Makes the pager read getCount and the titles from menuitems again.
        mSectionsPagerAdapter.notifyDataSetChanged();
        if (layout_tab != null) {
            layout_tab.setupWithViewPager(mViewPager);
        }

    }

    /**
     * Rebuilds the tab list from scratch. Clearing first stops repeated calls from adding
     * duplicate tabs, and the order of the adds sets positions 0 and 1.
     */
    private void initData(){
        menuitems.clear();
        MainTab tab = new MainTab();
        tab.setUrl("https://web.vendor.example/iot/health");
        tab.setTitle(KEY_HEALTH);
        menuitems.add(tab);

        tab = new MainTab();
        tab.setUrl("https://web.vendor.example/iot/square");
        tab.setTitle(KEY_SOCIAL);
        menuitems.add(tab);
    }


    /**
     * Chooses a fragment type for each position by parsing the host and path of that tab's URL, so
     * position 0 yields a HealthFragment and position 1 a SquareFragment. FragmentPagerAdapter
     * calls getItem only when the fragment manager does not already hold a fragment for that
     * position.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            String url=menuitems.get(position).getUrl();
            Uri uri = Uri.parse(url);
            if(uri.getHost().equals("web.vendor.example")&&uri.getPath().equals("/iot/health")){
                fragment=new HealthFragment();
            }
            else if(uri.getHost().equals("web.vendor.example")&&uri.getPath().equals("/iot/square")){
                fragment=new SquareFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return menuitems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            //set the title
            return menuitems.get(position).getTitle();
        }

    }

    class MainPagerListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // 滚动状态
                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                int size = fragmentList != null ? fragmentList.size() : 0 ;
                for(int i=0;i<size;++i){
                    Fragment frag=fragmentList.get(i);
                    if(frag!=null && frag.isAdded()){
                        if(frag instanceof MainFragment) {
                            MainFragment mainFrag = (MainFragment) frag;
                        }
                    }
                }
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                // 停止滚动状态
                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                int size = fragmentList != null ? fragmentList.size() : 0 ;
                for(int i=0;i<size;++i){
                    Fragment frag=fragmentList.get(i);
                    if(frag!=null && frag.isAdded()){
                        if(frag instanceof MainFragment) {
                            MainFragment mainFrag = (MainFragment) frag;
                        }
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            HLog.d(TAG,"onPageScrolled");
        }

        @Override
        public void onPageSelected(int position) {
            // 跳转到webview，第一个跳转到健康界面，第二个跳转到圈子界面，页面切换的时候调用
            loadFragmentWeb(position);
        }
    }


    /**
     * Loads the page of the fragment that matches the index and calls onPause directly on every
     * other added web fragment. Example: index 1 makes the SquareFragment call loadWeb, which
     * fetches only the first time, while the HealthFragment is paused and its web view goes to the
     * background. An index other than 0 or 1 pauses them all.
     */
    private void loadFragmentWeb(int index){
        HLog.d("loadFragmentWeb: ,index"+index);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        int count_frag = 0;
        if (fragments != null) {
            count_frag = fragments.size();
        }
        HLog.d("loadFragmentWeb,index: "+index );
        for (int i = 0; i < count_frag; i++) {
            Fragment frag = fragments.get(i);
            if (frag != null && frag.isAdded()) {
                if (frag instanceof MainFragment) {
                    MainFragment mainFrag = (MainFragment) frag;
                    if((index==0 && mainFrag instanceof HealthFragment)
                            ||(index==1 && mainFrag instanceof SquareFragment)) {
                        mainFrag.loadWeb();
                    }else{
                        mainFrag.onPause();
                    }
                }
            }
        }
    }

    /**
     * Applies the activity's resume or pause to the fragments. An added HealthFragment that holds
     * a device gets bleDeviceEvent as the device callback on resume and null on pause. Each added
     * MainFragment then has onResume or onPause called directly.
     */
    private void resumeFragmentWeb(boolean isResume){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        int count_frag=0;
        if(fragments!=null){
            count_frag=fragments.size();
        }
        for (int i = 0; i < count_frag; i++) {
            Fragment frag= fragments.get(i);
            if(frag!=null && frag.isAdded()) {
                if(frag instanceof HealthFragment){
                    HealthFragment healthFragment= (HealthFragment) frag;
                    if(healthFragment.bleDevice!=null){
                        healthFragment.bleDevice.setCallback(isResume?healthFragment.bleDeviceEvent:null);
                    }
                }
                if (frag instanceof MainFragment) {
                    MainFragment mainFrag = (MainFragment) frag;
                    if( isResume) {
                        mainFrag.onResume();
                    }else{
                        mainFrag.onPause();
                    }
                }
            }
        }
    }

    @Override
    public void onHandleEventMessage( int what,Bundle msg) {

        // loadFragmentWeb(1) loads the social page and pauses the health page without changing the
        // pager's current page. The topic id and photo count are then passed to each
        // SquareFragment; a null bundle or a missing key gives 0.
        if(what== HAbsEvent.EVENT_BLOG_DONE){ // 跳转到圈子界面
            loadFragmentWeb(1);
            int topic_id=(msg==null)?0:msg.getInt("topic_id",0);
            int photosize=(msg==null)?0:msg.getInt("photosize", 0);
            List<Fragment> frags = getSupportFragmentManager().getFragments();
            for(Fragment frg : frags){
                if(frg instanceof SquareFragment){
                    ((SquareFragment) frg).postBlogDone(topic_id,photosize);
                }
            }
        }else if(what== HAbsEvent.EVENT_ANALYSIS_BLOG){
            // Final so the delayed runnable can read it. The runnable sets it as the SHARE type's
            // topic id before running that analysis.
            final int topic_id=(msg==null)?0:msg.getInt("topic_id",0);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    HUsageStats.HAnalysisType.SHARE.setTid(topic_id);
                    HUsageStats.executeAnalysis(getContext(), HUsageStats.HAnalysisType.SHARE);

                }
            },500L);

        }else if(what==HAbsEvent.EVENT_MAIN_VIEWPAGER){
            // A missing bundle or key leaves active true, so scan scrolling is turned on; only an
            // explicit false turns it off.
            boolean active = (msg==null)?true:msg.getBoolean("active",true);
            HLog.d(TAG,"onPageScrollStateChanged:,dispatch:" + active);
            if(mViewPager!=null)
                mViewPager.setScanScroll(active);
        }
    }

    /**
     * Acts only while LaunchAdsMgr reports the ads as not yet loaded. It hides the main bar and
     * toolbar, goes full screen and shows the ads container with an AdsFragment. onComplete undoes
     * each step and only then runs the update checkout.
     */
    private  void displayAdvert() {
        boolean is_ads_loaded=LaunchAdsMgr.getAdsLoad();
        if(!is_ads_loaded) {
            UIApi.setWidgetVisible(false,mainbar);
            setToolBarVisible(false);
            StatusBarUtils.setFullScreen(this, true);
            final ViewGroup launch=(ViewGroup)findViewById(R.id.layout_container_ads);
            launch.setVisibility(View.VISIBLE);

            Fragment  frag=AdsFragment.get(new AdsFragment.AdsDisplayListener() {
                @Override
                public void onComplete() {
                    launch.setVisibility(View.GONE);
                    UIApi.setWidgetVisible(true, mainbar);
                    setToolBarVisible(true);
                    StatusBarUtils.setFullScreen(MainActivity.this, false);
                    UpdateManager.get().checkout(getContext(), false);
                }
            });
            getSupportFragmentManager().beginTransaction().replace(R.id.layout_container_ads, frag).commit();
        }
    }

    /**
     * Starts SportActivity when the stored sport status shows a running session, and returns that
     * status so callers can skip the launch ads.
     */
    private boolean responseSportTask() {
        final boolean isRunning=SportDataUtils.getSportStatus();
        HLog.d("responseSportTask"+"isRunning:"+isRunning);
        if(isRunning){
            startActivity(SportActivity.class);
        }
        return  isRunning;
    }
}
