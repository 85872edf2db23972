/*
 * A Dialog created with a given theme resource that adds nothing else.
 */
package com.zenbeno.unitysdk.ui;

import android.app.Dialog;
import android.content.Context;

public class TaiyouDialog extends Dialog {
    public TaiyouDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
