/*
 * Holds the display settings of one referral campaign page; parse fills them from a server JSON
 * object and plain getters read them. parse copies each known key only when it is present, so an
 * absent key keeps its default or the value from an earlier parse on the same instance. The home
 * and login form types decide whether each description is read as plain text or as an object with
 * head, description and banner parts. That is why the form types are parsed before the
 * descriptions.
 */
package com.ixvora.ixvora.internal;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

public class PageConfig {

    private String campaignId, twitterShareText, whatsappShareText;
    private String termsAndConditions, howItWorks, inviteMail, inviteMailSubject;
    private JSONArray shareButtons;

    /**
     * With the default 0, parse reads the matching description key as a plain string; any other
     * value makes it read the key as an object.
     */
    private int homeFormType, loginFormType;
    private String sharingDescription, homeHeadText, homeDescText, homeSimpleBanner;
    /**
     * shareCustom holds the parsed share_custom object, but only its referralStatistics value is
     * exposed.
     */
    private JSONObject sharingDescriptionObject, loginDescriptionObject, shareCustom;
    private String loginDescription, loginHeadText, loginDescText, loginSimpleBanner;
    /**
     * Defaults used when the JSON omits the keys: referralStatistics stays "1" unless share_custom
     * supplies a value, and loginType stays 1 unless login_type is present.
     */
    private String referralStatistics = "1";
    private int loginType = 1;

    private String fbShareImage;

    public final String logTag = "IR-PCD";

    public static PageConfig create() {
        return new PageConfig();
    }

    public String getCampaignId() {
        return this.campaignId;
    }

    public String getSharingDescription() {
        return this.sharingDescription;
    }

    public JSONObject getSharingDescriptionObject() {
        return this.sharingDescriptionObject;
    }

    public String getFbShareImage() {
        return this.fbShareImage;
    }

    public String getHowItWorks() {
        return this.howItWorks;
    }

    public String getHomeDescText() {
        return this.homeDescText;
    }

    public int getHomeFormType() {
        return this.homeFormType;
    }

    public String getHomeHeadText() {
        return this.homeHeadText;
    }

    public String getHomeSimpleBanner() {
        return this.homeSimpleBanner;
    }

    public String getInviteMail() {
        return this.inviteMail;
    }

    public String getInviteMailSubject() {
        return this.inviteMailSubject;
    }

    public String getLoginDescText() {
        return this.loginDescText;
    }

    public String getLoginDescription() {
        return this.loginDescription;
    }

    public JSONObject getLoginDescriptionObject() {
        return this.loginDescriptionObject;
    }

    public int getLoginFormType() {
        return this.loginFormType;
    }

    public String getLoginHeadText() {
        return this.loginHeadText;
    }

    public String getLoginSimpleBanner() {
        return this.loginSimpleBanner;
    }

    public int getLoginType() {
        return this.loginType;
    }

    public String getTwitterShareText() {
        return this.twitterShareText;
    }

    public JSONArray getShareButtons() {
        return this.shareButtons;
    }

    public String getReferralStatistics() {
        return this.referralStatistics;
    }

    public String getTermsAndConditions() {
        return this.termsAndConditions;
    }

    public String getWhatsappShareText() {
        return this.whatsappShareText;
    }

    /**
     * Returns false for an empty object and for null input, since the length call throws and is
     * caught. It also returns false when a top-level value cannot be converted, such as a
     * non-numeric home_form_type; fields set before that failure stay set. Optional sections have
     * their own try blocks, so a malformed share_custom or description is logged while the rest is
     * still parsed and true is returned.
     */
    public boolean parse(JSONObject jsonData) {
        try {
            if (jsonData.length() <= 0) return false;
            if (jsonData.has("campaignID")) this.campaignId = jsonData.getString("campaignID");
            if (jsonData.has("twitter_share_text"))
                this.twitterShareText = jsonData.getString("twitter_share_text");
            if (jsonData.has("whatsapp_share_text"))
                this.whatsappShareText = jsonData.getString("whatsapp_share_text");
            if (jsonData.has("tnc")) this.termsAndConditions = jsonData.getString("tnc");
            if (jsonData.has("howItWorks")) this.howItWorks = jsonData.getString("howItWorks");
            // Html.fromHtml turns the HTML into styled text and String.valueOf keeps only its
            // characters, so the tags are dropped. An empty inviteMail leaves the field unchanged.
            try {
                if (jsonData.has("inviteMail")) {
                    String mailText = jsonData.getString("inviteMail");
                    if (!mailText.isEmpty()) {
                        this.inviteMail = String.valueOf(Html.fromHtml(mailText));
                    }
                }
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + error, 0);
            }
            if (jsonData.has("inviteMailSubj"))
                this.inviteMailSubject = jsonData.getString("inviteMailSubj");
            if (jsonData.has("shareBtns")) this.shareButtons = jsonData.getJSONArray("shareBtns");
            if (jsonData.has("home_form_type")) this.homeFormType = jsonData.getInt("home_form_type");
            if (jsonData.has("login_form_type")) this.loginFormType = jsonData.getInt("login_form_type");
            if (jsonData.has("fb_share_image"))
                this.fbShareImage = jsonData.getString("fb_share_image");

            try {
                if (jsonData.has("share_custom")) {
                    // share_custom is read as a string holding JSON and then parsed. Text that is
                    // not a JSON object throws, is logged as Error2, and parse continues.
                    String shareCustomJson = jsonData.getString("share_custom");
                    if (!shareCustomJson.isEmpty()) {
                        shareCustom = new JSONObject(shareCustomJson);
                        if (shareCustom.length() > 0) {
                            if (shareCustom.has("referralStatistics")) {
                                this.referralStatistics = shareCustom.getString("referralStatistics");
                            }
                        }
                    }
                }
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + error, 0);
            }

            // Must come after the home_form_type read above. With type 0, sharing_description is
            // taken as text; with any other type it is taken as an object whose home_head_text,
            // home_desc_text and home_simple_banner fill the home fields. A type of 2 with a plain
            // string value makes getJSONObject throw, which is logged and leaves those fields
            // unchanged.
            try {
                if (homeFormType == 0) {
                    if (jsonData.has("sharing_description"))
                        this.sharingDescription = jsonData.getString("sharing_description");
                } else {
                    if (jsonData.has("sharing_description")) {
                        this.sharingDescriptionObject = jsonData.getJSONObject("sharing_description");
                        if (sharingDescriptionObject.length() > 0) {
                            if (sharingDescriptionObject.has("home_head_text"))
                                this.homeHeadText = sharingDescriptionObject.getString("home_head_text");
                            if (sharingDescriptionObject.has("home_desc_text"))
                                this.homeDescText = sharingDescriptionObject.getString("home_desc_text");
                            if (sharingDescriptionObject.has("home_simple_banner"))
                                this.homeSimpleBanner = sharingDescriptionObject.getString("home_simple_banner");
                        }
                    }
                }
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + error, 0);
            }

            // Follows the same scheme for the login page, keyed on login_form_type and using
            // head_text, desc_text and simple_banner.
            try {
                if (loginFormType == 0) {
                    if (jsonData.has("login_description"))
                        this.loginDescription = jsonData.getString("login_description");
                } else {
                    if (jsonData.has("login_description")) {
                        this.loginDescriptionObject = jsonData.getJSONObject("login_description");
                        if (loginDescriptionObject.length() > 0) {
                            if (loginDescriptionObject.has("head_text"))
                                this.loginHeadText = loginDescriptionObject.getString("head_text");
                            if (loginDescriptionObject.has("desc_text"))
                                this.loginDescText = loginDescriptionObject.getString("desc_text");
                            if (loginDescriptionObject.has("simple_banner"))
                                this.loginSimpleBanner = loginDescriptionObject.getString("simple_banner");
                        }
                    }
                }
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error5 = " + error, 0);
            }
            // Read last and outside the inner try blocks, so a non-numeric login_type makes parse
            // return false even though every other field is already filled.
            if (jsonData.has("login_type"))
                this.loginType = jsonData.getInt("login_type");
            return true;
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error4 = " + error, 0);
            return false;
        }
    }
}
