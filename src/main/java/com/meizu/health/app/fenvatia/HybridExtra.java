package com.meizu.health.app.fenvatia;

import com.meizu.health.jsbridge.IHybridExtra;
import com.meizu.health.log.HLog;
import com.meizu.hybrid.controller.Hybrid;

/**
 * Keeps the Hybrid passed in at construction; add only writes a debug log and does not use it.
 */
public class HybridExtra implements IHybridExtra {

    Hybrid hybrid;

    public HybridExtra(Hybrid hybrid) {
        this.hybrid = hybrid;
    }    

    @Override
    public void add() {
        HLog.d(this.getClass().getSimpleName() + " add");        
    }
}
