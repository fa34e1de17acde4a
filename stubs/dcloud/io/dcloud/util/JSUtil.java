// Stand-in for the HTML5+ runtime (not served by any registry): turns values and callbacks into page script.
package io.dcloud.util;

import io.dcloud.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 9;

    public static String wrapJsVar(String value) {
        return wrapJsVar(value, true);
    }

    /** A string literal when isString, else the text as script. */
    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }

    public static String wrapJsVar(int value) {
        return String.valueOf(value);
    }

    public static String wrapJsVar(JSONArray value) {
        return value.toString();
    }

    public static String wrapJsVar(JSONObject value) {
        return value.toString();
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keep) {
        callback(webview, callbackId, wrapJsVar(message), status, keep);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keep) {
        callback(webview, callbackId, wrapJsVar(message), status, keep);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keep) {
        callback(webview, callbackId, wrapJsVar(message), status, keep);
    }

    private static void callback(IWebview webview, String callbackId, String message, int status, boolean keep) {
        webview.obtainWebview().evaluateJavascript("bridge.callback(" + wrapJsVar(callbackId) + ", {\"status\":"
                + status + ",\"message\":" + message + ",\"keepCallback\":" + keep + "})", null);
    }
}
