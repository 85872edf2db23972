/*
 * Checks that signInSilently sends the game a server auth code when an account is signed in and an
 * empty message when none is. GamesSignInClient keeps the account in a static field and builds the
 * code as "client id/account/random id", so the code can only be matched by its prefix.
 */
package com.zenbeno.unitysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.GamesSignInClient;
import com.zenbeno.unitysdk.SDKProxyActivity;
import com.zenbeno.unitysdk.UnityMessages;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesSignInTest {
    @Rule
    public UnityMessages unity = new UnityMessages();

    @After
    public void signOut() {
        // The account is static; signing out keeps it from leaking into later tests.
        GamesSignInClient.signInAccount(null);
    }

    @Test
    public void signInSendsTheServerAuthCodeOrEmpty() {
        Robolectric.setupActivity(SDKProxyActivity.class);
        GooglePlayGamesSignIn.signInSilently("client-7", "Games", "OnAuthCode");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Games OnAuthCode ", unity.last());

        GamesSignInClient.signInAccount("player@example.com");
        GooglePlayGamesSignIn.signInSilently("client-7", "Games", "OnAuthCode");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.last().startsWith("Games OnAuthCode client-7/player@example.com/"));
        // Each call sends exactly one message, and nothing else is sent.
        assertEquals(2, unity.all().size());
    }
}
