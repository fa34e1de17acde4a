/*
 * On creation the service hands itself to IMLoginManager.onStartIMManager and registers for
 * connectivity broadcasts. Each broadcast asks NetworkUtil whether the active network is connected
 * and passes the answer to IMReconnectManager.onNetworkChange. That method posts DISABLE when the
 * network is down, or logs in again when a login is being kept but is not live. Binding returns
 * IMServiceBinder, whose getService gives callers this instance.
 */
package com.brivazo.tt.imservice.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMReconnectManager;
import com.brivazo.tt.utils.NetworkUtil;

/**
 * The IM client's bound service: it hands the managers the app's context and tells the reconnect
 * manager when the network goes or comes back.
 */
public class IMService extends Service {

    public class IMServiceBinder extends Binder {
        public IMService getService() {
            return IMService.this;
        }
    }

    private final IMServiceBinder binder = new IMServiceBinder();

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeated "connected" broadcasts do nothing while logged in, because onNetworkChange
            // only logs in again when active and not logged in.
            IMReconnectManager.instance().onNetworkChange(NetworkUtil.isNetWorkAvalible(context));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IMLoginManager.instance().onStartIMManager(this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate, so no broadcast reaches the managers once
        // the service is gone.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public IMLoginManager getLoginManager() {
        return IMLoginManager.instance();
    }
}
