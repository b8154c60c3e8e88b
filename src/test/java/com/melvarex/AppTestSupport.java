package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.melvarex.homemagazine.GCMHandler;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.utils.BookmarksManager;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.PreviewManager;
import com.melvarex.utils.SecureDataHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Starts the stand-in server and the app as the program starts them, and does the host's part. */
public final class AppTestSupport {

    private static Process server;

    private AppTestSupport() {
    }

    /** Starts stubs/server/PublisherServer when nothing listens on its port yet. */
    public static synchronized void startServer() throws Exception {
        if (serverIsUp())
            return;
        server = new ProcessBuilder("java", "stubs/server/PublisherServer.java", "stubs/server/data")
                .redirectErrorStream(true).redirectOutput(File.createTempFile("server", ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(AppTestSupport::stopServer));
        for (int i = 0; i < 200 && !serverIsUp(); i++)
            Thread.sleep(100);
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.descendants().forEach(ProcessHandle::destroy);
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException ignored) {
            }
            server = null;
        }
    }

    private static boolean serverIsUp() {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** What the server recorded (GET /_stub/log), one JSON object a line. */
    public static String serverLog() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.publisher.example/_stub/log").openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** Joins the billing stand-in to the app's bindService, as the device's Play store would. */
    public static void bindBilling() {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn.reset();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BillingServiceStandIn.class),
                Robolectric.buildService(BillingServiceStandIn.class).create().get().onBind(null));
    }

    /** Creates the services the app asked Android to start. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper and the host's part until the condition holds. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** The app's singletons outlive Robolectric's per-test application: begin them again, as a new process does. */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {SecureDataHandler.class, IssueAccessFacade.class, PreviewManager.class, GCMHandler.class, BookmarksManager.class})
            for (Field field : type.getDeclaredFields())
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
    }

    /** Starts MainActivity as Android does, in a new process, and waits until a content screen shows. */
    public static MainActivity startApp() throws Exception {
        newProcess();
        bindBilling();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getFragmentManager().findFragmentById(com.melvarex.homemagazine.R.id.contents_frame) != null
                && activity.getFragmentManager().findFragmentById(com.melvarex.homemagazine.R.id.contents_frame).getView() != null, 20000);
        return activity;
    }

    /** The views of a type under a view (the view itself included), in layout order, added to found. */
    public static <T> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /** The texts shown under a view, in layout order. */
    public static List<String> textsShown(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
