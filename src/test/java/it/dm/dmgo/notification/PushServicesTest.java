/*
 * Checks the push-message and token-refresh services by delivering Firebase intents the way the
 * platform would. deliver resolves the single service that the app's manifest registers for the
 * action, loads it by class name, and runs create plus one start command. The assertions then
 * read, in order, what those services wrote through ShadowLog under the tags NotificationService
 * and NotificationInstService.
 */
package it.dm.dmgo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        // Only the message text is kept, in logged order, so tests can compare exact strings.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Starts the service that the manifest names for the event, as the push service would. */
    private static void deliver(Intent event) throws Exception {
        // setPackage restricts resolution to this app. Exactly one service must match, so a second
        // registration for the action fails the test.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(event).setPackage("it.dm.dmgo"), 0);
        assertEquals(1, services.size());
        Class<?> service = Class.forName(services.get(0).serviceInfo.name);
        // create then startCommand hand the intent to the service as the system would, with flags
        // 0 and start id 1.
        Robolectric.buildService(service.asSubclass(android.app.Service.class), event).create().startCommand(0, 1);
    }

    @Test
    public void messageLogsSenderDataAndBody() throws Exception {
        // Extras other than from and the gcm.notification keys are expected to form the data
        // payload. kind=news therefore shows up as the map, and the body key as the notification
        // body.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-1")
                .putExtra("kind", "news").putExtra("gcm.notification.body", "Hello"));

        List<String> logs = logged("NotificationService");
        assertEquals("From: sender-1", logs.get(0));
        assertEquals("Message data payload: {kind=news}", logs.get(1));
        assertEquals("Message Notification Body: Hello", logs.get(2));
    }

    @Test
    public void messageWithoutPayloadLogsOnlyTheSender() throws Exception {
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-2"));

        // With no payload or notification extras, only the sender line is logged.
        assertEquals(List.of("From: sender-2"), logged("NotificationService"));
    }

    @Test
    public void tokenRefreshLogsTheToken() throws Exception {
        deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));

        // The expected text is built from the same token the service reads, so the test does not
        // depend on the token's value.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(logged("NotificationInstService").contains("Refreshed token: " + token));
    }
}
