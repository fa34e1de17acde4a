// Stand-in for the HTML5+ runtime's web-app activity (not served by any registry): it hosts one WebView,
// wraps it as the IWebview, registers the features that assets/data/dcloud_properties.xml names and gives
// page script one bridge call, exec(feature, action, argsJson). Every script evaluated in the page is kept.
package io.dcloud;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Xml;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import io.dcloud.DHInterface.AbsMgr;
import io.dcloud.DHInterface.IFeature;
import io.dcloud.DHInterface.IWebview;
import io.dcloud.DHInterface.StandardFeature;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class PandoraEntryActivity extends Activity implements IWebview {
    private PageWebView webView;
    private final Map<String, String> featureClasses = new HashMap<String, String>();
    private final Map<String, IFeature> features = new HashMap<String, IFeature>();
    private final AbsMgr featureManager = new AbsMgr();

    /** The page's WebView: keeps every script evaluated in it, in order. */
    public static class PageWebView extends WebView {
        public final List<String> scripts = new ArrayList<String>();

        public PageWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
            super.evaluateJavascript(script, resultCallback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getAssets().open("data/dcloud_properties.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    featureClasses.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the feature registrations", e);
        }
        webView = new PageWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "bridge");
        setContentView(webView);
    }

    /** The bridge call of page script: creates the feature once and runs the action with the page's arguments. */
    @JavascriptInterface
    public String exec(String feature, String action, String argsJson) throws JSONException {
        IFeature target = features.get(feature);
        if (target == null) {
            String className = featureClasses.get(feature);
            if (className == null) {
                throw new IllegalArgumentException("no feature " + feature);
            }
            try {
                target = (IFeature) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create feature " + feature, e);
            }
            target.init(featureManager, feature);
            features.put(feature, target);
        }
        JSONArray args = new JSONArray(argsJson);
        if (target instanceof StandardFeature) {
            return ((StandardFeature) target).execute(this, action, args);
        }
        String[] strings = new String[args.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = args.optString(i);
        }
        return target.execute(this, action, strings);
    }

    @Override
    public PageWebView obtainWebview() {
        return webView;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        for (Map.Entry<String, IFeature> entry : features.entrySet()) {
            entry.getValue().dispose(entry.getKey());
        }
        super.onDestroy();
    }
}
