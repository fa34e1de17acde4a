// Stand-in for the HTML5+ runtime (not served by any registry): a native feature that page script calls.
package io.dcloud.DHInterface;

public interface IFeature {
    void init(AbsMgr absMgr, String name);

    String execute(IWebview webview, String action, String[] args);

    void dispose(String name);
}
