/*
 * Hosts the health web page and wires a Bluetooth band into its hybrid bridge. initMband asks the
 * host activity's ProxyService for the device by a fixed key and initialises it. It registers a
 * handler and an event object, both built on the web view and the offline base URL, in the hybrid
 * pool. It then tries to add an extra class by reflection. loadWeb waits until initMband has run,
 * and setUserVisibleHint attaches the device callback only while the fragment is visible.
 */
package com.meizu.health.main.ui.main;

import com.meizu.health.device.IBleDevice;
import com.meizu.health.jsbridge.BleDeviceEvent;
import com.meizu.health.jsbridge.BleDeviceHandler;
import com.meizu.health.jsbridge.IHybridExtra;
import com.meizu.health.log.HLog;
import com.meizu.health.offline.H5OfflineUtil;
import com.meizu.health.service.ProxyService;
import com.meizu.hybrid.controller.Hybrid;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class HealthFragment extends MainFragment {
	private static final String TAG = HealthFragment.class.getSimpleName();
    /**
     * Gates loadWeb until initMband has finished.
     */
    private boolean isInitMBand = false;

    /**
     * 手环相关对象
     */
    BleDeviceHandler bleDeviceHandler;
    BleDeviceEvent bleDeviceEvent;
    IBleDevice bleDevice;

    public void initMband() {
        // Assumes the host activity is MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        ProxyService proxyService = mainActivity.getProxyService();
        if (proxyService != null) {
            bleDevice = proxyService.getBleDevice("com.meizu.health.app.mband");
            if (bleDevice != null) {
                bleDevice.init(false);
                //获取本地的URL地址
                String baseUrl = H5OfflineUtil.getBaseUrl();
                bleDeviceHandler = new BleDeviceHandler(getActivity(), webView, baseUrl);
                bleDeviceEvent = new BleDeviceEvent(getActivity(), webView, baseUrl);
                // The handler gets the device and the device reports to the event object, so calls
                // and callbacks share the same device instance.
                bleDeviceHandler.setBleDevice(bleDevice);
                bleDevice.setCallback(bleDeviceEvent);
                // Each object goes into the hybrid pool under its own key.
                hybrid.getHandlerAndEventPool().put(bleDeviceHandler.getHandlerKey(), bleDeviceHandler);
                hybrid.getHandlerAndEventPool().put(bleDeviceEvent.getHandlerKey(), bleDeviceEvent);
            }
        }
        // The extra class is looked up by name and built through its constructor taking Hybrid.
        // Each listed failure is only printed, so the page still works without it.
        try {
            Class<?> clazz = Class.forName("com.meizu.health.app.mband.HybridExtra");
            Class[] paramTypes = {Hybrid.class};
            Object[] params = {hybrid};
            Constructor<?> con;
            con = clazz.getConstructor(paramTypes);
            IHybridExtra hybridExtra = (IHybridExtra) con.newInstance(params);
            if (hybridExtra != null) {
                hybridExtra.add();
            }
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassCastException e){
            e.printStackTrace();
        }
        // Set even when no service or device was found or reflection failed, so the page can still
        // load.
        isInitMBand = true;
    }

    @Override
    public String getUrl() {
        return "http://h5.example/iot/health";
    }

    @Override
    public void loadWeb() {
        // Loads at most once, and only after initMband and once the web view exists.
        if (isInitMBand && webView != null && !urlLoaded) {
            webView.loadUrl(getUrl());
            urlLoaded = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HLog.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        HLog.d(TAG, "onPause");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        HLog.d(TAG, "setUserVisibleHint:"+isVisibleToUser);
        // 仅在可见时接收手环回调
        if(isVisibleToUser) {
            if(bleDevice != null) {
                bleDevice.setCallback(bleDeviceEvent);
            }
        }else {
            if(bleDevice != null) {
                bleDevice.setCallback(null);
            }
        }
    }
}
