package app.invite.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixvora.ixvora.ui.IRCampaignScreen;

import org.json.JSONObject;

import callbacks.ActionListener;
import logging.Logger;
import referrals.ReferralsApiImpl;
import status.ResultCode;

/** Reports the campaign flow's outcomes to the host and opens the campaign screen. */
public class EventReporter {
    private final Context context;

    public EventReporter(Context context) {
        this.context = context;
    }

    /** Hands {status, message, code} to the host's ActionListener.onStatus on the main thread. */
    public void sendStatus(String status, String message, ResultCode resultCode) {
        ActionListener listener = ReferralsApiImpl.campaignCallback;
        if (listener == null) return;
        try {
            JSONObject json = new JSONObject().put("status", status).put("message", message)
                    .put("code", resultCode.name().substring(1).replace('_', '.'));
            new Handler(Looper.getMainLooper()).post(() -> listener.onStatus(json));
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "IR-ER", "Error1 = " + e, 0);
        }
    }

    /** Opens IRCampaignScreen for the campaign the host opened last, in the given template. */
    public void openTemplate(int templateId) {
        Bundle params = new Bundle();
        params.putInt("campaignID", ReferralsApiImpl.campaignId);
        params.putInt("template", templateId);
        context.startActivity(new Intent(context, IRCampaignScreen.class)
                .putExtra("ir_campaign_screen_params", params).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
