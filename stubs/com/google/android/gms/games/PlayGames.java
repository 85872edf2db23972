// Stand-in for Play Games sign-in (a sign-in service, not rebuilt; no registry serves it).
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }
}
