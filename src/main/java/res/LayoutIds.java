/*
 * Gives the OTP and share-code layout resources constant names that Java screens inflate by.
 */
package res;

import in.torvenor.sdk.esign.R;

/**
 * Layout ids of the offline eKYC screens, under the names the screens use.
 */
public final class LayoutIds {

    public static final int otpScreen = R.layout.fragment_otp;

    public static final int shareCodeScreen = R.layout.fragment_share_code;

}
