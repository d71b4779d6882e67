/*
 * Sends a request body to a URL and parses the reply as one JSON object. The URL first passes
 * through onThisMachine, so a system property can redirect the two referral hosts.
 */
package com.ixvora.ixvora.internal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import logging.Logger;

public class HttpPoster {
    String url, body;

    public HttpPoster(String url, String body) {
        this.url = url;
        this.body = body;
    }

    /**
     * Blocks until the whole response has been read, so it must run off the main thread. Reply
     * lines are joined with newlines before parsing. An empty reply, a non-JSON reply or any I/O
     * error returns null instead of throwing.
     */
    public JSONObject post() {
        JSONObject jsonData = null;
        try {
            URL url1 = new URL(onThisMachine(url));
            URLConnection urlConnection = url1.openConnection();
            urlConnection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(body);
            wr.flush();
            // Response
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = br.readLine()) != null) {
                sb.append(s).append("\n");
            }
            if (sb.length() > 0) {
                jsonData = new JSONObject(sb.toString());
            }
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, "IR-HC", "Error1 = " + error, 0);
        }
        return jsonData;
    }

    /**
     * The setting ixvora.server (a system property such as http://127.0.0.1:8080) points the two
     * referral hosts at a server on this machine; without it the URL stands.
     */
    public static String onThisMachine(String url) {
        String server = System.getProperty("ixvora.server");
        // The pattern is anchored at the start and replaces only the scheme and host, so the path
        // after the host is kept. URLs that do not start with one of the two https hosts pass
        // through unchanged.
        return server == null ? url : url.replaceFirst("^https://(www\\.ref-r\\.com|www\\.campaign-host\\.example)", server);
    }
}
