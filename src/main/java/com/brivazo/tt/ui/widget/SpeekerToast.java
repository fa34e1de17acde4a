/*
 * Shows a toast with the given text and duration, creating the Toast from the caller's application
 * context.
 */
package com.brivazo.tt.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Toast;

public class SpeekerToast {
    public static void show(Context context, CharSequence text, int duration){
       // The cast requires context to be an Activity; any other Context throws ClassCastException
       // here.
       LayoutInflater inflater = ((Activity)context).getLayoutInflater();
       Toast toast = new Toast(context.getApplicationContext());
       toast.setText(text);
       toast.setDuration(duration);
       toast.show();
    }
}
