package com.ixvora.ixvora;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.ixvora.ixvora.IRInterfaces.IRTrackingCallback;
import com.ixvora.ixvora.IRInterfaces.IxvoRaSharingInterface;
import com.ixvora.ixvora.internal.CampaignShareManager;
import com.ixvora.ixvora.internal.EventTracker;
import com.ixvora.ixvora.internal.IREventData;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.util.Objects;

import org.json.JSONObject;

import app.installreferrer.InstallReferrerHelper;
import app.invite.CampaignLoader;
import app.invite.CampaignSettingsTask;
import app.invite.InviteTracker;
import app.invite.LeadCaptureSender;
import callbacks.ActionListener;
import logging.Logger;
import referral.ui.SdkUtils;
import referrals.ReferralsApiImpl;

/**
 * What a host app calls. start() takes the business credentials from the app manifest's meta-data
 * (ixvora_bid, ixvora_bid_e, and ixvora_custom_locale for the screens' language), counts the
 * launch, then fetches the campaign settings and reads the Play install referrer.
 */
public class IxvoRaApi {
    private static final String TAG = "IR-API";
    private static IxvoRaApi instance;
    private final Context context;
    private final JSONObject user = new JSONObject();

    private IxvoRaApi(Context context) {
        this.context = context;
        setUserDetails("", "", "");
    }

    public static synchronized IxvoRaApi getInstance(Context context) {
        ReferralsApiImpl.getInstance(context);
        if (instance == null || instance.context != ReferralsApiImpl.getAppContext()) {
            instance = new IxvoRaApi(ReferralsApiImpl.getAppContext());
        }
        return instance;
    }

    public void start() {
        PreferenceStore prefs = new PreferenceStore(context);
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.containsKey("ixvora_bid")) {
                prefs.putInt("bid", Integer.parseInt(String.valueOf(meta.get("ixvora_bid"))));
                prefs.putString("bid_e", meta.getString("ixvora_bid_e"));
            }
            if (meta != null && meta.containsKey("ixvora_custom_locale")) {
                prefs.putString("ir_custom_locale", meta.getString("ixvora_custom_locale"));
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        prefs.putString("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        prefs.putInt("app_launches", prefs.getPrefs().getInt("app_launches", 0) + 1);
        // The first launch keeps the installed version; a later version code reads as an update.
        int versionCode = new SdkUtils(context).getVersionCode();
        if (!prefs.getPrefs().contains("VER_CODE")) prefs.putInt("VER_CODE", versionCode);
        prefs.putBoolean("IsUpdated", versionCode > prefs.getPrefs().getInt("VER_CODE", versionCode));
        new CampaignSettingsTask(context).start();
        InstallReferrerHelper.withContext(context).connect();
    }

    /** The app's user, sent with registrations, share-data requests and conversions. */
    public void setUserDetails(String fname, String email, String mobile) {
        try {
            user.put("fname", Objects.toString(fname, "")).put("email", Objects.toString(email, ""))
                    .put("mobile", Objects.toString(mobile, ""));
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    public void setSharingCallback(IxvoRaSharingInterface callback) {
        ReferralsApiImpl.sharingCallback = callback;
    }

    public void setActionListener(ActionListener listener) {
        ReferralsApiImpl.campaignCallback = listener;
    }

    /** Registers the user in the campaign (0: the default one), then opens its screen in the template. */
    public void openCampaign(int campaignId, int templateId) {
        ReferralsApiImpl.campaignId = campaignId;
        Bundle args = new Bundle();
        args.putInt("campaignID", campaignId);
        args.putInt("templateID", templateId);
        args.putInt("sourceType", 3);
        args.putString("fname", user.optString("fname"));
        args.putString("email", user.optString("email"));
        args.putString("mobile", user.optString("mobile"));
        new CampaignLoader(context, args, "1").startLoading();
    }

    /** Hands the user's share texts, link and stats for the campaign to the sharing callback. */
    public void getShareData(int campaignId) {
        try {
            new CampaignShareManager(context, user, new JSONObject().put("campaignID", campaignId)).loadCampaign();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }

    /** Sends a friend's contact as a lead of the registered user; the outcome goes to onStatus. */
    public void captureLead(String name, String email, String mobile, int campaignId) {
        new LeadCaptureSender(email, name, campaignId, mobile, ReferralsApiImpl.userId).start();
    }

    public void trackInvite(String source, int campaignId) {
        Bundle args = new Bundle();
        args.putString("source", source);
        args.putInt("userID", ReferralsApiImpl.userId);
        args.putInt("campaignID", campaignId);
        new InviteTracker(context, args).trackInviteInBackground();
    }

    /** Tracks a conversion event; a null callback keeps the one given before. */
    public void tracking(IREventData.Builder builder, IRTrackingCallback callback) {
        if (callback != null) ReferralsApiImpl.trackingCallback = callback;
        IREventData event = builder.build();
        try {
            JSONObject data = new JSONObject().put("event", Objects.toString(event.eventName, ""))
                    .put("orderID", Objects.toString(event.orderID, "")).put("purchaseValue", event.purchaseValue)
                    .put("referCode", Objects.toString(event.referCode, ""))
                    .put("unique_code", Objects.toString(event.uniqueCode, "")).put("order_custom_val", "");
            new EventTracker(context, data, user).startTracking();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
    }
}
