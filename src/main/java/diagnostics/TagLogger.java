/*
 * Holds a log tag and a message prefix, both fixed when the logger is built.
 */
package diagnostics;

/**
 * A log tag with an optional message prefix, for the ML Kit helpers.
 */
public class TagLogger {

    private final String tag;
    private final String prefix;

    public TagLogger(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix;
    }
}
