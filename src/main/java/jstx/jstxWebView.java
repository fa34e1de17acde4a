/*
 * Broadcasts page-level notices to each registered WebView by running jstx_unreq functions in
 * every page that is still alive. Pages are added through addWebView and held only through weak
 * references. addWebView and notifyClose prune cleared references, while the two status notifiers
 * just skip them. One shared instance holds the list.
 */
package jstx;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivazo.tt.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps every registered WebView, weakly, so network and connection changes can be broadcast to all
 * open pages while closed pages are let go.
 */
public class jstxWebView {

    private static jstxWebView inst = new jstxWebView();
    private Logger logger = Logger.getLogger(jstxWebView.class);

    /**
     * Weak references let a closed page be garbage collected while it is still listed; a cleared
     * entry returns null from get().
     */
    private List<WeakReference<WebView>> webViewList = new ArrayList<WeakReference<WebView>>();

    public static jstxWebView instance() {
        return inst;
    }

    /**
     * A null argument is accepted, but the sweep right after drops all null entries, including
     * that one and the pages already let go.
     */
    public void addWebView(WebView webView) {
        webViewList.add(new WeakReference<WebView>(webView));
        Iterator<WeakReference<WebView>> iterator = webViewList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Asks each live page to close the item with this id by calling jstx_unreq.NeedClose("id").
     * Cleared entries are removed through the iterator in the same pass, so removal does not
     * disturb the loop.
     */
    public void notifyClose(final String id) {
        Iterator<WeakReference<WebView>> iterator = webViewList.iterator();
        while (iterator.hasNext()) {
            WebView webView = iterator.next().get();
            if (webView != null) {
                webView.evaluateJavascript("jstx_unreq.NeedClose(\"" + id + "\")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        logger.d("notifyClose id:" + id);
                    }
                });
            } else {
                iterator.remove();
            }
        }
    }

    public void netwrokStatusChangeNotify(String status) {
        // Index loop without removal: cleared entries stay in the list until the next addWebView
        // or notifyClose.
        for (int i = 0; i < webViewList.size(); i++) {
            WebView webView = webViewList.get(i).get();
            if (webView != null) {
                logger.e("NetWorkStateChange:" + status);
                webView.evaluateJavascript("jstx_unreq.NetWorkStateChange(\"" + status + "\")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        logger.d("NetWorkStateChange",s);
                    }
                });
            }
        }
    }

    public void connectStateChangeNotify(String status) {
        for (int i = 0; i < webViewList.size(); i++) {
            WebView webView = webViewList.get(i).get();
            if (webView != null) {
                logger.e("connectStateChangeNotify:" + status);
                webView.evaluateJavascript("jstx_unreq.ConnectStateChange(\"" + status + "\")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        logger.d("ConnectStateChange",s);
                    }
                });
                // For example, status "1" makes each page receive ConnectStateChange("1") followed
                // by NetWorkStateChange("1"); any other status sends only the first call.
                if ("1".equals(status)) {//当连接正常的时候，网络状态也正常
                    webView.evaluateJavascript("jstx_unreq.NetWorkStateChange(\"" + status + "\")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            logger.d("NetWorkStateChange",s);
                        }
                    });
                }
            }
        }
    }
}
