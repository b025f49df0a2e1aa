/*
 * Application subclass that, at process start, publishes itself and a KeyStoreManager through
 * static getters. If creating the manager throws, the manager stays null and the error is only
 * logged.
 */
package it.dm.dmgo;

import T0.KeyStoreManager;

import android.app.Application;
import android.util.Log;

public class DMLauncherApplication extends Application {
  private static DMLauncherApplication instance;
  private static KeyStoreManager keyManager;
  private static String logTag = DMLauncherApplication.class.getSimpleName();

  public static DMLauncherApplication getInstance() {
    return instance;
  }

  public static KeyStoreManager getKeyManager() {
    return keyManager;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    instance = (DMLauncherApplication) getApplicationContext();

    // A null manager is what ActivitySplash checks before showing its key-store error dialog and
    // exiting.
    try {
      keyManager = KeyStoreManager.create(instance, getPackageName());
    } catch (Exception e) {
      Log.e(logTag, "Error loading keys from keystore", e);
    }

    Log.i(logTag, "Start Applicazione");
  }
}
