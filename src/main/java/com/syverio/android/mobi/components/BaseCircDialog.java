/*
 * A title-less dialog on the Theme_Panel style that dims the content behind it to 0.7.
 */
package com.syverio.android.mobi.components;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class BaseCircDialog extends Dialog {

    public BaseCircDialog(Context context, int theme) {
        super(context, android.R.style.Theme_Panel);
        // A window feature has to be requested before any content is set, which is why this call
        // sits in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window w = getWindow();
        if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.7f);
        }
    }

}
