/*
 * Resolves a TextId to its string resource through the given context.
 */
package com.zenbeno.unitysdk.common;

import android.content.Context;

public class i18n {
    public static String get(Context context, TextId id) {
        return context.getString(id.resId);
    }
}
