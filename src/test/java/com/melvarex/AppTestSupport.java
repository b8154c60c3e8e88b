package com.melvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.controllers.FCReadActivity;
import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.DownloadService;
import com.melvarex.homemagazine.GCMHandler;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.utils.BookmarksManager;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.PreviewManager;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.views.IssueViewCover;
import com.melvarex.widget.MaterialDialogView;
import com.slidingmenu.lib.SlidingMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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

    /** What the server keeps at /_stub/log or /_stub/state. */
    public static String stub(String what) throws Exception {
        try (InputStream in = new URL("http://api.publisher.example/_stub/" + what).openStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** The requests the server recorded from that time on, one JSON object a line. */
    public static String logSince(long time) throws Exception {
        StringBuilder log = new StringBuilder();
        for (String line : stub("log").split("\n"))
            if (line.startsWith("{\"time\":") && Long.parseLong(line.substring(8, line.indexOf(','))) >= time)
                log.append(line).append('\n');
        return log.toString();
    }

    /** Installs the billing stand-in as the device's Play store would, and joins it to the app's bindService. */
    public static void bindBilling() {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn.reset();
        ComponentName standIn = new ComponentName(app, BillingServiceStandIn.class);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(standIn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(standIn, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(standIn, Robolectric.buildService(BillingServiceStandIn.class).create().get().onBind(null));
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
        lastTouch = 0; // each test's clock starts again
    }

    public static MainActivity activity;

    /** Launches MainActivity as Android does, in a new process. */
    public static MainActivity launch() throws Exception {
        newProcess();
        bindBilling();
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static boolean contentShows(Activity activity) {
        android.app.Fragment content = activity.getFragmentManager().findFragmentById(R.id.contents_frame);
        return content != null && content.getView() != null;
    }

    /** Launches the app and waits until a content screen shows. */
    public static MainActivity startApp() throws Exception {
        final MainActivity started = launch();
        waitFor(() -> contentShows(started), 20000);
        return started;
    }

    public static void idle() throws Exception {
        waitFor(() -> true, 0);
    }

    /** Taps the menu entry of that name, the menu first opened with the screen's button where it slides over the screen. */
    public static void menu(String name) throws Exception {
        SlidingMenu sliding = MainFragment.getSlidingMenu();
        if (sliding != null) {
            tap(activity.getFragmentManager().findFragmentById(R.id.contents_frame).getView().findViewById(R.id.open_menu_button));
            assertTrue(sliding.isMenuShowing());
        }
        int position = 0;
        while (!GenericMagDataHolder.getSharedInstance().menuEntries.get(position).entryName.equals(name))
            position++;
        final int entry = position;
        final ListView list = (ListView) activity.findViewById(R.id.menu_view_list_view);
        list.setSelection(entry);
        waitFor(() -> list.getFirstVisiblePosition() <= entry && entry <= list.getLastVisiblePosition(), 2000);
        list.performItemClick(list.getChildAt(entry - list.getFirstVisiblePosition()), entry, 0);
        idle();
    }

    /** Taps the menu entry and waits until its screen shows, the sliding menu closed. */
    public static <T extends android.app.Fragment> T open(String name, final Class<T> screen) throws Exception {
        menu(name);
        waitFor(() -> screen.isInstance(activity.getFragmentManager().findFragmentById(R.id.contents_frame)) && contentShows(activity)
                && (MainFragment.getSlidingMenu() == null || !MainFragment.getSlidingMenu().isMenuShowing()), 20000);
        return screen.cast(activity.getFragmentManager().findFragmentById(R.id.contents_frame));
    }

    public static void tap(View view) throws Exception {
        assertTrue(view.performClick());
        idle();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The cover of the issue of that description, on the screen shown. */
    public static IssueViewCover cover(String description) {
        for (IssueViewCover cover : views(root(activity), IssueViewCover.class, new ArrayList<IssueViewCover>()))
            if (description.equals(text(cover, R.id.cover_title_text_view)))
                return cover;
        throw new AssertionError("no cover " + description);
    }

    /** A button of the issue's details. */
    public static TextView button(int id) {
        return (TextView) activity.findViewById(R.id.issue_layout).findViewById(id);
    }

    public static List<String> dialogTexts() {
        return textsShown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static MaterialDialogView latestDialogView() {
        ViewGroup content = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        return (MaterialDialogView) content.getChildAt(0);
    }

    public static void confirm() throws Exception {
        assertTrue(latestDialogView().getPositiveButton().performClick());
    }

    public static void decline() throws Exception {
        assertTrue(latestDialogView().getNegativeButton().performClick());
    }

    public static File file(String name) {
        return new File(AppParameters.ISSUE_FILES_PATH, name);
    }

    /** An issue left on the device by an earlier run: its MZ and description, all parts as of the given time. */
    public static void install(String contentId, String description, long timestamp) throws Exception {
        file("").mkdirs();
        Files.copy(new File("stubs/server/data/files/sample/issue.mz").toPath(), file(contentId + ".mz").toPath());
        FileProxy.saveClearDataInLocalFile(AppParameters.ISSUE_FILES_PATH, contentId + ".json", "{isFree:true,contentId:" + contentId
                + ",description:'" + description + "',documentTimestamp:" + timestamp + ",enrichmentsTimestamp:" + timestamp + ",reflowTimestamp:" + timestamp + "}");
    }

    /** The download queue an interrupted run left behind: the document of one issue. */
    public static void leaveQueue(String fields) {
        FileProxy.saveEncyptedDataInLocalFile(AppParameters.JSON_FILES_PATH, DownloadService.QUEUE_DUMP_FILE_NAME,
                "{issue_queue:[{isFree:true,documentSize:14478,partsToDownload:[DOCUMENT]," + fields + "}]}");
    }

    public static ServerSocket stall;

    /** A document server that sends the start of a document, then nothing until released. */
    public static String stalledDocument() throws IOException {
        ServerSocket server = stall = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            List<Socket> held = new ArrayList<>();
            try {
                while (true) {
                    held.add(server.accept());
                    held.get(held.size() - 1).getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 14478\r\n\r\n" + "x".repeat(100)).getBytes());
                }
            } catch (IOException closed) {
                for (Socket socket : held)
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
            }
        }).start();
        return "'http://127.0.0.1:" + server.getLocalPort() + "/issue.mz'";
    }

    /** Ends the stalled download, and waits until the queue is empty. */
    public static void releaseStall() throws Exception {
        if (stall != null) {
            stall.close();
            stall = null;
            waitFor(() -> IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty(), 10000);
        }
    }

    /** The reader's intent that the main activity started. */
    public static Intent readerIntent() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 10000);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(103, started.requestCode);
        assertEquals(FCReadActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private static ActivityController<FCReadActivity> opened;
    private static long lastTouch;

    /** Creates the reader from the intent the host recorded, as Android does, and waits until its page shows. */
    public static FCReadActivity reader(Activity host) throws Exception {
        ShadowActivity shadow = shadowOf(host);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 10000);
        final FCReadActivity reader = (opened = Robolectric.buildActivity(FCReadActivity.class, shadow.getNextStartedActivityForResult().intent)).setup().get();
        waitFor(() -> reader.controller.magView != null && reader.controller.magView.getWidth() > 0, 5000);
        View tutorialOk = reader.findViewById(R.id.popup_button);
        if (tutorialOk.isShown())
            tutorialOk.performClick(); // the first opening explains the article mode
        idle(500);
        return reader;
    }

    /** Installs the sample issue and opens it from the main activity through ReadIssueCommand. */
    public static FCReadActivity openSample() throws Exception {
        MainActivity main = launch();
        runStartedServices();
        // held until the reader opens, as the app's callers hold theirs: the update check keeps only a weak reference
        ReadIssueCommand command = new ReadIssueCommand(main);
        command.execute(SampleIssue.install(SampleIssue.ID), ReadIssueCommand.IssuePlayMode.STANDARD, null);
        FCReadActivity reader = reader(main);
        java.lang.ref.Reference.reachabilityFence(command);
        return reader;
    }

    /** Lets the start-up of the app launched last finish, so that none of its work lands in the next test. */
    public static void finishStartUp() throws Exception {
        final MainActivity main = activity;
        if (main != null)
            waitFor(() -> main.getFragmentManager().findFragmentById(R.id.contents_frame) != null, 20000);
        activity = null;
    }

    public static void closeReader() {
        opened.pause().stop().destroy();
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** One finger down at the first point, moving through the others and up at the last, 40 ms apart. */
    public static void touch(Activity a, float[]... points) {
        long t = lastTouch = Math.max(SystemClock.uptimeMillis(), lastTouch);
        lastTouch += 40 * points.length + 20;
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, action, points[i][0], points[i][1], 0));
        }
    }

    /** Taps the page at page coordinates (px of the MZ page) and waits until the tap is confirmed as single. */
    public static void tapPage(FCReadActivity reader, int x, int y) {
        MozzoMagView m = reader.controller.magView;
        int[] at = new int[2];
        m.getLocationOnScreen(at);
        float[] p = {at[0] + ((m.getWidth() - m.magWidth) >> 1) + m.shiftX + x * m.m_wRatioForPicto,
                at[1] + ((m.getHeight() - m.magHeight) >> 1) + m.shiftY + y * m.m_hRatioForPicto};
        touch(reader, p, p);
        for (int step = 0; step < 10; step++) { // the reader lays its components out at most every 35 ms of wall-clock time
            java.util.concurrent.locks.LockSupport.parkNanos(40_000_000L);
            idle(40);
        }
    }

    public static int centerColor(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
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
