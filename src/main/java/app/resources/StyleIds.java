package app.resources;

import in.torvenor.sdk.esign.R;

/**
 * Style resource identifiers.
 */
public final class StyleIds {

    /** The offline eKYC navigation graph; TorvenorOkycSession passes it as its graph id. */
    public static final int STYLE_PRIMARY = R.xml.nav_okyc;

    /** Style resource identifier */
    public static final int STYLE_ACCENT = 2131755012;

}
