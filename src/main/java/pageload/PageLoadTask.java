package pageload;

import app.webview.ErrorDialogs;
import app.webview.Timeouts;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.format.Time;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.dm.dmgo.activity.WebViewActivity;

/**
 * Watches page loading from a background thread by polling the static WebViewActivity.progress.
 * The result is either "PAGE_LOADED" or "CONNECTION_TIMEOUT".
 */
public class PageLoadTask extends AsyncTask<Void, Void, String> {

    private Activity activity = null;
    private WebView webView = null;
    /**
     * Set in onPreExecute, so the timeout is measured from task start, not from construction.
     */
    private Time loadStartTime = new Time();
    private Time currentTime = new Time();
    private boolean pageLoaded = false;

    public PageLoadTask(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = "UNKNOWN";
        // poll until the page reports full progress or the timeout has passed
        while(!pageLoaded) {
            currentTime.setToNow();
            // Both times use the same ignoreDst flag, so their difference stays consistent.
            long current = currentTime.toMillis(true);
            long loadStart = loadStartTime.toMillis(true);
            long diff = current - loadStart;

            // A timeout counts only while progress is below 100. Once the page reaches 100, the
            // loop ends with "PAGE_LOADED".
            if(WebViewActivity.progress != 100 && diff > Timeouts.TIMEOUT_MS) {
                return "CONNECTION_TIMEOUT";
            }

            if(WebViewActivity.progress == 100) {
                pageLoaded = true;
                result = "PAGE_LOADED";
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    /**
     * This will handle the result of the loading operation.
     * On a timeout an error is shown and loading is stopped.
     * @param result The result code coming from doInBackground method
     * */
    protected void handleResult(String result) {
        // Runs on the UI thread. Only the timeout result triggers any action.
        if("CONNECTION_TIMEOUT".equalsIgnoreCase(result)) {
            //Timed out - show an error dialog and stop loading
            ErrorDialogs.showError(activity, WebViewClient.ERROR_TIMEOUT, true);
            webView.stopLoading();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loadStartTime.setToNow();
    }
}
