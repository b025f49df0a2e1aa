package it.dm.dmgo.notification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationInstanceService extends FirebaseInstanceIdService {

    /**
     * Firebase calls this whenever the instance ID token is created or rotated, so it can run more
     * than once.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d("NotificationInstService", "Refreshed token: " + refreshedToken);

        //send token to server
        sendTokenToServer(refreshedToken);
    }

    // Currently does nothing with the token.
    private void sendTokenToServer(String token) {
    }
}
