/*
 * Serves calls from a DCloud web page as a native feature. The action "add" opens
 * VideoPlayActivity to play the media URL passed as the first parameter and returns that URL to
 * the page, wrapped by JSUtil.wrapJsVar. Any other action returns null, and init and dispose do
 * nothing.
 */
package zalbefen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.util.Log;

import com.fenvotro.VideoPlayActivity;

import io.dcloud.DHInterface.AbsMgr;
import io.dcloud.DHInterface.IFeature;
import io.dcloud.DHInterface.IWebview;
import io.dcloud.util.JSUtil;

public class math implements IFeature {

    @Override
    public void init(AbsMgr arg0, String arg1) {
    }

    @SuppressLint("NewApi")
    @TargetApi(3)
    @Override
    public String execute(IWebview pWebview, String action, String[] param) {
        String result = null;
        if ("add".equals(action)) {
            Log.e("zalbefen", "enter func add");
            try {
                // 将所有的参数值解析，得到MeidaUrl
                String url = param[0];
                Log.d("fenvotro", "media url:" + url);

                Intent intent = new Intent();
                // 启动媒体播放activity
                intent.setClass(pWebview.getActivity(), VideoPlayActivity.class);
                // The URL travels to the player in the intent extra keyed "url".
                intent.putExtra("url", url);
                // 启动activity
                pWebview.getActivity().startActivity(intent);

                // On success the page receives the same URL it sent.
                result = JSUtil.wrapJsVar(url, true);
            } catch (Exception e) {
                Log.e(" catch exception:", e.toString());
                result = JSUtil.wrapJsVar("error", true);
            }

        }

        return result;
    }

    @Override
    public void dispose(String arg0) {

    }


}
