package app.resources;

/**
 * Image resource identifiers.
 */
public final class ImageIds {

    /** Primary image resource identifier */
    public static final int IMAGE_PRIMARY = 2131230949;

    /** Secondary image resource identifier */
    public static final int IMAGE_SECONDARY = 2131230950;

}
