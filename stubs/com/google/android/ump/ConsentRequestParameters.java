// Stand-in for the consent request parameters of Google's User Messaging Platform, which no
// registry serves.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
