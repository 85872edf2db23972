package com.zenbeno.unitysdk.share;

public class ShareDefine {
    /**
     * Set by SocialWorker.Init; the Unity object that receives every share result.
     */
    public static String UNITY_SEND_GAMEOBJECT = "";
}
