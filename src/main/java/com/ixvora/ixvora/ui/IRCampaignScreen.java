/*
 * Runs a referral campaign screen. It loads campaign data, then shows either a registration form
 * or the sharing view, and reports one outcome through EventReporter. onCreate shows a loading
 * dialog that cannot be cancelled and calls fetchCampaign. handleCampaignData passes a non-empty
 * success payload to parseUserData on a worker thread, which copies PageConfig values into fields
 * and calls fetchUserData; that result is posted to the main thread, where renderScreen shows the
 * share screen on a "success" status and the login form otherwise. Submitting the form starts a
 * loader, and 3500 ms later fetchCampaignData fetches user data again and, on success, swaps the
 * form for the share view. The fields are state shared between these steps, and the reportResult
 * and sharingUiBuilt guards let each outcome and the share view happen only once.
 */
package com.ixvora.ixvora.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvora.ixvora.internal.CampaignLoader;
import com.ixvora.ixvora.internal.PageConfig;

import java.util.ArrayList;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

import status.ResultCode;

import app.invite.ui.EventReporter;

import dialog.InviteDialog;
import tc.ShareViewV1;
import tc.ShareViewV2;

import referral.ui.ReferralViewHelper;

/**
 * Holds the campaign state in package-private fields. applyPageConfig, the form listeners and
 * buildShareScreen write them, and the build methods read them.
 */
public class IRCampaignScreen extends Activity {

    /**
     * Starts at 0 and is then set from the intent bundle. applyPageConfig replaces it when the
     * page config carries a parsable id, and parseUserData reads it from the payload when the
     * campaign is inactive.
     */
    protected int campaignId = 0;
    Typeface typeface;
    AlertDialog loadingDialog;
    LinearLayout rootLayout;
    JSONArray shareBtnArray;
    CampaignLoader campaignService;
    /**
     * Page texts filled by applyPageConfig. They stay null until a config is applied, and the
     * footer's TextUtils.isEmpty checks treat null as empty.
     */
    String inviteMailSubject, twitterShareText, whatsappShareText, termsAndConditions, howItWorks, inviteMail, popupDesc, homeDescText, showStatsView;
    /**
     * onCreate sets the margins: smallMargin is 8 dp in pixels and largeMargin is twice that.
     * formType 2 selects the mobile form, and any other value uses email validation.
     * showMobileField and showEmailField use 1 to add the optional field.
     */
    int showMobileField, showEmailField, smallMargin = 0, largeMargin = 0, template, formType,homeFormType, loginFormType;
    JSONObject sharingDescriptionJson;
    /**
     * User details, either entered in the form or returned by the user fetch. submitUserDetails
     * turns null or the text "null" into an empty string before sending them.
     */
    String fname, email, mobile,homeHeadText,homeSimpleBanner,loginHeadText,loginDescText,loginSimpleBanner;
    private final String logTag = "IR-CS";
    /**
     * Raw list of share button ids copied from shareBtnArray. It is filled only on the first
     * buildShareScreen call and passed on in its toString form.
     */
    ArrayList shareBtnList = new ArrayList();
    ScrollView scrollView;
    ProgressBar progressBar;
    EventReporter eventReporter;
    private ReferralViewHelper referralHelper;
    /**
     * Set on the first buildShareScreen call, so any later call from renderScreen or from the
     * delayed fetch builds nothing.
     */
    boolean sharingUiBuilt = false;
    /**
     * Lets reportResult fire only once per activity. A later outcome is dropped; for example, a
     * share success after the login screen has already reported _1_0 is never sent.
     */
    boolean resultReported = false;

    /**
     * Second step of the refresh that follows registration. It calls fetchCampaign with the
     * entered email and mobile, and in the callback decides only from the earlier fetchUserData
     * arguments. With status "success" and a non-empty user payload, it removes the login scroll
     * view (any action bar stays in rootLayout) and builds the share screen from that payload plus
     * the newly fetched campaign json. Otherwise it dismisses the dialog and shows the helper's
     * error. The status and message of this second call are not read.
     */
    private void requestUserDetails(CampaignLoader campaignService, JSONObject json, String campaignStatus, String msg) {
        campaignService.fetchCampaign(campaignId, (userJson, userStatus, userMsg) -> {
            boolean validPayload = campaignStatus.equals("success") && json != null && json.length() > 0;
            if (validPayload) {
                rootLayout.removeView(scrollView);
                buildShareScreen(json, userJson);
            } else {
                loadingDialog.dismiss();
                referralHelper.showError(false);
            }
        }, email, mobile);
    }

    /**
     * Picks the message by formType: 2 gives the mobile text and any other value gives the email
     * text. String resources override the English defaults.
     */
    private void showInvalidInputToast() {
        String message = (formType == 2)
                ? referralHelper.getStringResourceOrDefault("ir_Invalid_mobie", "Enter Mobile Number")
                : referralHelper.getStringResourceOrDefault("ir_valid_email", "Enter Valid Email ID");
        Toast.makeText(IRCampaignScreen.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends at most one status per activity instance. The first caller wins, so a failure after a
     * success, or a success after a failure, is never reported.
     */
    private void reportResult(String campaignStatus, String message, ResultCode resultCode) {
        if (resultReported) {
            return;
        }
        resultReported = true;
        eventReporter.sendStatus(campaignStatus, message, resultCode);
    }

    /**
     * Runs after a form passes validation. It builds a prefill bundle from the entered details and
     * starts app.invite.CampaignLoader. That is a different class from the imported CampaignLoader
     * used for the field, which is why the full name is written out.
     */
    private void submitUserDetails() {
        try {
            // The text "null" is treated like a missing value, so an fname of "null" goes into the
            // bundle as "".
            if (fname == null || fname.equals("null"))
                fname = "";
            if (email == null || email.equals("null"))
                email = "";
            if (mobile == null || mobile.equals("null"))
                mobile = "";

            Bundle userPrefill = new Bundle();
            userPrefill.putString("email", email);
            userPrefill.putString("mobile", mobile);
            userPrefill.putString("fname", fname);
            userPrefill.putInt("campaignID", campaignId);
            userPrefill.putInt("sourceType", 2);
            new app.invite.CampaignLoader(this, userPrefill, "0").startLoading();
        } catch (Exception e2) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error14 = " + e2, 0);
        }
        // This is scheduled outside the try block. fetchCampaignData therefore runs on the main
        // thread 3500 ms later even when starting the loader threw.
        new Handler(Looper.getMainLooper()).postDelayed(this::fetchCampaignData, 3500);
    }

    /**
     * Builds the registration form from the campaign json. Any exception, including a missing
     * login_form_type, is logged and reported as fail with _4_6, and the activity closes.
     */
    private void buildLoginScreen(JSONObject json) {
        Logger.log(Logger.LogLevel.INFO, logTag, "Preparing login screen ui...", 0);
        try {
            JSONArray shareViewBtnArray;
            loginFormType = json.getInt("login_form_type");
            // Type 0 reads login_description as a plain string. Other types read it as an object
            // with head_text, desc_text and simple_banner, and also read loginOptions.
            if (loginFormType == 0) {
                popupDesc = json.getString("login_description");
            } else {
                if (json.has("login_description")) {
                    JSONObject descJson = json.getJSONObject("login_description");
                    // An empty description object leaves the three login texts as they were.
                    if (descJson.length() > 0) {
                        loginHeadText = descJson.getString("head_text");
                        loginDescText = descJson.getString("desc_text");
                        loginSimpleBanner = descJson.getString("simple_banner");
                    }
                }
                // If loginOptions is missing or empty, both field flags keep their earlier values,
                // which are 0 on a fresh activity.
                if (json.has("loginOptions")) {
                    shareViewBtnArray = json.getJSONArray("loginOptions");
                    if(shareViewBtnArray.length()>0) {
                        ArrayList loginOptionsList = new ArrayList();
                        for (int i = 0; i < shareViewBtnArray.length(); i++) {
                            try {
                                // Entries that cannot be read as strings are logged and skipped,
                                // so the remaining options still count.
                                loginOptionsList.add(shareViewBtnArray.getString(i));
                            } catch (JSONException e2) {
                                Logger.log(Logger.LogLevel.ERROR, logTag, "Error9 = " + e2, 0);
                            }
                        }
                        // On an email form (type 1), option "4" adds the mobile field.
                        if (formType == 1) {
                            if (loginOptionsList.contains("4")) {
                                showMobileField = 1;
                            } else {
                                showMobileField = 0;
                            }
                        } else if (formType == 2) {
                            // On a mobile form (type 2), option "6" adds the email field.
                            if (loginOptionsList.contains("6")) {
                                showEmailField = 1;
                            } else {
                                showEmailField = 0;
                            }
                        }
                    }
                }
            }
            // The form sits in a scroll view inside rootLayout. requestUserDetails later removes
            // exactly this view before the share screen is rendered.
            scrollView = new ScrollView(this);
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(scrollView);
            //--------|  Main layout |---------//
            LinearLayout ll_loginUi = new LinearLayout(this);
            ll_loginUi.setOrientation(LinearLayout.VERTICAL);
            ll_loginUi.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll_loginUi.setGravity(Gravity.CENTER_HORIZONTAL);
            scrollView.addView(ll_loginUi);
            //---login description webview---
            WebView loginWebView = new WebView(this);
            loginWebView.setBackgroundColor(Color.TRANSPARENT);
            // The helper receives loginFormType together with both the structured login parts and
            // the plain popupDesc text.
            referralHelper.loadWebContent(loginFormType,loginSimpleBanner,loginHeadText,loginDescText,loginWebView,popupDesc);
            ll_loginUi.addView(loginWebView);
            referralHelper.applyCustomLocale();

            //--------|  Login form |--------- //
            LinearLayout ll_loginForm = new LinearLayout(this);
            ll_loginForm.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams ll_loginForm_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll_loginForm_params.setMargins(largeMargin, largeMargin, largeMargin, largeMargin);
            ll_loginForm.setLayoutParams(ll_loginForm_params);
            ll_loginForm.setGravity(Gravity.CENTER_HORIZONTAL);
            ll_loginUi.addView(ll_loginForm);
            //---Username---
            final AutoCompleteTextView userName = new AutoCompleteTextView(this);
            LinearLayout.LayoutParams um_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            um_params.setMargins(0, 0, 0, smallMargin);
            userName.setLayoutParams(um_params);
            userName.setTextColor(referralHelper.getColorResource("ir_login_form_field_text_color", "#000000"));
            userName.setHintTextColor(referralHelper.getColorResource("ir_login_form_field_hint_color", "#808080"));
            userName.setHint(referralHelper.getStringResourceOrDefault("ir_login_userNameHint", "Enter Name"));
            userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            userName.setMaxLines(1);
            userName.setSingleLine(true);
            userName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            //---email---
            final AutoCompleteTextView userEmail = new AutoCompleteTextView(this);
            LinearLayout.LayoutParams em_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            em_params.setMargins(0, 0, 0, smallMargin);
            userEmail.setLayoutParams(em_params);
            userEmail.setTextColor(referralHelper.getColorResource("ir_login_form_field_text_color", "#000000"));
            userEmail.setHintTextColor(referralHelper.getColorResource("ir_login_form_field_hint_color", "#808080"));
            userEmail.setHint(referralHelper.getStringResourceOrDefault("ir_login_userEmailHint", "Enter Email Address"));
            userEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            userEmail.setMaxLines(1);
            userEmail.setSingleLine();
            //---Mobile---
            final int digitLimit = referralHelper.getPositiveIntegerResource("ir_MobieNoDigitLimit", 10);
            // The hint resource is a format string that receives digitLimit as its argument.
            String pleaseEnterMobileNoMsg = getResources().getString(referralHelper.getStringId("ir_login_userMobileHint"), digitLimit);
            LinearLayout.LayoutParams mo_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mo_params.setMargins(0, 0, 0, smallMargin);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(digitLimit);

            final AutoCompleteTextView userMobile = new AutoCompleteTextView(this);
            userMobile.setLayoutParams(mo_params);
            userMobile.setTextColor(referralHelper.getColorResource("ir_login_form_field_text_color", "#000000"));
            userMobile.setHintTextColor(referralHelper.getColorResource("ir_login_form_field_hint_color", "#808080"));
            userMobile.setHint(pleaseEnterMobileNoMsg);
            userMobile.setInputType(InputType.TYPE_CLASS_PHONE);
            userMobile.setMaxLines(1);
            userMobile.setSingleLine();
            userMobile.setFilters(FilterArray);
            // Pressing Enter or Done in the email field runs the same validation and submit steps
            // as the button. The listener returns false in every case, so it never consumes the
            // editor action.
            userEmail.setOnEditorActionListener((v, actionId, event) -> {
                if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))) {
                    fname = userName.getText().toString();
                    email = userEmail.getText().toString();
                    mobile = userMobile.getText().toString();
                    if (TextUtils.isEmpty(fname)) {
                        fname = "";
                    }
                    if (formType == 2) {
                        // Example with digitLimit 10: "98765" fails the length check and shows the
                        // toast, while a ten-digit number that matches Patterns.PHONE goes on to
                        // submit.
                        if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile).matches() || mobile.length() < digitLimit) {
                            showInvalidInputToast();
                            return false;
                        }
                    } else {
                        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            showInvalidInputToast();
                            return false;
                        }
                    }
                    try {
                        // Inside the lambda, this is the activity. The keyboard is hidden before
                        // submitting; a failure here is only logged and does not stop the submit.
                        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null && IRCampaignScreen.this.getCurrentFocus() != null) {
                            inputMethodManager.hideSoftInputFromWindow(IRCampaignScreen.this.getCurrentFocus().getWindowToken(), 0);
                        }
                    } catch (Exception e2) {
                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error10 = " + e2, 0);
                    }
                    submitUserDetails();
                }
                return false;
            });
            // Same checks and steps as the email listener, triggered by Enter or Done in the
            // mobile field; only the log text differs.
            userMobile.setOnEditorActionListener((v, actionId, event) -> {
                if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))) {
                    fname = userName.getText().toString();
                    email = userEmail.getText().toString();
                    mobile = userMobile.getText().toString();
                    if (TextUtils.isEmpty(fname)) {
                        fname = "";
                    }
                    if (formType == 2) {
                        if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile).matches() || mobile.length() < digitLimit) {
                            showInvalidInputToast();
                            return false;
                        }
                    } else {
                        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            showInvalidInputToast();
                            return false;
                        }
                    }
                    try {
                        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null && IRCampaignScreen.this.getCurrentFocus() != null) {
                            inputMethodManager.hideSoftInputFromWindow(IRCampaignScreen.this.getCurrentFocus().getWindowToken(), 0);
                        }
                    } catch (Exception e2) {
                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error11 = " + e2, 0);
                    }
                    submitUserDetails();
                }
                return false;
            });
            //---add login form views---
            ll_loginForm.addView(userName);
            if (formType == 1) {
                ll_loginForm.addView(userEmail);
                if (showMobileField == 1) {
                    ll_loginForm.addView(userMobile);
                }
            }
            if (formType == 2) {
                if (showEmailField == 1) {
                    ll_loginForm.addView(userEmail);
                }
                ll_loginForm.addView(userMobile);

            }
            //---Button---
            final Button button = new Button(this);
            LinearLayout.LayoutParams bu_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bu_params.setMargins(0, largeMargin, 0, 0);
            button.setLayoutParams(bu_params);
            button.setText(referralHelper.getStringResourceOrDefault("ir_login_buttonText", "Register"));
            button.setTypeface(typeface);
            button.setTypeface(typeface, Typeface.BOLD);
            button.setBackgroundColor(referralHelper.getColorResource("ir_login_form_register_btn_bg_color", "#4cae4c"));
            button.setTextColor(referralHelper.getColorResource("ir_login_form_register_btn_text_color", "#FFFFFF"));
            button.setImeOptions(EditorInfo.IME_ACTION_DONE);
            ll_loginForm.addView(button);

            // The click handler reads all three fields even when one is not on screen. Fields that
            // are not shown stay empty, and only the field matching formType is validated.
            button.setOnClickListener(v -> {
                fname = userName.getText().toString();
                email = userEmail.getText().toString();
                mobile = userMobile.getText().toString();
                if (TextUtils.isEmpty(fname)) {
                    fname = "";
                }
                if (formType == 2) {
                    if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile).matches() || mobile.length() < digitLimit) {
                        showInvalidInputToast();
                        return;
                    }
                } else {
                    if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        showInvalidInputToast();
                        return;
                    }
                }
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null && IRCampaignScreen.this.getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(IRCampaignScreen.this.getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e2) {
                    Logger.log(Logger.LogLevel.ERROR, logTag, "Error12 = " + e2, 0);
                }
                submitUserDetails();
            });

            //---------|  footer |---------//

            LinearLayout buttonlayout = new LinearLayout(this);
            buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // The footer uses a weight sum of 2 for its two buttons. A missing text drops its
            // button, and the divider is added only when both the terms and how-it-works texts are
            // present.
            buttonlayout.setWeightSum(2);
            ll_loginUi.addView(buttonlayout);
            InviteDialog inviteDialog = new InviteDialog(this);
            if (!TextUtils.isEmpty(termsAndConditions)) {
                buttonlayout.addView(inviteDialog.createTermsButton(termsAndConditions));
            }

            if (!TextUtils.isEmpty(termsAndConditions) && !TextUtils.isEmpty(howItWorks)) {
                buttonlayout.addView(inviteDialog.createDivider());
            }

            if (!TextUtils.isEmpty(howItWorks)) {
                buttonlayout.addView(inviteDialog.createHowItWorksButton(howItWorks));
            }

            //--------|  Setting main layout to view |---------//
            setContentView(rootLayout);
            reportResult("success", "Campaign UI <LOGIN> successfully loaded.", ResultCode._1_0);
            loadingDialog.dismiss();
        } catch (Exception e3) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error13 = " + e3, 0);
            reportResult("fail", "Something went wrong while loading UI with the following error --> " + e3, ResultCode._4_6);
            finish();
        }
    }

    /**
     * Renders the share view, once. json is the user payload (userID, email, fname, referral_link,
     * stats), and userJson is the campaign payload, which is parsed again through PageConfig.
     * renderScreen passes its own userJson first and its json second to fit this order.
     */
    private void buildShareScreen(JSONObject json, JSONObject userJson) {
        Logger.log(Logger.LogLevel.INFO, logTag, "Preparing sharing screen ui..", 0);
        if (!sharingUiBuilt) {
            sharingUiBuilt = true;
            // shareBtnList is filled from the shareBtnArray set by the previous applyPageConfig,
            // before the campaign payload is applied again below.
            for (int i = 0; i < shareBtnArray.length(); i++) {
                try {
                    shareBtnList.add(shareBtnArray.getString(i));
                } catch (JSONException e2) {
                    Logger.log(Logger.LogLevel.ERROR, logTag, "Error6 = " + e2, 0);
                }
            }
            PageConfig pageConfig = PageConfig.create();
            if (pageConfig.parse(userJson)) {
                applyPageConfig(pageConfig);
            }
            try {
                int userId = 0;
                // A missing userID becomes 0. A missing email or fname becomes an empty string,
                // replacing whatever the form had set.
                if (json.has("userID")) {
                    userId = json.getInt("userID");
                }
                String referralLink = "";
                if (json.has("email")) {
                    email = json.getString("email");
                } else {
                    email = "";
                }
                if (json.has("fname")) {
                    fname = json.getString("fname");
                } else {
                    fname = "";
                }
                JSONObject statsJsonObj = null;
                if (json.has("referral_link")) {
                    referralLink = json.getString("referral_link");
                }
                try {
                    if (json.has("stats")) {
                        statsJsonObj = json.getJSONObject("stats");
                    }
                    // Rendering needs a non-empty stats object, although its contents are not
                    // passed on. Without it, the error is shown, _7_0 is reported and the activity
                    // closes.
                    if (statsJsonObj != null && statsJsonObj.length() > 0) {
                        Bundle shareParams = new Bundle();
                        shareParams.putInt("homeFormType",homeFormType);
                        shareParams.putInt("campaignID", campaignId);
                        shareParams.putString("homeSimpleBanner",homeSimpleBanner);
                        shareParams.putString("homeHeadText",homeHeadText);
                        shareParams.putString("homeDescText",homeDescText);
                        shareParams.putString("popupDesc", popupDesc);
                        // Sent in the list's toString form, so ids "1" and "3" arrive as "[1, 3]".
                        shareParams.putString("shareBtnList", String.valueOf(shareBtnList));
                        shareParams.putString("referralLink", referralLink);
                        shareParams.putString("shareSubject", inviteMailSubject);
                        // Example: link "L" and text "T" give "L T".
                        shareParams.putString("moreShareText", referralLink + " " + twitterShareText);
                        shareParams.putString("popupShareText", twitterShareText);
                        shareParams.putString("inviteMail", inviteMail);
                        shareParams.putString("whatsappText", whatsappShareText);
                        shareParams.putInt("userID", userId);
                        shareParams.putString("showStatsView",showStatsView);
                        shareParams.putString("tncText", termsAndConditions);
                        shareParams.putString("hiwText", howItWorks);
                        // template comes from the intent. A value of 1 picks ShareViewV2; any
                        // other value, including the default 0, picks ShareViewV1.
                        if (template == 1) {
                            new ShareViewV2(this).render(shareParams, rootLayout);
                        } else {
                            new ShareViewV1(this).render(shareParams, rootLayout);
                        }
                        reportResult("success", "Campaign UI <SHARE> successfully loaded.", ResultCode._1_1);
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, logTag, "Parameter missing in response from user details.", 1);
                        referralHelper.showError(false);
                        reportResult("fail", "Parameter missing in response from user details.", ResultCode._7_0);
                        finish();
                    }
                } catch (Exception e3) {
                    // A failure while reading or using the stats object is reported as _7_1.
                    Logger.log(Logger.LogLevel.ERROR, logTag, "Parameter missing in response from user details.", 1);
                    referralHelper.showError(false);
                    reportResult("fail", "Parameter missing in response from user details.", ResultCode._7_1);
                    finish();
                }
            } catch (Exception e4) {
                // Failures while reading userID, email, fname or referral_link end up here and are
                // reported as _4_5.
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error7 = " + e4, 0);
                referralHelper.showError(false);
                reportResult("fail", "Something went wrong with the following error --> " + e4, ResultCode._4_5);
                finish();
            }
            // Reached after every branch once the guard has passed, so the dialog closes even when
            // finish has already been called.
            loadingDialog.dismiss();
        }
    }

    /**
     * Runs parseUserData on a new background thread. The catch covers only a failure to start that
     * thread, because parseUserData handles its own errors.
     */
    private void checkUserData(String msg, JSONObject json) {
        Logger.log(Logger.LogLevel.INFO, logTag, "UserData checking for Campaign Screen UI...", 1);
        try {
            new Thread(() -> {
                parseUserData(msg, json);
            }).start();
        } catch (Exception e2) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error5 = " + e2, 0);
            reportResult("fail", "Something went wrong with the following error --> " + e2, ResultCode._4_4);
            finish();
        }
    }

    /**
     * Reads campaignID and template from the "ir_campaign_screen_params" bundle, each defaulting
     * to 0 when absent. It returns false only when the bundle itself is missing, which onCreate
     * reports as _4_1.
     */
    private boolean loadIntentParams() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("ir_campaign_screen_params");
        if (bundle != null) {
            campaignId = bundle.containsKey("campaignID") ? bundle.getInt("campaignID") : 0;
            template = bundle.containsKey("template") ? bundle.getInt("template") : 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the parsed page config into the fields read by the login form, the footer and the
     * share bundle. It is called from parseUserData on the worker thread and again from
     * buildShareScreen.
     */
    private void applyPageConfig(PageConfig pageConfig) {
        twitterShareText = pageConfig.getTwitterShareText();
        whatsappShareText = pageConfig.getWhatsappShareText();
        termsAndConditions = pageConfig.getTermsAndConditions();
        howItWorks = pageConfig.getHowItWorks();
        inviteMail = pageConfig.getInviteMail();
        inviteMailSubject = pageConfig.getInviteMailSubject();
        shareBtnArray = pageConfig.getShareButtons();
        homeFormType = pageConfig.getHomeFormType();
        showStatsView = pageConfig.getReferralStatistics();
        popupDesc = pageConfig.getSharingDescription();
        sharingDescriptionJson = pageConfig.getSharingDescriptionObject();
        homeHeadText = pageConfig.getHomeHeadText();
        homeDescText = pageConfig.getHomeDescText();
        homeSimpleBanner = pageConfig.getHomeSimpleBanner();
        formType = pageConfig.getLoginType();
        try {
            String id = pageConfig.getCampaignId();
            // A null or empty id gives 0. A non-numeric id throws before the assignment, so the
            // error is logged and campaignId keeps its earlier value.
            campaignId = (id == null || id.isEmpty()) ? 0 : Integer.parseInt(id);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error15 = " + e, 0);
        }
    }

    /**
     * Reports the inactive status with the campaign id, opens IRInActiveCampaign with that id, and
     * closes this screen.
     */
    private void openInactiveCampaign() {
        reportResult("fail", "CAMPAIGNID = " + campaignId + "; Campaign is Inactive.", ResultCode._5_0);
        Intent intent = new Intent(this, IRInActiveCampaign.class);
        intent.putExtra("campaignID", campaignId);
        startActivity(intent);
        finish();
    }

    /**
     * Sets up the helpers, the margins and the root layout, shows the loading dialog, then starts
     * the first fetch. Every later screen is built into this same rootLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        referralHelper = new ReferralViewHelper(this);
        typeface = referralHelper.getCustomTypeface();
        campaignService = CampaignLoader.create(this);
        eventReporter = new EventReporter(this);
        smallMargin = referralHelper.dpToPx(8);
        largeMargin = smallMargin * 2;

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        referralHelper.setScreenBackground(rootLayout);
        referralHelper.applyCustomLocale();
        setContentView(rootLayout);
        //-------- loader ---------//
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
        progressBar.setIndeterminate(true);
        LinearLayout pbll = new LinearLayout(this);
        pbll.setOrientation(LinearLayout.HORIZONTAL);
        pbll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        pbll.setBackgroundColor(Color.WHITE);
        pbll.setGravity(Gravity.CENTER);
        pbll.setPadding(0, 30, 0, 30);
        pbll.addView(progressBar);

        TextView tvProgressbarText = new TextView(this);
        tvProgressbarText.setText(referralHelper.getStringResourceOrDefault("ir_loading_message", "Please wait. Page is loading..."));
        tvProgressbarText.setTextColor(Color.GRAY);
        tvProgressbarText.setTypeface(null, Typeface.BOLD);
        tvProgressbarText.setBackgroundColor(Color.WHITE);
        tvProgressbarText.setPadding(30, 0, 0, 0);
        tvProgressbarText.setTextSize(14);
        tvProgressbarText.setGravity(Gravity.CENTER_VERTICAL);
        tvProgressbarText.setTypeface(typeface);
        pbll.addView(tvProgressbarText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled by the user. It is closed by the build methods, by
        // requestUserDetails on error, or by onDestroy.
        builder.setView(pbll)
                .setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.show();
        //---------- loader ends ---------//

        try {
            if (loadIntentParams()) {
                Logger.log(Logger.LogLevel.INFO, logTag, "CampaignData checking for Campaign Screen UI...", 1);
                // The first fetch passes "skip" in the two slots where requestUserDetails later
                // passes the entered email and mobile.
                campaignService.fetchCampaign(campaignId, (data, status, msg) -> handleCampaignData(data, status, msg), "skip", "skip");
            } else {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = Something went wrong while fetching campaignID.", 0);
                reportResult("fail", "Something went wrong while fetching campaignID.", ResultCode._4_1);
                finish();
            }
        } catch (Exception e1) {
            // An exception thrown while reading the intent or starting the fetch is reported as
            // _4_2 and closes the activity.
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + e1, 0);
            reportResult("fail", "Something went wrong with the following error --> " + e1, ResultCode._4_2);
            finish();
        }
    }

    /**
     * Runs on the main thread through postRender. It adds the action bar when the helper enables
     * it for this campaign json, then shows the share screen on a "success" user status and the
     * login form otherwise. Any exception here falls back to the login form.
     */
    private void renderScreen(JSONObject json, String status, JSONObject userJson) {
        try {
            LinearLayout actionBarLayout;
            if (referralHelper.isActionbarEnabled(json)) {
                actionBarLayout = (LinearLayout) new ActionBarFactory(IRCampaignScreen.this).buildActionBar();
                rootLayout.addView(actionBarLayout);
                rootLayout.setFitsSystemWindows(true);
            }
            if (status.equals("success")) {
                buildShareScreen(userJson, json);
            } else {
                buildLoginScreen(json);
            }
        } catch (Exception e2) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error4 = " + e2, 0);
            buildLoginScreen(json);
        }
    }

    /**
     * Moves the fetchUserData result onto the main looper. fetchUserData is started from the
     * worker thread, and renderScreen creates views.
     */
    private void postRender(JSONObject json, JSONObject userJson, String status, String msg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            renderScreen(json, status, userJson);
        });
    }

    /**
     * Runs on the worker thread started by checkUserData. The exact message "Campaign is
     * Inactive." switches to the inactive screen through a post to the main looper. Otherwise the
     * campaign json is applied through PageConfig and user data is fetched for the possibly
     * updated campaignId. A parse failure, or a null msg, is reported as _4_3, and the return
     * skips the user fetch.
     */
    private void parseUserData(String msg, JSONObject json) {
        try {
            if (msg.equals("Campaign is Inactive.")) {
                campaignId = json.getInt("campaignID");
                new Handler(this.getMainLooper()).post(this::openInactiveCampaign);
                return;
            }
            PageConfig pageConfig = PageConfig.create();
            if (pageConfig.parse(json)) {
                applyPageConfig(pageConfig);
            }
        } catch (Exception e2) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + e2, 0);
            reportResult("fail", "Something went wrong while parsing with the following error --> " + e2, ResultCode._4_3);
            finish();
            return;
        }
        campaignService.fetchUserData(campaignId, (data, status, message) -> {
            postRender(json, data, status, message);
        });
    }

    /**
     * Success with a non-empty payload continues to checkUserData. Success with null or empty data
     * reports _3_2, and any other status reports _2_1; both failures close the activity.
     */
    private void handleCampaignData(JSONObject data, String status, String msg) {
        if (status.equals("success")) {
            if (data != null && data.length() > 0) {
                checkUserData(msg, data);
                return;
            } else {
                reportResult("fail", "Campaign data not found", ResultCode._3_2);
                finish();
                return;
            }
        }
        reportResult("fail", "Data not found", ResultCode._2_1);
        finish();
    }

    /**
     * Delayed refresh after registration. A new CampaignLoader, local to this method, fetches user
     * data and passes itself to requestUserDetails for the follow-up campaign fetch.
     */
    private void fetchCampaignData() {
        CampaignLoader campaignService = CampaignLoader.create(this);
        campaignService.fetchUserData(campaignId, (campaignData, status, msg) -> {
            requestUserDetails(campaignService, campaignData, status, msg);
        });
    }

    /**
     * Closes the loading dialog if it is still showing when the activity is destroyed, so its
     * window is not left attached to a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
    }
}
