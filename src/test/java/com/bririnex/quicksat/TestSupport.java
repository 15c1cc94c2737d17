package com.bririnex.quicksat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.ws.ServiceManagerFacadeImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.concurrent.Callable;

import stub.server.StandInServer;

/**
 * Shared by the tests: a fresh app state per test, the stand-in server, and waiting for the
 * app's background threads.
 */
public class TestSupport {

    private static StandInServer server;

    /**
     * The app keeps its state in singletons, which outlive a Robolectric test: drop them.
     */
    public static void resetApp() throws Exception {
        clear(AppPreferenceManager.class, "localManagerInstance");
        clear(Installation.class, "instance");
        clear(ServiceManagerFacadeImpl.class, "instance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Starts the stand-in server on the port SERVER_URL names, once for all tests. A port already
     * taken is another run's stand-in, which answers the same.
     */
    public static synchronized void startServer() throws IOException {
        if (server == null) {
            try {
                server = StandInServer.start(StandInServer.DEFAULT_PORT);
            } catch (BindException e) {
                System.out.println("Stand-in server already running on " + StandInServer.DEFAULT_PORT);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, while background threads do their work.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }
}
