package com.zenbeno.unitysdk.common;

import com.zenbeno.unitysdk.R;

/**
 * Texts the SDK shows, each backed by a string resource so that a game can localise it.
 */
public enum TextId {
    close_menu_title(R.string.close_menu_title),
    close_menu_notify(R.string.close_menu_notify),
    ok(R.string.ok),
    cancel(R.string.cancel);

    final int resId;

    TextId(int resId) {
        this.resId = resId;
    }
}
