/*
 * Holds two style resource ids as constants, assigned once in a static initializer.
 */
package app.resources;

public abstract class ResourceIds {

    public static final int defaultStyleId;
    public static final int alternateStyleId;

    static {
        defaultStyleId = 2131689518;
        alternateStyleId = 2131689527;
    }
}
