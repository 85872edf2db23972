/*
 * Reads one menu entry from JSON on top of ImageItem's fields: "op" becomes the option, along with
 * opParam and displayName, and any absent key gives 0 or an empty string.
 */
package com.zenbeno.unitysdk.protocol;

import org.json.JSONObject;

// 選單項目: "op" 為動作, "opParam" 為其參數
public class MenuItem extends ImageItem {

    private int option;
    private String opParam;
    private String displayName;

    public MenuItem(JSONObject obj) {
        super(obj);
        option = obj.optInt("op");
        opParam = obj.optString("opParam");
        displayName = obj.optString("displayName");
    }

    public int getOption() {
        return option;
    }

    public String getOpParam() {
        return opParam;
    }

    public String getDisplayName() {
        return displayName;
    }
}
