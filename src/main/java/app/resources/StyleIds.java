package app.resources;

/**
 * Style resource identifiers.
 */
public final class StyleIds {

    /** Style resource identifier */
    public static final int STYLE_PRIMARY = 2131755009;

    /** Style resource identifier */
    public static final int STYLE_ACCENT = 2131755012;

}
