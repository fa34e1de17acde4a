/*
 * connect binds IMService through the application context with BIND_AUTO_CREATE, and only while
 * not already bound. The ServiceConnection takes the service instance from the binder and calls
 * onIMServiceConnected. On a lost binding it clears both fields and calls onServiceDisconnected,
 * so the next connect binds again.
 */
package com.brivazo.tt.imservice.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brivazo.tt.imservice.service.IMService;

/**
 * Binds IMService once and tells the subclass when it is bound and when the binding is lost.
 */
public abstract class IMServiceConnector {
    private IMService imService;
    private boolean bound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type leaves imService unchanged, but onIMServiceConnected
            // still runs, so getIMService can be null there.
            if (service instanceof IMService.IMServiceBinder) {
                imService = ((IMService.IMServiceBinder) service).getService();
            }
            onIMServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            imService = null;
            IMServiceConnector.this.onServiceDisconnected();
        }
    };

    /** Binds IMService; a connection that is bound already is kept. */
    public boolean connect(Context context) {
        if (!bound) {
            // bound holds bindService's result, so after a failed bind the next connect tries
            // again.
            bound = context.getApplicationContext().bindService(new Intent(context, IMService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        return bound;
    }

    public IMService getIMService() {
        return imService;
    }

    public abstract void onIMServiceConnected();

    public abstract void onServiceDisconnected();
}
