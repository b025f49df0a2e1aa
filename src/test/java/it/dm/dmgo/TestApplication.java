package it.dm.dmgo;

import androidx.core.content.FileProvider;

import app.webview.PrefsStore;

import java.util.Map;

import keystore.AndroidKeyStoreProvider;

/**
 * The app as the host starts it here: the keystore stand-in is installed before the app's
 * onCreate, and each test's app starts with no singletons left from the previous one.
 */
public class TestApplication extends DMLauncherApplication {

    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        TestSupport.setStatic(PrefsStore.class, "instance", null);
        // FileProvider keeps the storage roots of the first test that used it
        ((Map<?, ?>) TestSupport.getStatic(FileProvider.class, "sCache")).clear();
        super.onCreate();
    }
}
