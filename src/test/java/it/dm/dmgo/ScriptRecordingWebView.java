package it.dm.dmgo;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no JavaScript and keeps only the last script: this one keeps every
 * script with its callback, so a test can answer each one as the page would.
 */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {

    private final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    /** Answers the last script that holds the given text with the page's JSON-quoted value. */
    public void answer(String scriptPart, String value) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(scriptPart)) {
                callbacks.get(i).onReceiveValue(value);
                return;
            }
        }
        throw new AssertionError("no script holds " + scriptPart);
    }
}
