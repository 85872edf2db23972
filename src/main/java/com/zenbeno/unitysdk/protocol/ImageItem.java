package com.zenbeno.unitysdk.protocol;

import android.net.Uri;

import com.zenbeno.unitysdk.SDKProxyHelper;

import org.json.JSONObject;

//定義從遠端載入圖片的 Item
public class ImageItem {

    private long imageId;
    private String imageUrl;
    private Uri localFilePath;

    /**
     * Missing keys fall back to org.json defaults: imageId becomes 0 and imagePath an empty
     * string. The domain rewrite runs only when SDK_USE_GAME_DOMAIN_NAME is set and the URL holds
     * the shared resource host but not the alpha host.
     */
    public ImageItem(JSONObject obj) {
        imageId = obj.optLong("imageId");
        imageUrl = obj.optString("imagePath");
        //當 URL 裡有遊戲資源 domain 時，將 URL 裡的遊戲資源 domain 換成當前遊戲的 domain
        if (!imageUrl.contains("resource-alpha.sdkhost.example") && imageUrl.contains("resource.sdkhost.example") && SDKProxyHelper.SDK_USE_GAME_DOMAIN_NAME) {
            imageUrl = imageUrl.replace("resource.sdkhost.example", "resource-" + SDKProxyHelper.SDK_GAME_CODE + ".sdkhost.example");
        }
    }

    /**
     * 取得圖片ID
     * @return long 圖片ID
     */
    public long getImageId() {
        return imageId;
    }

    /**
     * 設定圖片ID
     * @param imageId 圖片ID
     */
    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    /**
     * 取得圖片URL
     * @return String 要取得的圖片URL
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * 設定下載路徑
     * @param imageUrl 要設定的下載路徑
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * 取得緩存圖片絕對路徑
     * @return String 緩存圖片的絕對路徑
     */
    public String getLocalFilePath() {
        // Returns null until setLocalFilePath is given a Uri. Only the path part of that Uri is
        // returned.
        if(this.localFilePath != null)
          return this.localFilePath.getPath();
        else
          return null;
    }

    /**
     * 設定圖片的緩存絕對路徑
     * @param filePath  要設定的緩存路徑
     */
    public void setLocalFilePath(Uri filePath) {
        this.localFilePath = filePath;
    }
}
