/*
 * Shows the given MediaController whenever the view it is attached to is touched.
 */
package zalbefen;

import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

public class MyTouchListenr implements View.OnTouchListener {
    public  MediaController _ctrl;

    public MyTouchListenr (MediaController ctrl)
    {
        _ctrl = ctrl;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //如果单击了屏幕，则总控制器就显示出来
        _ctrl.show();
        // Returning true consumes every touch event.
        return true;
    }
}
