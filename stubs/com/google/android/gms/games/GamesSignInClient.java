// Stand-in for Play Games sign-in (a sign-in service, not rebuilt; no registry serves it). No
// account is signed in on this machine: isAuthenticated() gives not authenticated and signIn()
// fails, until a test's own call signs an account in.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    private static String account;

    /** A test's own call: signs the account in, or out with null. */
    public static void signInAccount(String name) {
        account = name;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(account != null));
    }

    public Task<AuthenticationResult> signIn() {
        if (account == null) {
            return Tasks.forException(new IllegalStateException("No account is signed in"));
        }
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (account == null) {
            return Tasks.forException(new IllegalStateException("No account is signed in"));
        }
        return Tasks.forResult(serverClientId + "/" + account + "/" + UUID.randomUUID());
    }
}
