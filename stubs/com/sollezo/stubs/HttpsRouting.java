// Stand-in network routing for tests: inside the current JVM, https requests to api.fda.gov and
// overpass-api.de (the public services the app calls with fixed https URLs) go to the local
// replacements (PublicApisStub), while the app's code keeps its https URLs. Every other https
// URL still uses the JDK's own https handler.
package com.sollezo.stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HttpsRouting {
    // The targets are JVM-wide system properties: each Robolectric sandbox loads its own copy of this
    // class, and the one factory that the first copy set must follow the latest install().
    private static final String FDA = "stubs.https.fda", OVERPASS = "stubs.https.overpass";
    private static URL jdkHttps;
    private HttpsRouting() {}

    /**
     * Routes https://api.fda.gov/... to fdaBaseUrl and https://overpass-api.de/... to
     * overpassBaseUrl (same path and query; e.g. "http://127.0.0.1:1234"). A null base leaves that
     * host on the real network. May be called again to change the targets: the JVM-wide
     * URLStreamHandlerFactory is set only on the first call (or was set by this class in another
     * class loader).
     */
    public static synchronized void install(String fdaBaseUrl, String overpassBaseUrl) {
        if (jdkHttps == null) {
            try {
                // Made before the factory exists, so it holds the JDK's https handler (or, when
                // another class loader's copy set the factory, that copy's handler, which hands
                // other hosts on to the JDK's). new URL(jdkHttps, spec) reuses that handler.
                URL defaultHttps = new URL("https://localhost/");
                try { URL.setURLStreamHandlerFactory(protocol -> "https".equalsIgnoreCase(protocol) ? new Handler() : null); } catch (Error alreadySet) { }
                jdkHttps = defaultHttps;
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        set(FDA, fdaBaseUrl);
        set(OVERPASS, overpassBaseUrl);
    }

    private static void set(String key, String base) { if (base == null) System.clearProperty(key); else System.setProperty(key, trim(base)); }

    private static String trim(String base) { return base == null ? null : base.replaceAll("/+$", ""); }

    /** The local URL for a routed https URL, or null to use the real network. */
    static URL target(URL u) throws MalformedURLException {
        String host = u.getHost().toLowerCase(), base = host.equals("api.fda.gov") ? System.getProperty(FDA) : host.equals("overpass-api.de") ? System.getProperty(OVERPASS) : null;
        boolean defaultPort = u.getPort() == -1 || u.getPort() == 443;
        return base != null && defaultPort ? new URL(base + u.getFile()) : null;
    }

    private static final class Handler extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL u) throws IOException { return openConnection(u, null); }

        @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            URL local = target(u);
            // The local URL is http, so this is a java.net.HttpURLConnection as the app expects.
            URL url = local != null ? local : new URL(jdkHttps, u.toExternalForm());
            return proxy == null ? url.openConnection() : url.openConnection(proxy);
        }

        @Override protected int getDefaultPort() { return 443; }
    }
}
