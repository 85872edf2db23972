/*
 * Fixed table of the share targets the picker accepts. Each entry pairs a numeric value with an
 * Android package name. It offers a lookup by package name and two lazily built lists: every
 * package name, and the activity class names to hide.
 */
package com.zenbeno.unitysdk.share;

import java.util.ArrayList;
import java.util.List;

public enum ShareApp
{
    FaceBooK(0, "com.facebook.katana"),
    Twitter(1, "com.twitter.android"),
    LINE(2, "jp.naver.line.android"),
    WeiBo(3, "com.sina.weibo"),
    SnapChat(4, "com.snapchat.android"),
    WeChat(5, "com.tencent.mm"),
    BeeTalk(6, "com.beetalk"),
    WhatsApp(7, "com.whatsapp"),
    Hangouts(8, "com.google.android.talk"),
    KakaoTalk(9, "com.kakao.talk");

    /**
     * Values follow declaration order, from 0 for the first entry to 9 for the last.
     */
    private final int value;
    private final String packageName;
    private static List<String> allPackageNames = null;
    private static List<String> allExcludeNames = null;

    private ShareApp(int value, String packageName) {
        this.value = value;
        this.packageName = packageName;
    }

    public int getValue() {
        return this.value;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public static ShareApp findApp(String pkgName)
    {
        for (ShareApp value : values()) {
            // The match is exact but ignores case. With no match the method returns null, which
            // callers must check.
            if (value.packageName.equalsIgnoreCase(pkgName)) {
                return value;
            }
        }
        return null;
    }

    public static List<String> getAllPackageNames()
    {
        // The list is built on the first call, in values() order, and the same list object is
        // returned afterward.
        if (allPackageNames == null) {
            allPackageNames = new ArrayList<String>();
            for (ShareApp value : values()) {
                allPackageNames.add(value.packageName);
            }
        }
        return allPackageNames;
    }

    public static List<String> getExcludeNames() {
        if (allExcludeNames == null) {
            allExcludeNames = new ArrayList<String>();

            // These are activity class names, not packages. They hide particular share targets
            // inside listed apps, while the other activities of those apps stay visible.
            allExcludeNames.add("com.beetalk.ui.view.chat.selection.BTChatSelectionActivity");
            allExcludeNames.add("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
            allExcludeNames.add("com.kakao.talk.activity.MemoChatConnectActivity");
            allExcludeNames.add("com.linecorp.linekeep.ui.KeepSaveActivity");
            allExcludeNames.add("com.twitter.app.dm.DMActivity");
            allExcludeNames.add("com.tencent.mm.ui.tools.AddFavoriteUI");
        }
        return allExcludeNames;
    }
}
