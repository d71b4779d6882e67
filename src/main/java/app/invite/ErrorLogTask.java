/*
 * Sends a JSON error report to the server as one GET query parameter, on a background thread. It
 * first adds the app's version code and a fixed SDK version to the report. It then reads the whole
 * response body, parses it as JSON, and logs when its response field is "success". Each step has
 * its own catch, so a failure only logs and the later steps still run.
 */
package app.invite;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import com.ixvora.ixvora.internal.HttpPoster;

import logging.Logger;

import referral.ui.SdkUtils;

/**
 * Sends an error log report to the server.
 */
public class ErrorLogTask {

    private final String tag = "IR-SLTS";
    Context context;
    JSONObject errorLog;

    public ErrorLogTask(Context context, JSONObject data) {
        this.context = context;
        this.errorLog = data;
    }

    private void sendErrorLog() {
        String inputLine;
        int appVersion = 0;

        // A failed lookup leaves appVersion at 0, and then the app_version key is not added.
        try {
            SdkUtils sdkUtils = new SdkUtils(context);
            appVersion = sdkUtils.getVersionCode();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, tag, "Error4 = " + e, 0);
        }

        try {
            // A null or empty report is sent without the version keys.
            if (errorLog != null && errorLog.length() > 0) {
                if (appVersion > 0) {
                    errorLog.put("app_version", appVersion);
                }

                errorLog.put("sdk_version", "1.2.7");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, tag, "Error3 = " + e, 0);
        }

        JSONObject finalResult = null;

        try {

            // The serialized report is encoded into the error query parameter; a null errorLog
            // throws here and is logged as Error2.
            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .authority("www.ref-r.com")
                    .path("campaign/device_logs/show_log")
                    .appendQueryParameter("error", errorLog.toString());

            URL url = new URL(HttpPoster.onThisMachine(builder.build().toString()));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Read timeout 10 s, connect timeout 15 s.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");

            urlConnection.setDoInput(true);
            urlConnection.connect();

            InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
            BufferedReader in = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so a multi-line body is joined into one line before
            // parsing.
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }

            in.close();
            isr.close();

            String finalJSON = sb.toString();
            finalResult = new JSONObject(finalJSON);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, tag, "Error2 = " + e, 0);
        }

        try {
            // finalResult stays null after any request or parse failure, which skips this check
            // without a log.
            if (finalResult != null) {
                if (finalResult.has("response")) {
                    String jsonResult = finalResult.getString("response");
                    if (jsonResult.equals("success")) {
                        Logger.log(Logger.LogLevel.INFO, tag, "Error successfully logged to server.", 2);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, tag, "Error1 = " + e, 0);
        }
    }

    public void start() {
        new Thread(this::sendErrorLog).start();
    }
}
