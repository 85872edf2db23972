/*
 * Builds a list of ImageItem subclasses from a JSON array by calling each class's JSONObject
 * constructor through reflection, then offers the items as a map from image id to URL.
 */
package com.zenbeno.unitysdk.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageItemList<T extends ImageItem> extends ArrayList<T> {
    public ImageItemList(JSONArray json, Class<T> cls) {
        try{
            for (int index = 0; index < json.length(); index++)
            {
                // optJSONObject gives null for an entry that is not an object, so the constructor
                // then receives null.
                JSONObject obj = json.optJSONObject(index);
                // T must declare a constructor taking a JSONObject. Any exception ends the whole
                // loop, so the list keeps only the items added before the failing one.
                T info = cls.getDeclaredConstructor(JSONObject.class).newInstance(obj);
                this.add(info);
            }
        }
        catch (Exception e)
        {
            Log.i("TaiyouSDK", "ImageItemList: constructor error" + e.getMessage());
        }

    }

    /**
     * 取得 ImageItem 的 HashMap
     * @return HashMap<Long, String> 可得到 ImageItem 中 ImageID 及對應的 ImageUrl 資訊
     */
    public HashMap<Long,String> getImageSource(){
        HashMap<Long,String> result = new HashMap<>();
        for (ImageItem item : this) {
            // Duplicate ids keep the URL of the later item, because put overwrites the earlier
            // value.
            result.put(item.getImageId(),item.getImageUrl());
        }

        return result;
    }
}
