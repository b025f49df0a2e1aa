package app.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebViewClient;

import app.dialogs.DialogButton;
import app.dialogs.HostDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ErrorDialogs {

    // Tag for logging
    private static final String TAG = ErrorDialogs.class.getSimpleName();

    /**
     * Build and show host dialog in case of loading errors
     * @param activity android activity from which show an error
     * @param errorCode code of the raised error
     * @param isMainFrame whether the dialog is shown right after being built
     * @return reference to HostDialog created and shown
     */
    public static HostDialog showError(Activity activity, Integer errorCode, boolean isMainFrame) {
        return buildErrorDialog(activity, errorCode, isMainFrame, null);
    }

    /**
     * Build of the error dialog with title, message and, when an exception is given, its stackTrace
     * @param activity android activity from which show an error
     * @param errorCode code of the raised error
     * @param isMainFrame whether the dialog is shown right after being built
     * @param exception instance of runtime exception to display all details in additional dialog
     * @return reference to HostDialog created and shown
     */
    public static HostDialog buildErrorDialog(Activity activity, Integer errorCode, boolean isMainFrame, Exception exception) {
        HostDialog.DialogContextProvider builder = new HostDialog.DialogContextProvider(activity);

        // default title and message to show for server/client url loading errors
        String title = "Errore generico";
        String message = "Errore non gestito. Contattatare l'assistenza";
        boolean isAuthError = true;

        // specialized and readable message details for an host dialog error case
        if (errorCode != null) {
            String codeDescription = "Errore non gestito. Contattatare l'assistenza";
            message = codeDescription + "Codice Errore: " + errorCode;

            if (errorCode == WebViewClient.ERROR_AUTHENTICATION) {
                message = "Autenticazione fallita";
                title = "Errore di autenticazione";
            } else if (errorCode == WebViewClient.ERROR_TIMEOUT) {
                message = "Il server non risponde."+"Riprovare più tardi o contattare l'assistenza";
                title = "Errore di connesione (Timeout)";
            } else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) {
                message = "Too many requests during this load";
                title = "Too Many Requests";
            } else if (errorCode == WebViewClient.ERROR_UNKNOWN) {
                message = "Generic error";
                title = "Unknown Error";
            } else if (errorCode == WebViewClient.ERROR_BAD_URL) {
                message = "Check entered URL..";
                title = "Malformed URL";
            } else if (errorCode == WebViewClient.ERROR_CONNECT) {
                message = "Impossibile collegarsi al server. Riprovare più tardi o contattare l'assistenza";
                title = "Errore di connesione";
            } else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                message = "Failed to perform SSL handshake";
                title = "SSL Handshake Failed";
            } else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                message = "Non è possibile stabilire un collegamento con il server. Potrebbe trattarsi di un problema di rete, oppure il server in questo momento non è disponibile. Riprova più tardi oppure controlla la connettività del tuo dispositivo.";
                title = "Problema con il collegamento al server";
            } else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                message = "User authentication failed on proxy";
                title = "Proxy Auth Error";
            } else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) {
                message = "Too many redirects";
                title = "Redirect Loop Error";
            } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) {
                message = "Unsupported authentication scheme (not basic or digest)";
                title = "Auth Scheme Error";
            } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                message = "Unsupported URI scheme";
                title = "URI Scheme Error";
            } else if (errorCode == WebViewClient.ERROR_FILE) {
                message = "Generic file error";
                title = "File";
            } else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
                message = "File not found";
                title = "File";
            } else if (errorCode == WebViewClient.ERROR_IO) {
                message = "The server failed to communicate. Try again later.";
                title = "IO Error";
            } else if (errorCode == -9001) {
                // no password available for the login
                message = "Nessuna password inserita. Inserisci una password valida e riprova";
                title = "Accesso non riuscito";
                isAuthError = false;
            }
        }
        builder.setTitle(title);
        builder.setMessage(message);

        if(isAuthError) {
            builder.setPositiveText("Torna alla Home");
        } else {
            builder.setPositiveText("Chiudi");
        }
        final boolean isLoginError = isAuthError;

        // cancelled or ok button click
        builder.setOnPositive(new HostDialog.ButtonClickListener() {
            @Override
            public void onClick(HostDialog dialog, DialogButton which) {
                dialog.dismiss();
                if (isLoginError) {
                    activity.finish();
                }
            }
        });
        // add a close dialog option to show runtime error details
        if (exception != null) {
            builder.setNegativeText("Mostra dettagli");
            builder.setOnNegative(new HostDialog.ButtonClickListener() {
                @Override
                public void onClick(HostDialog dialog, DialogButton which) {
                    // prepare and show an host dialog to show error details
                    HostDialog.DialogContextProvider detailsBuilder = new HostDialog.DialogContextProvider(activity);
                    // add the stackTrace to message details
                    StringWriter errors = new StringWriter();
                    exception.printStackTrace(new PrintWriter(errors));
                    // title and message details errors
                    detailsBuilder.setTitle(exception.getMessage());
                    detailsBuilder.setMessage(errors.toString());
                    // only one option to show, dismiss the current/previous dialog
                    detailsBuilder.setPositiveText("Chiudi");
                    detailsBuilder.setOnPositive(new HostDialog.ButtonClickListener() {
                        @Override
                        public void onClick(HostDialog detailsDialog, DialogButton which) {
                            dialog.dismiss();
                            detailsDialog.dismiss();
                            activity.finish();
                        }
                    });
                    detailsBuilder.show();
                }

            });
        }

        // try to build and show the error dialog
        try {
            // build the dialog
            HostDialog dialog = builder.build();
            // show the dialog only when requested
            if (isMainFrame) {
                dialog.show();
            }
            return dialog;
        } catch (Exception error) {
            Log.e(TAG, "Error on build / show error dialog", error);
            return null;
        }
    }

}
