package com.zenbeno.unitysdk.floatmenu;

import android.graphics.Bitmap;

/**
 * One item of the floating menu's bar.
 */
public class FloatItem {
    private final String displayName;
    private final int option;
    private final Bitmap icon;
    private final String opParam;

    public FloatItem(String displayName, int option, Bitmap icon, String opParam) {
        this.displayName = displayName;
        this.option = option;
        this.icon = icon;
        this.opParam = opParam;
    }

    public int getOption() {
        return option;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /**
     * The item's opParam; options 3 and 4 open it as a URL.
     */
    public String getWebURL() {
        return opParam;
    }
}
