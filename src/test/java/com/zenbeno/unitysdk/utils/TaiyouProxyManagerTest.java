/*
 * Checks that TaiyouProxyManager.setProxy sends HTTP requests through an authenticating proxy
 * while handing other schemes to the ProxySelector already in place. It also checks that
 * clearProxy restores that selector and removes the http.proxyHost property. A local HttpServer
 * plays the proxy and answers each request itself. The JVM's default selector is global, so it is
 * saved first and restored in finally.
 */
package com.zenbeno.unitysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaiyouProxyManagerTest {
    @Test
    public void trafficGoesThroughTheProxyUntilCleared() throws Exception {
        // A proxy on this machine that answers every request itself.
        List<String> requests = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // It serves only requests that carry the credentials given to setProxy.
            String credentials = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes());
            // Without the matching Proxy-Authorization header, the server answers 407 with a Basic
            // challenge. The body below is reached only when the client sends user and pass.
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
                exchange.close();
                return;
            }
            // A request sent through a proxy carries the absolute URL, so the full target address
            // is recorded.
            requests.add(exchange.getRequestURI().toString());
            byte[] body = "via proxy".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        ProxySelector original = ProxySelector.getDefault();
        List<Proxy> previousChoice = Collections.singletonList(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("previous", 1080)));
        // A marker selector is installed before setProxy; its fixed answer shows when setProxy
        // delegates to it.
        ProxySelector previous = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return previousChoice;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException failure) {
            }
        };
        ProxySelector.setDefault(previous);
        try {
            assertTrue(TaiyouProxyManager.setProxy("127.0.0.1", proxy.getAddress().getPort(), "user", "pass", RuntimeEnvironment.getApplication()));
            // The host never has to resolve, because the connection goes to the local proxy.
            try (InputStream in = new URL("http://game.zenbeno.example/ping").openStream()) {
                assertEquals("via proxy", new String(in.readAllBytes()));
            }
            assertEquals(Collections.singletonList("http://game.zenbeno.example/ping"), requests);
            // A non-HTTP scheme falls through to the previous selector.
            assertEquals(previousChoice, ProxySelector.getDefault().select(URI.create("ftp://game.zenbeno.example/")));

            TaiyouProxyManager.clearProxy();
            assertEquals(previous, ProxySelector.getDefault());
            assertNull(System.getProperty("http.proxyHost"));
        } finally {
            // Runs even when an assertion fails, so neither the global selector nor the server
            // outlives the test.
            ProxySelector.setDefault(original);
            proxy.stop(0);
        }
    }
}
