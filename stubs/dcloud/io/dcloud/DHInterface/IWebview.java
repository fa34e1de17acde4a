// Stand-in for the HTML5+ runtime (not served by any registry): the page that called a feature.
package io.dcloud.DHInterface;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public interface IWebview {
    WebView obtainWebview();

    Context getContext();

    Activity getActivity();
}
