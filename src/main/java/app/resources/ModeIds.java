/*
 * Integer flag values: 0 for disabled mode, 1 for enabled.
 */
package app.resources;

public class ModeIds {

    public static final int MODE_DISABLED = 0;

    public static final int MODE_ENABLED = 1;

}
