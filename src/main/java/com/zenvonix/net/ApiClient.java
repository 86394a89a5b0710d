package com.zenvonix.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls to the content server. Callers run them off the main thread (AsyncTask);
 * every method returns null when the request or the parse fails.
 */
public class ApiClient {

    private static final int TIMEOUT = 10000;

    /** GET; the reply body as text. */
    public static String getString(String url) {
        return send(url, null);
    }

    /** GET; the reply body as a JSON object. */
    public static JsonObject getJson(String url) {
        String body = getString(url);
        if (body == null) {
            return null;
        }
        try {
            JsonElement element = new JsonParser().parse(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The "content" array of a reply; null where no reply came or it has none (an error reply). */
    public static JsonArray content(JsonObject reply) {
        JsonElement content = reply == null ? null : reply.get("content");
        return content != null && content.isJsonArray() ? content.getAsJsonArray() : null;
    }

    /** POST; the query of url is sent as a form body to the url's path. The reply body as text. */
    public static String post(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        return q < 0 ? send(url, "") : send(url.substring(0, q), url.substring(q + 1));
    }

    private static String send(String url, String form) {
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
