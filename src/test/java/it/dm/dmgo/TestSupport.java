package it.dm.dmgo;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import restserver.RestServer;

/**
 * Helpers for the tests: the REST stand-in on loopback, waiting for the app's network callbacks,
 * and resetting the app's static fields as a new process would have them.
 */
public final class TestSupport {

    private static RestServer server;

    private TestSupport() {
    }

    /** Points the app at a loopback port where nothing listens. */
    public static void stopServer() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            System.setProperty(RestServer.URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + RestServer.PATH);
        }
    }

    /** Starts the REST stand-in once and points the app at it. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = RestServer.start(0);
        }
        System.setProperty(RestServer.URL_PROPERTY, server.baseUrl());
    }

    /** Gives the device strong biometrics that can authenticate, or none. */
    public static void strongBiometrics(boolean available) {
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ShadowBiometricManager shadow = Shadow.extract(manager);
        shadow.setCanAuthenticate(available);
        shadow.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A private field's value, for the parts the app keeps to itself (a scanner's camera). */
    public static Object field(Object owner, String name) {
        try {
            return declared(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            return declared(type, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            declared(type, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
