/*
 * Attaches band support to a hybrid page: builds a BandDataHandler and a BandDataEvent for the
 * page's activity, web view and offline base URL, links the event to the handler, then registers
 * both in the page's pool under their own keys.
 */
package com.meizu.health.app.mband;

import com.meizu.health.jsbridge.IHybridExtra;
import com.meizu.health.offline.H5OfflineUtil;
import com.meizu.hybrid.controller.Hybrid;

/**
 * hybrid扩展类
 */
public class HybridExtra implements IHybridExtra {
    Hybrid hybrid;
    public HybridExtra(Hybrid hybrid) {
        this.hybrid = hybrid;
    }
    @Override
    public void add() {
        String baseUrl = H5OfflineUtil.getBaseUrl();
        BandDataHandler handler = new BandDataHandler(hybrid.getActivity(),hybrid.getWebView(),baseUrl);
        BandDataEvent event = new BandDataEvent(hybrid.getActivity(),hybrid.getWebView(),baseUrl);
        handler.setEvent(event);
        hybrid.getHandlerAndEventPool().put(handler.getHandlerKey(), handler);
        hybrid.getHandlerAndEventPool().put(event.getHandlerKey(), event);
    }
}
