package app.webview;

import java.util.concurrent.TimeUnit;

/**
 * Timeout of 20 seconds, in milliseconds
 */
public abstract class Timeouts {

    // Timeout value obtained from SECONDS => Converted in MILLISECONDS
    public static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(20);

}
