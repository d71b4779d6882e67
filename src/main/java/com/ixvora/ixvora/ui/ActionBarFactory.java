/*
 * Builds a horizontal bar view for the top of an activity, and styles its background, title and
 * right-hand close control from string resources looked up through ReferralViewHelper. Each value
 * is classified in turn as one of four things: an image file name loaded asynchronously by
 * ImageLoadTask, a drawable resource name, an rgba(...) string, or a seven-character #RRGGBB code.
 * Anything else falls back to a default colour and logs a warning. The close control is either an
 * ImageButton or a text Button, and both notify ReferralsApiImpl.campaignCallback, when one is
 * set, before finishing the activity. The closeTint and closeView fields carry state from the
 * close-control branches to the final assembly of the bar.
 */
package com.ixvora.ixvora.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvora.ixvora.internal.ImageLoadTask;
import referral.ui.ReferralViewHelper;
import listeners.BitmapCallback;
import logging.Logger;
import referrals.ReferralsApiImpl;

public class ActionBarFactory {
    // Kind of close control shown on the right of the action bar
    private static final int CLOSE_TYPE = 0;
    private static final int CLOSE_IMAGE_TYPE = 1;

    Activity activity;
    /**
     * Resolves resource names to ids, colours, sizes, font styles and typefaces for the activity
     * passed to the constructor.
     */
    ReferralViewHelper settings;
    final String logTag = "IR-CAb";
    private ImageButton closeButton;
    /**
     * Ends each background pass as true when no valid background was applied. It is a field that
     * is never reset, so a later buildActionBar call on the same instance starts from the previous
     * call's value.
     */
    private Boolean defaultBgFlag = true;
    /**
     * The close control's tint text. It is first read through getStringResource, and the
     * text-button branch then re-reads it by string id, which replaces the earlier value when that
     * resource exists.
     */
    private String closeTint;
    /**
     * Holds whichever close control was built. When it is null, the bar is assembled without a
     * close control.
     */
    private View closeView;

    public ActionBarFactory(Activity activity) {
        this.activity = activity;
        settings = new ReferralViewHelper(activity);
    }

    /**
     * Notifies the shared campaign callback, if one is registered, and then finishes the hosting
     * activity.
     */
    private void onCloseClicked(View v) {
        if (ReferralsApiImpl.campaignCallback != null) {
            ReferralsApiImpl.campaignCallback.onAction();
        }
        activity.finish();
    }

    /**
     * Same effect as onCloseClicked, but wired to the text button instead of the image button.
     */
    private void onDoneClicked(View v) {
        if (ReferralsApiImpl.campaignCallback != null) {
            ReferralsApiImpl.campaignCallback.onAction();
        }
        activity.finish();
    }

    /**
     * Returns the assembled bar without attaching it, so the caller must add it to a layout. It
     * changes the window and creates views, so it must run on the UI thread. The children are
     * added in a fixed order: left spacer, title, middle spacer, optional close control, right
     * spacer.
     */
    View buildActionBar() {
        // Clearing the translucent-status flag lets the status bar colour set on the next line
        // take effect.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(settings.getColorResource("ir_statusBarColor", "#4cae4c"));
        Typeface typeface = settings.getCustomTypeface();
        final LinearLayout bar = new LinearLayout(activity);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                settings.dpToPx(55));
        bar.setLayoutParams(barParams);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(20, 30, 20, 30);

        // action_bg_flag marks a background that comes from an image or a drawable. Both of those
        // are applied after the classification below, not inside it.
        boolean action_bg_flag = false;
        boolean action_bg_is_image_flag = false;

        // A zero id means the resource is not defined, and then the whole block is skipped. In
        // that case the bar gets no background at all, not even the default colour.
        int assets_ir_actionbarBackground_stringId = settings.getStringId("ir_actionbarBackground");
        if (assets_ir_actionbarBackground_stringId != 0) {
            String ir_actionbarBackground_value = activity.getString(assets_ir_actionbarBackground_stringId);
            // The drawable lookup happens before the emptiness check. A drawable match only wins
            // when the value has no image file extension.
            int drawableId = settings.getDrawableId(ir_actionbarBackground_value);
            if (ir_actionbarBackground_value != null && !ir_actionbarBackground_value.isEmpty()) {
                // The extension test has first priority, so "header.png" goes through
                // ImageLoadTask even if a drawable with that name exists.
                if (ir_actionbarBackground_value.endsWith(".jpg") ||
                        ir_actionbarBackground_value.endsWith(".png") ||
                        ir_actionbarBackground_value.endsWith(".jpeg") ||
                        ir_actionbarBackground_value.endsWith(".gif")) {
                    action_bg_is_image_flag = true;
                    action_bg_flag = true;
                } else if (drawableId != 0) {
                    action_bg_flag = true;
                } else if (ir_actionbarBackground_value.startsWith("rgba(")) {
                    defaultBgFlag = false;
                    // The parsed components are read by index as alpha, red, green, blue, which is
                    // the argument order Color.argb expects.
                    int[] parts = settings.parseRgbaComponents(ir_actionbarBackground_value);
                    int alpha = parts[0];
                    int red = parts[1];
                    int green = parts[2];
                    int blue = parts[3];
                    // Set the converted color as the background
                    bar.setBackground(new ColorDrawable(Color.argb(alpha, red, green, blue)));
                } else if (ir_actionbarBackground_value.startsWith("#")) {
                    defaultBgFlag = false;
                    // Only the seven-character form is accepted, such as "#4cae4c". A value like
                    // "#fff" takes the default colour and logs the warning.
                    if (ir_actionbarBackground_value.length() == 7) {
                        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(ir_actionbarBackground_value)));
                    } else {
                        defaultBgFlag = true;
                    }
                } else {
                    // Any non-empty string that is not an image name, drawable, rgba value or hex
                    // code falls back to the default colour.
                    defaultBgFlag = true;
                }
            }
            if (action_bg_flag) {
                if (action_bg_is_image_flag) {
                    defaultBgFlag = false;
                    // The callback captures the final bar and sets its background only when the
                    // bitmap arrives. Because defaultBgFlag is false at that point, the bar is
                    // shown with no background until then.
                    BitmapCallback callback = new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            bar.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                    };
                    ImageLoadTask task = new ImageLoadTask(callback);
                    task.execute(ir_actionbarBackground_value);
                } else {
                    // defaultBgFlag is cleared before getDrawable runs. If the lookup throws, the
                    // error is logged and the bar keeps no background rather than the default
                    // colour.
                    try {
                        defaultBgFlag = false;
                        bar.setBackgroundDrawable(activity.getResources().getDrawable(drawableId));
                    } catch (Exception e1) {
                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + e1, 0);
                    }
                }
            }
            // The flag is still true here for an empty value, a short hex code or an unrecognised
            // string. In all of these cases the warning cites the hex format.
            if (defaultBgFlag == true) {
                Logger.log(Logger.LogLevel.WARN, logTag, "Color Code Warning :: Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                bar.setBackgroundDrawable(new ColorDrawable(settings.getColorResource("ir_actionbarDefaultBg", "#3F51B5")));
            }
        }
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // With a weight sum of 1, the left (0.60) and middle (0.40) spacers split the leftover
        // width 60:40. For example, 400 px left over gives 240 px and 160 px. The title, the close
        // control and the 25 px right spacer keep their own widths.
        bar.setWeightSum(1f);
        View leftSpacer = new View(activity);
        LinearLayout.LayoutParams leftSpacerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.60f);
        leftSpacer.setLayoutParams(leftSpacerParams);
        final TextView actionbarTitle = new TextView(activity);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionbarTitle.setLayoutParams(titleParams);
        actionbarTitle.setText(settings.getStringResourceOrDefault("ir_actionbarTitle", "Refer and Earn"));
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        // These params replace titleParams, which was set four lines up.
        actionbarTitle.setLayoutParams(param);
        actionbarTitle.setTextSize(settings.getPositiveIntegerResource("ir_actionbarTitleFontSize", 15));

        boolean ir_actionbarTitleColor_defaultFlag = true;
        int assets_ir_actionbarTitleColor_stringId = settings.getStringId("ir_actionbarTitleColor");
        // Unlike the background, a missing title colour resource is not treated as a fallback
        // case. It sets #4cae4c directly and logs no warning.
        if (assets_ir_actionbarTitleColor_stringId != 0) {
            String actionbar_title_color = activity.getResources().getString(assets_ir_actionbarTitleColor_stringId);
            if (!actionbar_title_color.isEmpty() && !actionbar_title_color.equals(null)) {
                // The flag is cleared optimistically. Each unrecognised format below sets it back
                // to true, so the default title colour resource and the warning are applied after
                // the branch.
                ir_actionbarTitleColor_defaultFlag = false;
                if (actionbar_title_color.startsWith("rgba(")) {
                    // Create a Color (ARGB format)
                    int[] parts = settings.parseRgbaComponents(actionbar_title_color);
                    int alpha = parts[0];
                    int red = parts[1];
                    int green = parts[2];
                    int blue = parts[3];
                    int color = Color.argb(alpha, red, green, blue);
                    // Set the color to the TextView
                    actionbarTitle.setTextColor(color);
                } else if (actionbar_title_color.startsWith("#")) {
                    if (actionbar_title_color.length() == 7) {
                        actionbarTitle.setTextColor(Color.parseColor(actionbar_title_color));
                    } else {
                        ir_actionbarTitleColor_defaultFlag = true;
                    }
                } else {
                    ir_actionbarTitleColor_defaultFlag = true;
                }
            }
        } else {
            ir_actionbarTitleColor_defaultFlag = false;
            actionbarTitle.setTextColor(Color.parseColor("#4cae4c"));
        }
        if (ir_actionbarTitleColor_defaultFlag) {
            Logger.log(Logger.LogLevel.WARN, logTag, "Color Code Warning :: Hex color code format is not correct. Correct format is: #RRGGBB", 1);
            actionbarTitle.setTextColor(settings.getColorResource("ir_actionbarDefaultTitleColor", "#4cae4c"));
        }

        // The default style value 1 equals Typeface.BOLD. The same resource is reused for the text
        // button's style further down.
        actionbarTitle.setTypeface(typeface, settings.getFontStyle("ir_actionbarTitleStyle", 1));
        View middleSpacer = new View(activity);

        LinearLayout.LayoutParams middleSpacerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.40f);
        middleSpacer.setLayoutParams(middleSpacerParams);

        int closeOrDone = CLOSE_TYPE;
        boolean isImage = false;
        // Without this resource, neither close control is built in this call.
        int assets_ir_actionbarButtonTitle_stringId = settings.getStringId("ir_actionbarButtonTitle");
        if (assets_ir_actionbarButtonTitle_stringId != 0) {
            String buttonTitle = activity.getResources().getString(assets_ir_actionbarButtonTitle_stringId);
            if (!buttonTitle.isEmpty() && !buttonTitle.equals(null)) {
                // Here the drawable name is checked before the file extension, which is the
                // reverse of the background order. So "close_icon" matching a drawable gives an
                // image button with that resource. "x.png" with no drawable is loaded through
                // ImageLoadTask. Any other text, such as "Close", becomes a text button.
                int drawableId = settings.getDrawableId(buttonTitle);
                if (drawableId != 0) {
                    closeOrDone = CLOSE_IMAGE_TYPE;
                    isImage = true;
                } else {
                    if (buttonTitle.endsWith(".jpg") || buttonTitle.endsWith(".png") || buttonTitle.endsWith(".gif") || buttonTitle.endsWith(".jpeg")) {
                        closeOrDone = CLOSE_IMAGE_TYPE;
                    }
                }

                closeTint = settings.getStringResource("ir_actionbarCloseBtnTintColor");
                if (closeOrDone == CLOSE_IMAGE_TYPE) {
                    closeButton = new ImageButton(activity);
                    closeButton.setAdjustViewBounds(true);
                    RelativeLayout rr = new RelativeLayout(activity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // These sizes, with a default of 50, serve as both the layout size and the
                    // minimum size. Both of those take pixels, not dp.
                    params.width = settings.getPositiveIntegerResource("ir_actionbarCloseBtnWidth", 50);
                    params.height = settings.getPositiveIntegerResource("ir_actionbarCloseBtnHeight", 50);
                    rr.setLayoutParams(params);
                    closeButton.setMinimumWidth(params.width);
                    closeButton.setMinimumHeight(params.height);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);

                    // Only a name with an image extension reaches this branch. The colour filter
                    // is set on the ImageButton itself, so ImageView applies it to the bitmap when
                    // it arrives later.
                    if (!isImage) {
                        BitmapCallback bitmapCallback = new BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                closeButton.setImageBitmap(bitmap);
                            }
                        };
                        ImageLoadTask task = new ImageLoadTask(bitmapCallback);
                        task.execute(buttonTitle);
                        if (closeTint != null && !closeTint.isEmpty()) {
                            if (closeTint.startsWith("#")) {
                                if (closeTint.length() == 7) {
                                    // SRC_ATOP keeps the image's alpha and paints the tint over
                                    // its visible pixels. A bad hex length gives white with a
                                    // warning, any other unrecognised format gives white without
                                    // one, and no tint leaves the image untinted.
                                    closeButton.setColorFilter(Color.parseColor(closeTint), PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    Logger.log(Logger.LogLevel.WARN, logTag, "Color Code Warning :: Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                                    closeButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
                                }
                            } else if (closeTint.startsWith("rgba(")) {
                                int[] parts = settings.parseRgbaComponents(closeTint);
                                int alpha = parts[0];
                                int red = parts[1];
                                int green = parts[2];
                                int blue = parts[3];
                                closeButton.setColorFilter(Color.argb(alpha, red, green, blue), PorterDuff.Mode.SRC_ATOP);
                            } else {
                                closeButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    } else if (drawableId != 0) {
                        // In this branch the drawable becomes the button background rather than
                        // its image, so the tint is applied to the Drawable object directly.
                        Drawable d = activity.getResources().getDrawable(drawableId);
                        closeButton.setBackgroundDrawable(d);
                        try {
                            if (closeTint != null && !closeTint.isEmpty()) {
                                if (closeTint.startsWith("#")) {
                                    if (closeTint.length() == 7) {
                                        d.setColorFilter(Color.parseColor(closeTint), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        Logger.log(Logger.LogLevel.WARN, logTag, "Color Code Warning :: Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                                        d.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
                                    }
                                } else if (closeTint.startsWith("rgba(")) {
                                    int[] parts = settings.parseRgbaComponents(closeTint);
                                    int alpha = parts[0];
                                    int red = parts[1];
                                    int green = parts[2];
                                    int blue = parts[3];
                                    d.setColorFilter(Color.argb(alpha, red, green, blue), PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    d.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
                                }
                            }
                        } catch (Exception e1) {
                            closeOrDone = CLOSE_TYPE;
                        }
                    } else {
                        closeOrDone = CLOSE_TYPE;
                    }
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCloseClicked(v);
                        }
                    });
                    closeButton.setLayoutParams(params);
                    closeView = closeButton;
                }
            }
            // Also entered from the image branch after a tint failure. In that case buttonTitle,
            // the drawable name, becomes the button text if it is 1 to 15 characters long.
            if (closeOrDone == CLOSE_TYPE) {
                Button done = new Button(activity);
                // The transparent background leaves only the label visible in the bar.
                done.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                RelativeLayout rr = new RelativeLayout(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rr.setLayoutParams(params);
                // The width default is 150 and the height default is 150. Both are pixel values
                // used as the layout size and as the minimum size.
                params.width = settings.getIntegerResource("ir_actionbarCloseBtnWidth", 150);
                params.height = settings.getPositiveIntegerResource("ir_actionbarCloseBtnHeight", 150);
                done.setMinimumWidth(params.width);
                done.setMinimumHeight(params.height);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                done.setAllCaps(false);
                done.setTextSize(settings.getPositiveIntegerResource("ir_actionbarCloseBtnFontSize", 15));
                // When the tint resource exists, it overrides the value read through
                // getStringResource. When it does not exist, the earlier value, or null, stays.
                int assets_ir_actionbarCloseBtnTintColor_stringId = settings.getStringId("ir_actionbarCloseBtnTintColor");
                if (assets_ir_actionbarCloseBtnTintColor_stringId != 0) {
                    closeTint = activity.getString(assets_ir_actionbarCloseBtnTintColor_stringId);
                }
                // With no tint, the button keeps its default text colour. A bad hex length or an
                // unrecognised format gives white.
                if (closeTint != null && !closeTint.isEmpty()) {
                    if (closeTint.startsWith("#")) {
                        if (closeTint.length() == 7) {
                            done.setTextColor(Color.parseColor(closeTint));
                        } else {
                            Logger.log(Logger.LogLevel.WARN, logTag, "Color Code Warning :: Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                            done.setTextColor(Color.WHITE);
                        }
                    } else if (closeTint.startsWith("rgba(")) {
                        int parts[] = settings.parseRgbaComponents(closeTint);
                        int alpha = parts[0];
                        int red = parts[1];
                        int green = parts[2];
                        int blue = parts[3];
                        done.setTextColor(Color.argb(alpha, red, green, blue));
                    } else {
                        done.setTextColor(Color.WHITE);
                    }
                }
                // Titles are non-empty by this point, so only length matters. "Close" (5
                // characters) is shown as is, while a 16-character title becomes "Done" with a
                // warning.
                if (buttonTitle.length() > 15 || buttonTitle.length() <= 0) {
                    done.setText("Done");
                    Logger.log(Logger.LogLevel.WARN, logTag, "Text Length Warning :: Done button text cannot be more than 15 characters.", 1);
                } else {
                    done.setText(buttonTitle);
                }
                done.setTypeface(typeface, settings
                        .getFontStyle("ir_actionbarTitleStyle", 1));
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDoneClicked(v);
                    }
                });
                done.setLayoutParams(params);
                closeView = done;
            }
        }
        // The right spacer has a fixed width of 25 pixels. It keeps the close control off the
        // bar's right padding edge.
        LinearLayout.LayoutParams rightSpacerParams = new LinearLayout.LayoutParams(25, LinearLayout.LayoutParams.MATCH_PARENT);
        View rightSpacer = new View(activity);
        rightSpacer.setLayoutParams(rightSpacerParams);
        bar.addView(leftSpacer);
        bar.addView(actionbarTitle);
        bar.addView(middleSpacer);
        if (closeView != null) {
            bar.addView(closeView);
        }
        bar.addView(rightSpacer);
        return bar;
    }
}
