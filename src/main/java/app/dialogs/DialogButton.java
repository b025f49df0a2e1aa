package app.dialogs;

/**
 * The button of a HostDialog that was clicked.
 */
public enum DialogButton {
    POSITIVE,
    NEGATIVE
}
