package app.dialogs;

/**
 * Horizontal alignment of a dialog's content, as read from a theme attribute.
 */
public enum Alignment {
    START,
    CENTER,
    END
}
