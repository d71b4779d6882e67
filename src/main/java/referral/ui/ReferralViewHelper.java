/*
 * Looks up resources in the app's own package by name at runtime (colors, integers, strings,
 * booleans, drawables, a font asset) and falls back to a caller-supplied default when a name is
 * missing or the lookup throws. It uses those values to build and style referral screen views.
 * Every method works through the one Context given to the constructor. It also applies a locale
 * stored in preferences, shows error toasts, loads card HTML or raw markup into a WebView and
 * resizes it after loading, and parses hex or rgba( color strings for backgrounds and text.
 * Resource lookups made after applyCustomLocale resolve against the updated configuration.
 */
package referral.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvora.ixvora.internal.ImageLoadTask;
import com.ixvora.ixvora.internal.PreferenceStore;

import logging.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralViewHelper {

    /**
     * Supplies the resources, package name, assets and main looper that every method here relies
     * on; it is set only by the constructor.
     */
    Context          context;   // Commom context

    /**
     * Tag passed to every Logger call in this class.
     */
    private final String logTag = "IR-UIU";

    public ReferralViewHelper( Context context ) {
        this.context = context;
    }

    /**
     * getIdentifier returns 0 when the app package has no color with this name, and
     * getColorResource treats 0 as not found.
     */
    private int getColorId(final String color) {
        return context.getResources().getIdentifier(color, "color", context.getPackageName());
    }

    /**
     * A toast needs a thread with a looper, which is why showError posts this to the main looper
     * in its async case.
     */
    private void showToast (String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        return;
    }

    /**
     * Serves as the ImageLoadTask callback in setScreenBackground, applying the downloaded bitmap
     * as the layout's background.
     */
    private static void setBackgroundBitmap(final LinearLayout mView, final Bitmap result)
    {
        // Apply in case of Bitmap
        Drawable drawable = new BitmapDrawable(result);
        mView.setBackgroundDrawable(drawable);

        return;
    }


    /**
     * Treats the ir_fontStyle string resource as a path inside assets. A missing resource, an
     * empty value, or any exception while creating the font (such as an asset that cannot be
     * loaded) gives Typeface.DEFAULT instead.
     */
    public Typeface getCustomTypeface() {

        Typeface customTypeface;

        try {
            int id = context.getResources().getIdentifier("ir_fontStyle", "string", context.getPackageName());
            if (id != 0) {
                String customFont = context.getString(id);
                if (!customFont.isEmpty()) {
                    customTypeface = Typeface.createFromAsset(context.getAssets(), customFont);
                }
                else
                    customTypeface = Typeface.DEFAULT;
            }
            else
                customTypeface = Typeface.DEFAULT;
        }
        catch(Exception e){
            customTypeface = Typeface.DEFAULT;
        }

        return customTypeface;
    }

    public void applyCustomLocale(){

        Logger.log(Logger.LogLevel.INFO, logTag, "Checking for Custom Locale!!", 1);

        // Stays null if the preference read fails, so the second block then does nothing.
        String customLocale = null;
        try{
            PreferenceStore prefStore = new PreferenceStore(context);
            SharedPreferences prefs = prefStore.getPrefs();
            customLocale = prefs.getString("ir_custom_locale", null);
        }
        catch(Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
        }
        try{
            // An absent value, an empty one or the literal text "null" all count as unset and
            // leave the configuration alone.
            if( customLocale != null && !customLocale.isEmpty() && !customLocale.equals("null") ) {
                Resources res = context.getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                android.content.res.Configuration conf = res.getConfiguration();
                // The whole stored value becomes the language part of the Locale, with no country
                // part, and the app Resources configuration is updated in place.
                conf.setLocale(new Locale(customLocale));
                res.updateConfiguration(conf, dm);

                Logger.log(Logger.LogLevel.INFO, logTag, "Custom Locale added!!", 1);
            }
        }
        catch(Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
        }

        return;
    }

    /**
     * Like the other get...Id helpers, returns 0 when the name is not found; callers test for 0
     * before reading the resource.
     */
    public int getDrawableId(final String drawable) {
        return context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
    }

    public int getIntegerId(final String integer) {
        return context.getResources().getIdentifier(integer, "integer", context.getPackageName());
    }

    public int getStringId(final String string) {
        return context.getResources().getIdentifier(string, "string", context.getPackageName());
    }

    /**
     * The message comes from ir_err_msg when it exists and is non-empty, else the built-in text.
     * With isAsync true the toast is posted to the main looper, so a background thread can call
     * this; with false it is shown directly and the caller must be on a looper thread.
     */
    public void showError(boolean isAsync){

        String errorMsg = "Something went wrong";
        try {
            errorMsg = getStringResourceOrDefault("ir_err_msg", errorMsg);
        }
        catch(Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }

        if( isAsync ){
            final String errMsg = errorMsg;
            new Handler(context.getMainLooper()).post( () -> showToast(errMsg) );
        }
        else{
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        }

        return;
    }

    public int dpToPx(int dp){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, so 5 px.
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * A missing resource or a failed lookup yields false, so an unset flag reads as off.
     */
    public boolean getBooleanResource(String resourceName){

        boolean boolResource = false;
        try
        {
            int id = context.getResources().getIdentifier(resourceName, "bool", context.getPackageName());

            if (id != 0) {
                // Retrieve the Boolean value.
                boolResource = context.getResources().getBoolean(id);
            }
        }
        catch(Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
        }

        return boolResource;
    }

    public int getColorResource(String resourceName, String defaultColor){

        // The default is parsed before the try, so an unparseable default string throws to the
        // caller instead of being logged.
        int color=Color.parseColor(defaultColor);
        try
        {
            int id = getColorId(resourceName);

            if (id != 0) {
                // Retrieve the Color value based on the resource ID
                color = context.getResources().getColor(id);
            }
        }
        catch(Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
        }

        return color;
    }

    /**
     * Any resource value, including zero or negatives, replaces the default;
     * getPositiveIntegerResource is the variant that filters them.
     */
    public int getIntegerResource(final String integer, int defaultValue){

        try
        {
            int id = getIntegerId(integer);

            if (id != 0) {
                // Retrieve the Integer value.
                defaultValue = context.getResources().getInteger(id);
            }
        }
        catch(Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }

        return defaultValue;
    }

    public int getPositiveIntegerResource(final String integer, int defaultValue){

        try
        {
            int id = getIntegerId(integer);

            if (id != 0) {
                // Retrieve the Integer value; only positive values replace the default.
                int value = context.getResources().getInteger(id);
                // A resource value of 0 or -3 keeps the default, while 5 replaces it.
                if( value > 0 )
                    defaultValue = value;
            }
        }
        catch(Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }

        return defaultValue;
    }

    public String getStringResource(final String string){

        // Returns null when the name is missing or the lookup throws, so callers must handle null.
        String stringResource = null;
        try
        {
            int id = getStringId(string);

            if (id != 0) {
                // Retrieve the String value.
                stringResource = context.getResources().getString(id);
            }
        }
        catch(Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }

        return stringResource;
    }

    public String getStringResourceOrDefault(final String string, String defaultValue){

        try
        {
            int id = getStringId(string);

            if (id != 0) {
                // Retrieve the String value; an empty value keeps the default.
                String value = context.getResources().getString(id);
                // A defined but empty string keeps the default, so blank resources act like
                // missing ones.
                if(!value.isEmpty())
                    defaultValue = value;
            }
        }
        catch(Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
        }

        return defaultValue;
    }

    public ImageView createImageView(){

        // Produces a square view with 8dp margins on every side and weight 1 inside a
        // LinearLayout.
        final int padding = dpToPx(8);
        ImageView mImageView = new ImageView(context);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT ,
                LinearLayout.LayoutParams.WRAP_CONTENT ,   1.0f);
        layoutParams.setMargins(padding,padding,padding,padding);

        // Setting Image-View Size based on DPI
        layoutParams.width = layoutParams.height = getDensityScaledSize();

        mImageView.setLayoutParams(layoutParams);

        return mImageView;
    }

    //Font Style
    public int getFontStyle(final String string, int defaultValue){

        try {

            // A missing resource returns null, and switching on null throws NullPointerException;
            // the catch below handles it, so the default is returned.
            String strValue = getStringResource(string);

            // Matching is exact and case-sensitive: "Bold" or any other text keeps defaultValue.
            switch(strValue)
            {
                case "bold":
                    defaultValue = Typeface.BOLD;
                    break;
                case "italic":
                    defaultValue = Typeface.ITALIC;
                    break;
                case "normal":
                    defaultValue = Typeface.NORMAL;
                    break;
                case "bold-italic":
                    defaultValue = Typeface.BOLD_ITALIC;
                    break;
                default:
                    break;
            }
        }
        catch(Exception e)
        {
           Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }

        return defaultValue;
    }

    public int getDensityScaledSize(){

        // The result is 3 times a base that grows by 8 for each half-step of density, from 48 at
        // [1, 1.5) to 192 at [4, 4.5). Density 2.75 gives 3*40 = 120. The value is used directly
        // as pixels.
        float displayDensity = context.getResources().getDisplayMetrics().density;
        // Setting Image-View Size based on DPI
        if( displayDensity >= 1 &&  displayDensity < 1.5)
        {
            return (3*16);

        }
        else if( displayDensity >= 1.5 &&  displayDensity < 2)
        {
            return (3*24);

        }
        else if( displayDensity >= 2 &&  displayDensity < 2.5)
        {
            return (3*32);
        }
        else if( displayDensity >= 2.5 &&  displayDensity < 3)
        {
            return (3*40);

        }
        else if( displayDensity >= 3 &&  displayDensity < 3.5)
        {
            return (3*48);

        }
        else if( displayDensity >= 3.5 &&  displayDensity < 4)
        {
            return (3*56);

        }
        else if( displayDensity >= 4 &&  displayDensity < 4.5)
        {
            return (3*64);

        }

        // Densities below 1 or at 4.5 and above end up here with 72, the same as the [1.5, 2)
        // bucket.
        return (3*24);
    }

    public boolean isActionbarEnabled(final JSONObject data) {

        int actionbarEnabledOnScreen;

        try{
            // When data is given, its actionbar_enabled value wins. If data is null, or the key is
            // missing or not an int (JSONException), the ir_showActionbarOnScreen resource is
            // used, defaulting to 1.
            if( data != null ){

                actionbarEnabledOnScreen = data.getInt("actionbar_enabled");
            }
            else
                actionbarEnabledOnScreen = getIntegerResource("ir_showActionbarOnScreen", 1);
        }
        catch (JSONException e) {

            actionbarEnabledOnScreen = getIntegerResource("ir_showActionbarOnScreen", 1);
        }

        // Only exactly 1 counts as enabled; 0, 2 or any other value disables.
        return ( actionbarEnabledOnScreen == 1 );
    }

    /**
     * Only formType == 1 builds the card HTML. Any other value loads webContent as given.
     */
    public void loadWebContent(final int formType, final String imgUrl, final String title, final String description,
                               final WebView mWebView, String webContent) {

        // These flags pick the load call: no image or a remote image uses a null base URL, while a
        // drawable name switches to the android_res drawable base so the file: image can resolve.
        // They change together, so exactly one load happens when formType is 1.
        boolean loadDataWithBaseURL = true, loadLocalURL = false;
        if (formType == 1) {
            // pre accumulates the card markup in order: stylesheet, transparent body so the view's
            // background shows, centered container, optional image, title and description.
            String pre = "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\">"
                    + "<style>body{background: transparent;}</style>"
                    + "<div class=\"text-center\">";
            String post = "";
            String html;
            String baseUrl = null;

            if (imgUrl != null && !imgUrl.isEmpty()) {
                // The suffix test is case-sensitive. "banner.png" is embedded as a remote img, and
                // "banner" is tried as a drawable name. A value matching neither adds no image.
                if (imgUrl.endsWith(".jpg") || imgUrl.endsWith(".jpeg") || imgUrl.endsWith(".png") || imgUrl.endsWith(".gif")) {
                    loadDataWithBaseURL = true;
                    pre = pre + "\n<img src=\"" + TextUtils.htmlEncode(imgUrl) + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                } else if (getDrawableId(imgUrl) != 0) {
                    loadDataWithBaseURL = false;
                    loadLocalURL = true;
                    baseUrl = "file:///android_res/drawable/";
                    pre = pre + "\n<img src= \"file:///android_res/drawable/" + TextUtils.htmlEncode(imgUrl) + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                }
            }

            // Title and description are htmlEncode'd so characters such as < and & show as text
            // and are not parsed as markup.
            if (title != null && !title.isEmpty())
                pre = pre + "\n<h3><br />" + TextUtils.htmlEncode(title) + "</h3>";

            if (description != null && !description.isEmpty())
                pre = pre + "\n<p class=\"lead\">" + TextUtils.htmlEncode(description) + "</p>";

            // post is empty, so the page is pre plus the closing div.
            html = pre + post + "\n</div>";

            if (loadDataWithBaseURL)
                mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            else
                if (loadLocalURL)
                    mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
        }
        else
            mWebView.loadDataWithBaseURL(null, webContent, "text/html", "utf-8", null);

        // Waits until the WebView has a non-zero measured height, then installs a client whose
        // onPageFinished resets the height to WRAP_CONTENT and requests layout so the view fits
        // the loaded content. The listener removes itself so this setup runs once.
        ViewTreeObserver vto = mWebView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                int measuredHeight = mWebView.getMeasuredHeight();
                if (measuredHeight != 0) {

                    mWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(final WebView view, final String url) {
                            ViewGroup.LayoutParams param = mWebView.getLayoutParams();
                            param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            mWebView.requestLayout();
                        }
                    });

                    mWebView.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                // Returning false cancels the current draw, so frames are skipped while the height
                // is still 0; once the listener is removed, drawing proceeds normally.
                return false;
            }
        });

        return;
    }

    public int[] parseRgbaComponents( String srcColor ) {

        // Locale.ROOT keeps the point as the decimal separator that parseDouble reads below.
        NumberFormat formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Takes the text between the first "(" and the last ")" and needs at least four
        // comma-separated numbers; surrounding spaces are tolerated because parseDouble trims
        // them.
        int startIndex = srcColor.indexOf("(");
        int endIndex = srcColor.lastIndexOf(")");
        String rgbaColorCode = srcColor.substring(startIndex + 1, endIndex);
        String[] colorArray = rgbaColorCode.split(",");

        int red = (int) Double.parseDouble(colorArray[0]);
        int green = (int) Double.parseDouble(colorArray[1]);
        int blue = (int) Double.parseDouble(colorArray[2]);
        // For "rgba(255, 128, 0, 0.5)": 0.5*100 is formatted as "50.00", then 50*255/100 = 127.5
        // truncates to 127. Red, green and blue are truncated the same way.
        int alpha = (int) (Double.parseDouble(formatter.format(Double.parseDouble(colorArray[3]) * 100).trim()) * 255 / 100);

        // Returned in alpha, red, green, blue order to match Color.argb in setScreenBackground.
        return (new int[]{alpha, red, green, blue});
    }

    public void setScreenBackground(LinearLayout llMain) {

        // The ir_screenBackgroundImg value is tried in order as an image file suffix, a drawable
        // name, rgba( and then #RRGGBB. The first match sets the background and returns; otherwise
        // the fallback color below applies.
        int id = getStringId("ir_screenBackgroundImg");
        if (id != 0) {

            String colorOrDrawableOrUrl = context.getString(id);
            int drawable = getDrawableId(colorOrDrawableOrUrl);
            if (colorOrDrawableOrUrl.endsWith(".jpg") || colorOrDrawableOrUrl.endsWith(".png") || colorOrDrawableOrUrl.endsWith(".jpeg")
                    || colorOrDrawableOrUrl.endsWith(".gif")) {

                // Use Async to get Image from a given Url
                new ImageLoadTask(result -> setBackgroundBitmap(llMain, result)
                ).execute(colorOrDrawableOrUrl);
                // The background is set later when the download completes; until then the layout
                // keeps its current background, and the fallback color is not applied.
                return;
            }
            else
                if (drawable != 0) {

                llMain.setBackgroundDrawable( context.getResources().getDrawable(drawable) );
                return;
            }
            else
                if (colorOrDrawableOrUrl.startsWith("rgba(")) {

                // Getting RGBA components and setting data to background.
                int[] rgbaComponent = parseRgbaComponents(colorOrDrawableOrUrl);
                // rgbaComponent is already in alpha, red, green, blue order, matching the argb
                // parameters.
                int backgroundColor = Color.argb(rgbaComponent[0], rgbaComponent[1], rgbaComponent[2], rgbaComponent[3]);
                llMain.setBackground(new ColorDrawable(backgroundColor));
                return;
            }
            else
                if (colorOrDrawableOrUrl.startsWith("#")) {

                // Only the seven-character #RRGGBB form is accepted; "#80FF0000" logs the warning
                // and drops to the fallback color.
                if (colorOrDrawableOrUrl.length() == 7) {

                    llMain.setBackgroundDrawable( new ColorDrawable(Color.parseColor(colorOrDrawableOrUrl)) );
                    return;
                }
                else
                    Logger.log(Logger.LogLevel.WARN, logTag, "Color Code Warning :: Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                }
        }

        // Fallback when no usable background value is configured
        llMain.setBackgroundColor(getColorResource("ir_share_screen_background_color", "#ffffff"));

        return;
    }

    public int applyColor(String value, View view, boolean isText) {
        // An empty value, or one starting with anything other than "#" or "r", applies nothing and
        // returns -1.
        if (value.length() == 0) {

            return -1;
        }
        String colorType = value.substring(0, 1);
        switch (colorType) {
            case "#":
                // The try guards only the view update, such as a cast failure when isText is set
                // on a non-TextView. The parseColor in the return is outside it, so an invalid hex
                // string still throws to the caller.
                try {
                    if (!isText)
                        view.setBackgroundColor(Color.parseColor(value));
                    else
                        ((TextView)view).setTextColor(Color.parseColor(value));
                } catch (Exception e) {
                }

                return Color.parseColor(value);
            case "r":
                // Cutting 5 characters from the front and 1 from the end assumes a "rgba(" prefix
                // and a closing ")": "rgba(255,0,0,0.5)" yields "255,0,0,0.5". Integer.parseInt
                // does not trim, so the components must not contain spaces.
                List<String> color = Arrays.asList(value.substring(5, value.length() - 1).split(","));
                // The alpha fraction is scaled and truncated, so 0.5 becomes 127.
                int opacity = (int)(Float.parseFloat(color.get(3)) * 255);
                int red = Integer.parseInt(color.get(0));
                int green = Integer.parseInt(color.get(1));
                int blue = Integer.parseInt(color.get(2));
                try {
                    if (!isText)
                        view.setBackgroundColor(Color.argb(opacity, red, green, blue));
                    else
                        ((TextView)view).setTextColor(Color.argb(opacity, red, green, blue));
                } catch (Exception e) {
                }

                return Color.argb(opacity, red, green, blue);
        }
        return -1;
    }

    /**
     * Builds a new view sized and margined like createImageView, with a transparent background and
     * drawableId as its image, and returns that new view.
     */
    public ImageView createResourceImageView(ImageView mImageView, int drawableId){
        final int padding = dpToPx(8);
        ImageView imageView = new ImageView(context);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT ,
                LinearLayout.LayoutParams.WRAP_CONTENT ,   1.0f);
        layoutParams.setMargins(padding,padding,padding,padding);
        layoutParams.width = getDensityScaledSize();
        layoutParams.height = getDensityScaledSize();
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setImageResource(drawableId);
        return imageView;
    }
}
