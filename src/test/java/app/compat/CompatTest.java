package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import app.connection.ConnectionTracker;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CompatTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Test
    public void versionThreadAndFolderChecks() throws Exception {
        assertTrue(BuildVersion.isAtLeastO());
        assertTrue(BuildVersion.isAtLeastLollipop());
        assertTrue(MainThread.isMainThread());
        AtomicBoolean onOtherThread = new AtomicBoolean(true);
        Thread thread = new Thread(() -> onOtherThread.set(MainThread.isMainThread()));
        thread.start();
        thread.join();
        assertFalse(onOtherThread.get());
        assertEquals(app.getNoBackupFilesDir(), NoBackupDirs.getNoBackupFilesDir(app));
    }

    @Test
    public void stoppedPackagesAreRecognised() {
        install("com.example.stopped", ApplicationInfo.FLAG_STOPPED);
        install("com.example.running", 0);
        assertTrue(PackageUtils.isPackageStopped(app, "com.example.stopped"));
        assertFalse(PackageUtils.isPackageStopped(app, "com.example.running"));
        assertFalse(PackageUtils.isPackageStopped(app, "com.example.absent"));
    }

    @Test
    public void trackerRefusesAServiceOfAStoppedPackageAndBindsOthers() {
        install("com.example.stopped", ApplicationInfo.FLAG_STOPPED);
        install("com.example.running", 0);
        ConnectionTracker tracker = ConnectionTracker.getInstance();
        Intent stopped = new Intent().setComponent(new ComponentName("com.example.stopped", "com.example.Service"));
        Intent running = new Intent().setComponent(new ComponentName("com.example.running", "com.example.Service"));

        assertFalse(tracker.bindService(app, stopped, connection, Context.BIND_AUTO_CREATE));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(tracker.bindService(app, running, connection, Context.BIND_AUTO_CREATE));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void processNameIsReadFromProc() {
        // the name of this JVM's process, which ProcessUtils reads for the pid it keeps
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        assertTrue(ProcessUtils.getProcessName().contains("java"));
    }
}
