/*
 * Reports local network availability and the IM reconnect status to the page as the integers 1 or
 * 0 rather than booleans.
 */
package jstx;

import android.content.Context;

import com.brivazo.tt.imservice.manager.IMReconnectManager;
import com.brivazo.tt.utils.Logger;
import com.brivazo.tt.utils.NetworkUtil;

public class jstxNetwork {

    private static jstxNetwork inst = new jstxNetwork();
    private Logger logger = Logger.getLogger(jstxNetwork.class);

    public static jstxNetwork instance(){
        return inst;
    }

    //检测本地网络
    public int getNetworkConnnet(Context context){
        int netState = 0;
        if(NetworkUtil.isNetWorkAvalible(context)){
            netState = 1;
        }
        return netState;
    }

    //检测连接
    public int getServiceConnnet(){
        // Gives 1 when IMReconnectManager reports its reconnect status as true, otherwise 0.
        int sState = 0;
        if(IMReconnectManager.instance().getReconnectStatus()){
            sState = 1;
        }
        return sState;
    }
}
