/*
 * Points the app's HTTP traffic at one HTTP proxy and takes it away again. setProxy installs a
 * process-wide ProxySelector that sends http, https and socket URIs to the given host and port and
 * hands other schemes to the previous selector. It also sets the standard proxy system properties
 * for several protocols. When a user name is given, it stores credentials and installs a default
 * Authenticator. clearProxy restores the selector saved by the first setProxy and removes the
 * host, port and credential properties. All of this is JVM-global state, so it affects every
 * connection in the process.
 */
package com.zenbeno.unitysdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class TaiyouProxyManager {
    private static final String TAG = "TaiyouProxyManager";

    private static final String PROXY_CHANGE_ACTION = "android.intent.action.PROXY_CHANGE";
    private static final String APPLICATION_NAME = "android.app.Application";
    static final int PROXY_CHANGED = 193;
    // The default selector from before the first setProxy, put back by clearProxy.
    private static ProxySelector originalSelector;

    public static boolean setProxy(final String host, final int port, final String uName, final String uPass, Context context) {
        try {
            Log.d("TaiyouSDK", "Set Proxy: " + host);
            // Only the first call saves the default, so after several setProxy calls clearProxy
            // still returns to the selector from before any of them.
            if (originalSelector == null) {
                originalSelector = ProxySelector.getDefault();
            }
            ProxySelector.setDefault(new ProxySelector() {
                // This runs while the object is built, before setDefault, so def is the previous
                // default. On a second setProxy that is the earlier proxy selector, and unmatched
                // schemes fall through the chain.
                private final ProxySelector def = ProxySelector.getDefault();

                @Override
                public List<Proxy> select(URI uri) {
                    Log.d("TaiyouSDK", "Proxy happen: " + uri.getScheme() + "://" + uri.getHost());
                    // The scheme match ignores case; a URI without a scheme compares false and is
                    // delegated.
                    if ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()) || "socket".equalsIgnoreCase(uri.getScheme())) {
                        Log.d("TaiyouSDK", "Proxy hit: " + uri.getHost() + " via " + host);
                        // The address is built on each select call, so a port out of range, such
                        // as 70000, throws IllegalArgumentException here rather than making
                        // setProxy return false.
                        return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
                    } else {
                        return def.select(uri);
                    }
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                    Log.d("TaiyouSDK", "Proxy connectFailed: " + uri.getScheme() + "://" + uri.getHost());
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });

            // The properties serve code that reads the standard proxy keys instead of the
            // selector; the port is stored as text, so 8080 becomes "8080".
            System.setProperty("proxySet", "true");
            // A null host makes setProperty throw NullPointerException, which is caught below so
            // setProxy returns false, though the new selector is already installed by then.
            System.setProperty("proxyHost", host);
            System.setProperty("proxyPort", "" + port);

            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", "" + port);

            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", "" + port);

            System.setProperty("ftp.proxyHost", host);
            System.setProperty("ftp.proxyPort", "" + port);

            System.setProperty("socksProxyHost", host);
            System.setProperty("socksProxyPort", "" + port);

            System.setProperty("socks.proxyHost", host);
            System.setProperty("socks.proxyPort", "" + port);

            // Credentials, when given, go into the keys clearProxy removes, and to the default
            // Authenticator, which HttpURLConnection asks when the proxy answers 407.
            if (!TextUtils.isEmpty(uName)) {
                System.setProperty("http.proxyUser", uName);
                System.setProperty("http.proxyPassword", uPass);
                System.setProperty("https.proxyUser", uName);
                System.setProperty("https.proxyPassword", uPass);
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Any requestor other than the proxy gets null, so a server's own
                        // authentication challenge receives no credentials from here.
                        return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(uName, uPass.toCharArray()) : null;
                    }
                });
            }

            return true;
        } catch (Exception e) {
            Log.d("TaiyouSDK", "set Proxy fail ", e);
            e.printStackTrace();
            // false only means an exception occurred; the steps before it have already taken
            // effect.
            return false;
        }
    }

    /**
     * Removes the system properties and puts back the ProxySelector that was the default before
     * the first setProxy.
     */
    public static void clearProxy() {
        try {
            Log.d("TaiyouSDK", "remove Proxy");
            // originalSelector is null when setProxy never ran or clearProxy already ran, and then
            // the selector is left as it is. Resetting it to null lets the next setProxy save the
            // current default anew.
            if (originalSelector != null) {
                ProxySelector.setDefault(originalSelector);
                originalSelector = null;
            }
            Properties mySystemProperties = System.getProperties();
            mySystemProperties.remove("proxyHost");
            mySystemProperties.remove("proxyPort");

            mySystemProperties.remove("http.proxyHost");
            mySystemProperties.remove("http.proxyPort");
            mySystemProperties.remove("http.proxyUser");
            mySystemProperties.remove("http.proxyPassword");

            mySystemProperties.remove("https.proxyHost");
            mySystemProperties.remove("https.proxyPort");
            mySystemProperties.remove("https.proxyUser");
            mySystemProperties.remove("https.proxyPassword");

            mySystemProperties.remove("ftp.proxyHost");
            mySystemProperties.remove("ftp.proxyPort");

            mySystemProperties.remove("socksProxyHost");
            mySystemProperties.remove("socksProxyPort");
            
            mySystemProperties.remove("socks.proxyHost");
            mySystemProperties.remove("socks.proxyPort");

        } catch (Exception e) {
            Log.d("TaiyouSDK", "clear Proxy fail ", e);
            e.printStackTrace();
        }

    }
}
