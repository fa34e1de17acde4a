// Stand-in for the HTML5+ runtime (not served by any registry): a feature whose public methods are its actions.
package io.dcloud.DHInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;

public class StandardFeature implements IFeature {

    @Override
    public void init(AbsMgr absMgr, String name) {
    }

    @Override
    public void dispose(String name) {
    }

    @Override
    public String execute(IWebview webview, String action, String[] args) {
        return execute(webview, action, new JSONArray(Arrays.asList(args)));
    }

    /** Calls the public method named by the action with (webview, args); null for a void method. */
    public String execute(IWebview webview, String action, JSONArray args) {
        try {
            Method method = getClass().getMethod(action, IWebview.class, JSONArray.class);
            Object result = method.invoke(this, webview, args);
            return result == null ? null : result.toString();
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalArgumentException("no action " + action, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }
}
