/*
 * Passes MenuItem.class so that ImageItemList builds MenuItem entries from the array.
 */
package com.zenbeno.unitysdk.protocol;

import org.json.JSONArray;

// 選單回應 "message" 陣列中的項目
public class MenuList extends ImageItemList<MenuItem> {
    public MenuList(JSONArray json) {
        super(json, MenuItem.class);
    }
}
