/*
 * Gets a Play Games server auth code for a given OAuth client id and passes it to a Unity object
 * through UnitySendMessage. signIn initializes the Play Games SDK on first use, then checks
 * whether the player is already authenticated. If so, it goes straight to requestServerSideAccess;
 * otherwise startSignIn opens the interactive sign-in and continues there on success. Every path
 * ends in exactly one complete call: the auth code on success, an empty string on any failure.
 */
package com.zenbeno.unitysdk.utils;

import android.util.Log;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.unity3d.player.UnityPlayer;

public class GooglePlayGamesSignIn {

    /**
     * Receives the final result once for each signIn call.
     */
    private interface signInResult {
        void complete(String value);
    }

    private static boolean isInit = false;

    public static void signInSilently(String client_id, final String objectName, final String methodName) {
        signIn(client_id, result -> {
            UnityPlayer.UnitySendMessage(objectName, methodName, result);
        });
    }

    private static void signIn(final String client_id, signInResult runnable) {
        // isInit is set after the first call, so PlayGamesSdk.initialize runs only once per
        // process.
        if (!isInit) {
            PlayGamesSdk.initialize(SDKProxyHelper.getActivity());
        }
        isInit = true;
        PlayGames.getGamesSignInClient(SDKProxyHelper.getActivity()).isAuthenticated().addOnCompleteListener(task -> {
            // A failed check counts as not authenticated and leads to the interactive sign-in
            // rather than to an error.
            boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
            if (isAuthenticated) {
                Log.d("TaiyouSDK", "GooglePlayGames Auto SignIn Success");
                requestServerSideAccess(client_id, runnable);
            } else {
                startSignIn(client_id, runnable);
            }
        });
    }

    private static void startSignIn(final String client_id, signInResult runnable) {
        PlayGames.getGamesSignInClient(SDKProxyHelper.getActivity()).signIn().addOnCompleteListener(task -> {
            boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
            if (isAuthenticated) {
                Log.d("TaiyouSDK", "GooglePlayGames SignIn Success");
                requestServerSideAccess(client_id, runnable);
            } else {
                Log.d("TaiyouSDK", "GooglePlayGames SignIn Failed: " + ((task.getException() != null && task.getException().getMessage() != null) ? task.getException().getMessage() : ""));
                runnable.complete("");
            }
        });
    }

    private static void requestServerSideAccess(final String client_id, signInResult runnable) {
        // false asks for no forced refresh token; the task result is the server auth code string
        // passed on to Unity.
        PlayGames.getGamesSignInClient(SDKProxyHelper.getActivity()).requestServerSideAccess(client_id, false).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d("TaiyouSDK", "GooglePlayGames RequestServerSideAccess Success");
                runnable.complete(task.getResult());
            } else {
                Log.d("TaiyouSDK", "GooglePlayGames RequestServerSideAccess Failed: " + ((task.getException() != null && task.getException().getMessage() != null) ? task.getException().getMessage() : ""));
                runnable.complete("");
            }
        });
    }
}
