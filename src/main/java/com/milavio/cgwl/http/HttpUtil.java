package com.milavio.cgwl.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.utils.ReadProperties;

import org.apache.http.client.CookieStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's calls to its server. One shared client, so the session cookie set at login goes with
 * every later call.
 */
public class HttpUtil {

    private static AsyncHttpClient client = new AsyncHttpClient();

    /** Where the client keeps its cookies; the application hands it one that outlives a restart. */
    public static void setCookieStore(CookieStore store) {
        client.setCookieStore(store);
    }

    /**
     * Posts to the server.url setting followed by the path, e.g. "/sys/login".
     */
    public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(ReadProperties.getPropertyByStr("server.url") + path, params, handler);
    }

    /**
     * A blocking GET of a whole URL. Returns the body, or null when the request fails.
     */
    public static String get(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
