package app.resources;

/**
 * Text resource identifiers.
 */
public final class TextIds {

    /** Text resource identifier */
    public static final int TEXT_TITLE = 2131623936;

}
