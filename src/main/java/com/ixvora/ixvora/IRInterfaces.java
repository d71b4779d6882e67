package com.ixvora.ixvora;

import org.json.JSONObject;

/** The callbacks a host app hands to IxvoRaApi. */
public final class IRInterfaces {

    /** Receives each tracked event's result: {eventName?, Authentication, conversion_details or response}. */
    public interface IRTrackingCallback {
        void onEventHit(JSONObject result);
    }

    /** Receives the share data for a campaign, or {Authentication: fail, Error, ErrorType}. */
    public interface IxvoRaSharingInterface {
        void getShareData(JSONObject shareData);
    }
}
