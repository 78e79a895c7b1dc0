/*
 * Abstract base for the pager's web pages: onCreateView creates the web view, and initWebView
 * registers four event/handler pairs with a Hybrid bridge around it, while subclasses supply the
 * address through getUrl. loadWeb fetches that address at most once while urlLoaded stays true.
 * Resume and pause go to the web view and to the main event's foreground and background notices.
 * onDestroy unregisters the bridge before destroying the view; before onCreateView and after
 * onDestroy, webView is null and these calls skip it.
 */
package com.meizu.health.main.ui.main;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meizu.health.R;
import com.meizu.health.jsbridge.BleDataEvent;
import com.meizu.health.jsbridge.BleDataHandler;
import com.meizu.health.jsbridge.BleLaunchEvent;
import com.meizu.health.jsbridge.BleLaunchHandler;
import com.meizu.health.jsbridge.WebToolEvent;
import com.meizu.health.jsbridge.WebToolHandler;
import com.meizu.health.log.HLog;
import com.meizu.health.main.jsbridge.WebMainEvent;
import com.meizu.health.main.jsbridge.WebMainHandler;
import com.meizu.health.offline.H5OfflineUtil;
import com.meizu.hybrid.controller.Hybrid;

import java.lang.reflect.Field;

import net.jaltador.small.HWeb.HPagerWatcher;
import net.jaltador.small.HWeb.HWebView;

public abstract class MainFragment extends Fragment {

    protected HWebView          webView;
    /**
     * Becomes true after the first load; while it is true, loadWeb returns without loading.
     */
    protected boolean           urlLoaded = false;
    WebMainEvent                mainEvent;
    WebMainHandler              mainHandler;
    WebToolEvent                toolEvent;
    WebToolHandler              toolHandler;
    BleDataHandler              bleDataHandler;
    BleDataEvent                bleDataEvent;
    Hybrid.Builder              builder;
    Hybrid                      hybrid ;
    BleLaunchEvent              bleLaunchEvent;
    BleLaunchHandler            bleLaunchHandler;

    
    /**
     * Attaches an empty argument bundle, so getArguments is non-null for every instance.
     */
    public MainFragment() {
        // Required empty public constructor
        super();
        Bundle data = new Bundle();
        setArguments(data);
    }

    /**
     * Does nothing until onCreateView has created the web view.
     */
    public void loadWeb(){
        if(webView!=null && !urlLoaded) {
            HLog.d("loadWeb","url"+getUrl()+",Fragment:"+this);
            webView.loadUrl(getUrl());
            urlLoaded=true;
        }
    }
    /**
     * Resume wakes the web view before announcing the foreground; pauseWebview announces the
     * background first and then pauses the view, in the reverse order.
     */
    public void resumeWebview(){
        if(webView!=null) {
            webView.onResume();
        }
        if(mainEvent!=null)
            mainEvent.onWebForeground(); // 前台
    }
    public void pauseWebview(){
        if(mainEvent!=null)
            mainEvent.onWebBackground(); // 后台
        if(webView!=null)
            webView.onPause();
    }

    abstract String getUrl();

    @Override
    public void onResume() {
        HLog.d("onResume");
        super.onResume();
        resumeWebview();
    }

    @Override
    public void onPause() {
        HLog.d("onPause");
        super.onPause();
        pauseWebview();
    }
    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        HLog.d("### onDestroy");
        // The bridge is unregistered before the view it wraps is destroyed; clearing webView then
        // makes later load, resume and pause calls skip it.
        if(hybrid!=null) {
            hybrid.unRegister();
        }
        if(webView!=null) {
            webView.destroy();
            webView=null;
        }
    }

    @Override
    public void onDetach() {
        HLog.d("onDetach");
        super.onDetach();
        try {
            // After detaching, sets the support Fragment's private mChildFragmentManager field to
            // null by reflection; if the field is missing or inaccessible, detach fails with
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HLog.d("setUserVisibleHint:"+isVisibleToUser);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        HLog.d("onCreateView","url"+getUrl());
        View rootview=inflater.inflate(R.layout.fragment_web, container, false);
        FrameLayout mFrameLayout=(FrameLayout) rootview.findViewById(R.id.layout_webView);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView= new HWebView(getContext());
        // Fully transparent background, so the layout behind the web view shows through.
        webView.setBackgroundColor(Color.parseColor("#00000000"));
        webView.setLayoutParams(layoutParams);
        mFrameLayout.addView(webView);
        // Must follow the web view's creation, because every event and handler is built around
        // webView.
        initWebView();
        return rootview;
    }

    
    /**
     * Each handler gets the same activity, web view and offline base address as its event, and
     * receives that event through setEvent. Both are registered on the builder, along with the
     * page load watcher and the offline URL-intercepting client. hybrid.register runs last and
     * receives the fully configured builder.
     */
    protected void initWebView(){
        String baseUrl= H5OfflineUtil.getBaseUrl();
        builder= new Hybrid.Builder();
        hybrid   = new Hybrid() ;
        HLog.d("Hybrid:"+","+"web:"+webView+","+"loadurl:"+getUrl());
        mainEvent = new WebMainEvent(getActivity(),webView,baseUrl);
        mainHandler = new WebMainHandler(getActivity(),webView,baseUrl);
        mainHandler.setEvent(mainEvent);

        bleLaunchEvent = new BleLaunchEvent(getActivity(),webView,baseUrl);
        bleLaunchHandler = new BleLaunchHandler(getActivity(),webView,baseUrl);
        bleLaunchHandler.setEvent(bleLaunchEvent);

        bleDataEvent = new BleDataEvent(getActivity(),webView,baseUrl);
        bleDataHandler = new BleDataHandler(getActivity(),webView,baseUrl);
        bleDataHandler.setEvent(bleDataEvent);

        toolEvent = new WebToolEvent(getActivity(),webView,baseUrl);
        toolHandler = new WebToolHandler(getActivity(),webView,baseUrl);
        toolHandler.setEvent(toolEvent);

        builder.registerCustomHandler(bleDataHandler);
        builder.registerCustomEvent(bleDataEvent);

        builder.registerCustomHandler(bleLaunchHandler);
        builder.registerCustomEvent(bleLaunchEvent);

        builder.registerCustomHandler(mainHandler);
        builder.registerCustomEvent(mainEvent);

        builder.registerCustomHandler(toolHandler);
        builder.registerCustomEvent(toolEvent);

        builder.pageLoadWatcher(new HPagerWatcher()); //register the page load watcher.
        H5OfflineUtil.setInterceptUrlClient(builder);
        hybrid.register(getActivity(),baseUrl,webView,builder);

    }
}
