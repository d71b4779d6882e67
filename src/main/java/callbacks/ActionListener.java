package callbacks;

import org.json.JSONObject;

/**
 * The host's listener for the campaign screens: onAction when the screen's close button is tapped,
 * onStatus with {status, message[, code]} for screen and lead-capture outcomes, onSource with
 * {source} for the share target the user picked.
 */
public interface ActionListener {
    void onAction();

    void onStatus(JSONObject status);

    void onSource(JSONObject source);
}
