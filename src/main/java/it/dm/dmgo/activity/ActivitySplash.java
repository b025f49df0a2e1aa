/*
 * Splash screen that either stops the app when no KeyStoreManager is available or opens
 * LoginActivity after a two-second delay. On the normal path it first clears stored deep-link
 * entries. A Timer task then reads the launch intent: for a VIEW intent whose data contains
 * "cod=", the upper-cased text after it is saved as DEEPLINKCODE in PrefsStore before login
 * starts. The task then finishes this activity and cancels its own Timer.
 */
package it.dm.dmgo.activity;

import app.webview.PrefsStore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.ui2.OrientationActivity;
import it.dm.dmgo.DMLauncherApplication;
import it.dm.dmgo.R;
import androidx.startup.AppInitializer;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActivitySplash extends OrientationActivity {
  private static final String logTag = ActivitySplash.class.getSimpleName();
  private Timer launchTimer;

  static String getLogTag() {
    return logTag;
  }

  /**
   * Drops values left from an earlier launch, so DEEPLINKCODE is present only when this intent
   * supplies one.
   */
  private void clearDeepLinkExtras() {
    PrefsStore.getInstance().remove("DEEPLINKCODE");
    PrefsStore.getInstance().remove("CODETMP");
    PrefsStore.getInstance().remove("ORIGINALURL");
  }

  private TimerTask createLaunchTask() {
    return new TimerTask() {
      @Override
      public void run() {
        // Runs on the Timer's own background thread, not the main thread.
        Intent intent = getIntent();
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_VIEW)) {                                             //controllo se proviene da qualche parte
          if (intent.getDataString().contains("cod=")) {                                     // se contiene il codice prendo la stringa dopo "cod=" e la salvo
            // Takes everything after the first "cod=": data "x?cod=ab12" yields "AB12", and any
            // text after the code, including further parameters, is kept too.
            String code = intent.getDataString().substring
                (intent.getDataString().indexOf("cod=") + 4).toUpperCase();
            // Empty when the data ends right after "cod=", in which case nothing is stored.
            if (!code.isEmpty()) {
              PrefsStore.getInstance().putString("DEEPLINKCODE", code);
              Log.i(logTag, "Open DMGO with CODE: " + code);
            }
          }
          intent = new Intent(getApplicationContext(), LoginActivity.class);                 //passa alla pagina di login
          startActivity(intent);
        } else if (action.equals(Intent.ACTION_MAIN))                                        //non arriva da nessuna parte
        {
          // Plain launcher start, so login opens with no code saved.
          intent = new Intent(getApplicationContext(), LoginActivity.class);
          startActivity(intent);
        }
        // Runs for every action, so an intent with any other action closes the splash without
        // opening login.
        finish();
        // the one-shot task is done, so the Timer's thread may end
        launchTimer.cancel();
      }
    };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash);
    Objects.requireNonNull(getSupportActionBar()).setTitle("");
    AppInitializer.getInstance(getApplicationContext());

    // Null means KeyStoreManager.create threw in DMLauncherApplication.onCreate; the dialog cannot
    // be dismissed, and its only button ends the process.
    if (DMLauncherApplication.getKeyManager() == null) {
      String dialogMsg = "Errore durante il recupero/generazione delle chiavi di criptazione" +
          System.lineSeparator() + "Se il problema persiste anche dopo la disintallazione" +
          "/reinstallazione dell'app, contattare l'assistenza";
      Log.d(logTag, "didn't find key store key");
      new AlertDialog.Builder(this)
          .setCancelable(false)
          .setTitle("KeyStore Error")
          .setMessage(dialogMsg)
          .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              System.exit(0);
            }
          })
          .create()
          .show();
    } else {
      Log.d(logTag, "didn't find indication of root");
      clearDeepLinkExtras();
      launchTimer = new Timer();
      // Runs once after 2000 ms; the Timer is kept in a field so the task can cancel it when done.
      launchTimer.schedule(createLaunchTask(), TimeUnit.SECONDS.toMillis(2));
    }
  }
}
