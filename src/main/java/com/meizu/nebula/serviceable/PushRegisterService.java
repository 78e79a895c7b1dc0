package com.meizu.nebula.serviceable;

import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Listener;
import com.meizu.platform.event.Serviceable;
import com.meizu.platform.util.Logger;

/**
 * Keeps the device's registration with the push server going: a refused auth asks the Redirector for fresh
 * server settings, so the next auth uses a new rule or server.
 */
public class PushRegisterService extends Serviceable implements Listener {
    private static PushRegisterService sInstance;

    private PushRegisterService(EventCore eventCore) {
        super("PushRegisterService", eventCore);
    }

    public static synchronized PushRegisterService getInstance(EventCore eventCore) {
        if (sInstance == null) {
            sInstance = new PushRegisterService(eventCore);
        }
        return sInstance;
    }

    @Override
    public void onStart() {
        mEventCore.registerListener(AuthService.AuthEvent.ID, this);
    }

    @Override
    public void onStop() {
        mEventCore.unregisterListener(AuthService.AuthEvent.ID, this);
    }

    @Override
    public void onEvent(Event<?> event) {
        if (event.getId() == AuthService.AuthEvent.ID && Boolean.FALSE.equals(event.getData())) {
            Logger.w(mTag, "auth refused, asking for new server settings");
            mEventCore.post(new RequestRedirectEvent());
        }
    }
}
