/*
 * Abstract callback base that carries an IWebview and a JSONArray of arguments next to success,
 * failure and timeout hooks. Subclasses implement the three hooks, and request code stores
 * instances in EventListenerQueue so event handlers can later call the hook that matches the
 * outcome.
 */
package jstx;

import io.dcloud.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 事件监听器
 */
public abstract class EventListener {
    private IWebview webview;
    private JSONArray array;
    public EventListener(IWebview webview, JSONArray array) {
        this.webview = webview;
        this.array = array;
    }

    public IWebview getWebview() {
        return webview;
    }

    public void setWebview(IWebview webview) {
        this.webview = webview;
    }

    public JSONArray getArray() {
        return array;
    }

    public void setArray(JSONArray array) {
        this.array = array;
    }

    public abstract void onFaild(Object obj);//事件失败回调
    /**
     * Only this hook declares JSONException, so an implementation may build JSON results inside
     * it.
     */
    public abstract void onSuccess(Object obj) throws JSONException;   //事件成功回调
    public abstract void onTimeout();  //事件超时回调
}
