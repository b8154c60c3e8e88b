/*
 * Robolectric tests of the account flows: kiosk login and logout, editor subscription connect and
 * disconnect, and store subscriptions. They drive the app through its sliding menu, dialogs and
 * the fragment in the contents frame. Results are checked on screen, in toasts and started
 * intents, in the test server's request log and in the encrypted app data. The server starts once
 * per class, and each test starts the app itself. restart waits until the encrypted data holds a
 * value, checks the value is not readable in the raw file, then starts a new app instance. This
 * shows what survives a restart. The other helpers read the current content fragment, collect the
 * texts it shows and click views by id or by text.
 */
package com.melvarex.controllers;

import static com.melvarex.AppTestSupport.idle;
import static com.melvarex.AppTestSupport.logSince;
import static com.melvarex.AppTestSupport.open;
import static com.melvarex.AppTestSupport.textsShown;
import static com.melvarex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.melvarex.AppTestSupport;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.Utils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Set by each test and replaced by restart. Every helper reads whichever instance is current.
     */
    private MainActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before the first test of the class, so all tests share one server and its
        // request log.
        AppTestSupport.startServer();
    }

    /** Restart: once the encrypted file holds what the user did, a new process (startApp) starts the app again. */
    private void restart(String expectedOnDisk) throws Exception {
        // The app's encrypted data file, named app_data under JSON_FILES_PATH.
        File file = new File(AppParameters.JSON_FILES_PATH, "app_data");
        // Polls for up to 10 s until the decrypted content contains the value. This proves the
        // user's action was saved before the new process starts.
        waitFor(() -> {
            try {
                return file.exists() && FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, "app_data").contains(expectedOnDisk);
            } catch (IOException beingWritten) {
                return false; // the app writes the file in place: read it again once written
            }
        }, 10000);
        // ISO-8859-1 maps every byte to one character, so the raw file converts to text without
        // loss. The check shows the value is not stored in clear.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains(expectedOnDisk));
        // Starts a new app instance, and the following assertions run against it.
        activity = AppTestSupport.startApp();
    }

    private Fragment content() {
        // Gives null before a fragment is attached. waitForContent relies on isInstance being
        // false for null.
        return activity.getFragmentManager().findFragmentById(R.id.contents_frame);
    }

    private List<String> texts() {
        return textsShown(content().getView());
    }

    private void waitForContent(Class<?> type) throws Exception {
        // Waits for both the fragment type and its view, for up to 20 s, because helpers call
        // getView() on the result.
        waitFor(() -> type.isInstance(content()) && content().getView() != null, 20000);
    }

    /** Opens the side menu and gives the texts it shows. */
    private List<String> drawer() throws Exception {
        // Opening the menu and letting the looper run makes its views laid out and shown before
        // their texts are read.
        MainFragment.getSlidingMenu().showMenu();
        idle();
        return textsShown(activity.findViewById(R.id.menu_frame));
    }

    private void click(int id) throws Exception {
        // The id must belong to the current content fragment's view. idle() then runs the
        // main-looper work the click queued.
        content().getView().findViewById(id).performClick();
        idle();
    }

    /** The text under the cover titled so, in the catalogue shown. */
    private String stateOf(String title) {
        // Relies on textsShown returning texts in screen order, with a cover's state text coming
        // right after its title.
        List<String> texts = texts();
        return texts.get(texts.indexOf(title) + 1);
    }

    /**
     * Clicking login_text_view opens the login dialog. The toast is reset first, so a later wait
     * only sees the toast from this attempt. The dialog is returned so a caller can check whether
     * it stays open.
     */
    private Dialog kioskLogin(String login, String password) throws Exception {
        MainFragment.getSlidingMenu().showMenu();
        activity.findViewById(R.id.login_text_view).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        ((EditText) popup.findViewById(R.id.email_edit_text)).setText(login);
        ((EditText) popup.findViewById(R.id.password_edit_text)).setText(password);
        popup.findViewById(R.id.validate_button).performClick();
        return popup;
    }

    @Test
    public void kioskLoginOpensTheKioskLogoutRemovesItAndTheLoginIsKept() throws Exception {
        activity = AppTestSupport.startApp();
        kioskLogin("acme", "acme2015");
        waitForContent(CorporateContentsScreenFragment.class);
        // The list of texts is the failure message, to show what was on screen.
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Kiosque ACME", "Journal interne, mars 2015", "Rapport annuel 2014")));
        // Since 0 covers the whole log. The kiosk contents must have been fetched with the login
        // as kiosqueId.
        assertTrue(logSince(0).contains("\"path\":\"/v1.1/fetchContents\",\"params\":{\"kiosqueId\":\"acme\""));
        // The kiosk entry appears above Éditions at the top of the drawer.
        assertEquals(Arrays.asList("Kiosque ACME", "Éditions"), drawer().subList(0, 2));
        Fragment kiosk = content();
        // Closing the menu must not reload the kiosk. The same fragment instance must stay, and no
        // request after this moment may name a kiosqueId. The one-second sleep between two idle()
        // calls leaves time for any such request to reach the log.
        long since = System.currentTimeMillis();
        MainFragment.getSlidingMenu().showContent();
        idle();
        Thread.sleep(1000);
        idle();
        assertTrue(kiosk == content() && !logSince(since).contains("kiosqueId"));

        // After login, the last drawer entry becomes logout. Clicking it brings back the magazine
        // catalogue and the corporate connect entry.
        assertEquals(activity.getString(R.string.logout), drawer().get(drawer().size() - 1));
        activity.findViewById(R.id.login_text_view).performClick();
        waitForContent(MagContentsScreenFragment.class);
        assertTrue(texts().contains("Mars 2015"));
        assertEquals(Arrays.asList("Éditions", activity.getString(R.string.corporate_connect)), Arrays.asList(drawer().get(0), drawer().get(drawer().size() - 1)));

        // Waits for the password in the encrypted data. After the restart the login dialog opens
        // with the login already filled in.
        restart("acme2015");
        MainFragment.getSlidingMenu().showMenu();
        activity.findViewById(R.id.login_text_view).performClick();
        assertEquals("acme", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.email_edit_text)).getText().toString());
    }

    @Test
    public void kioskLoginWithAWrongPasswordShowsTheErrorAndAddsNothing() throws Exception {
        activity = AppTestSupport.startApp();
        List<String> menu = drawer();
        // With a wrong password the toast reports the failure, the dialog stays open, the drawer
        // lists the same entries as before and no kiosk connection is recorded.
        Dialog popup = kioskLogin("acme", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        assertEquals(menu, drawer());
        assertFalse(SecureDataHandler.getSecureDataHandler().isConnectedToKiosque());
    }

    @Test
    public void kioskContentsSortByDateAndNameSearchAndDownloadUnderTheLoginsFolder() throws Exception {
        activity = AppTestSupport.startApp();
        kioskLogin("acme", "acme2015");
        waitForContent(CorporateContentsScreenFragment.class);
        // Titles named by date. By name the order is Bilan, Journal, Rapport, that is middle,
        // newest, oldest.
        String newest = "Journal interne, mars 2015", middle = "Bilan social, février 2015", oldest = "Rapport annuel 2014";

        // Each button toggles its order. The first date click lists newest first and the second
        // reverses it. The first name click gives descending names (oldest, newest, middle) and
        // the second gives ascending ones.
        click(R.id.sort_by_date_button);
        assertEquals(Arrays.asList(newest, middle, oldest), issuesShown());
        click(R.id.sort_by_date_button);
        assertEquals(Arrays.asList(oldest, middle, newest), issuesShown());
        click(R.id.sort_by_name_button);
        assertEquals(Arrays.asList(oldest, newest, middle), issuesShown());
        click(R.id.sort_by_name_button);
        assertEquals(Arrays.asList(middle, newest, oldest), issuesShown());

        // The first click shows the search field. The lowercase "bilan" matches "Bilan social",
        // and the second click hides the search and shows all three again.
        click(R.id.search_button);
        ((EditText) content().getView().findViewById(R.id.search_edit_text)).setText("bilan");
        assertEquals(Arrays.asList(middle), issuesShown());
        click(R.id.search_button);
        assertEquals(3, issuesShown().size());

        // Kiosk downloads go into a folder named by the MD5 of the login, not into the issues
        // root.
        clickText(oldest);
        clickText(activity.getString(R.string.download));
        File folder = new File(AppParameters.ISSUE_FILES_PATH, Utils.md5("acme"));
        // The cover's label turns to Read once the download ends, which can take up to 30 s.
        waitFor(() -> texts().contains(activity.getString(R.string.read)), 30000);
        assertTrue(new File(folder, "acme201501.mz").exists());
        assertFalse(new File(AppParameters.ISSUE_FILES_PATH, "acme201501.mz").exists());
    }

    private void openEditorSection() throws Exception {
        open("Abonnements", SubscriptionScreenFragment.class);
        click(R.id.editor_subscription_button);
    }

    /**
     * The connect button is enabled only once both the login and the password are filled. The
     * toast is reset so the wait catches the server's reply to this attempt.
     */
    private void editorConnect(String login, String password) throws Exception {
        View view = content().getView();
        View connect = view.findViewById(R.id.connect_to_editor_button);
        assertFalse(connect.isEnabled());
        ((EditText) view.findViewById(R.id.login_edit_text)).setText(login);
        assertFalse(connect.isEnabled());
        ((EditText) view.findViewById(R.id.password_edit_text)).setText(password);
        assertTrue(connect.isEnabled());
        ShadowToast.reset();
        connect.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
    }

    @Test
    public void editorConnectOwnsTheSubscriptionsIssuesAcrossARestartUntilDisconnect() throws Exception {
        activity = AppTestSupport.startApp();
        // Before connecting, February shows a price. After connecting and restarting, both it and
        // March show Download.
        assertTrue(stateOf("Février 2015").endsWith("€"));
        openEditorSection();
        editorConnect("abonne@melvarex.example", "abonne2015");
        assertEquals("Bienvenue, abonné !", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.disconnect), ((TextView) content().getView().findViewById(R.id.connect_to_editor_button)).getText().toString());

        // Waits for the saved password. The editor section then still shows the login and offers
        // Disconnect.
        restart("abonne2015");
        assertEquals(activity.getString(R.string.download), stateOf("Février 2015"));
        assertEquals(activity.getString(R.string.download), stateOf("Mars 2015"));
        openEditorSection();
        assertTrue(texts().containsAll(Arrays.asList("abonne@melvarex.example", activity.getString(R.string.disconnect))));
        // Disconnecting relabels the button Connect, and February shows its price again.
        click(R.id.connect_to_editor_button);
        assertEquals(activity.getString(R.string.connect), ((TextView) content().getView().findViewById(R.id.connect_to_editor_button)).getText().toString());
        open("Éditions", MagContentsScreenFragment.class);
        assertTrue(stateOf("Février 2015").endsWith("€"));
    }

    @Test
    public void editorConnectWithWrongCredentialsShowsTheServersMessageAndLinksOpenTheirPages() throws Exception {
        activity = AppTestSupport.startApp();
        openEditorSection();
        editorConnect("abonne@melvarex.example", "wrong");
        // The server's error text is shown as it was received.
        assertEquals("Identifiant ou mot de passe incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(SecureDataHandler.getSecureDataHandler().isConnectedToEditorSubscription());

        // Both links start ACTION_VIEW intents. The query suffix tells the forgotten-password page
        // from the sign-up page.
        click(R.id.forgotten_password_text_view);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("site.html?password"));
        click(R.id.create_account_button);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("site.html?subscribe"));
    }

    /**
     * Clicks the list row at that position and returns the purchase request the app then launched.
     * The position must be a row that is currently laid out, since getChildAt sees only those.
     */
    private ShadowActivity.IntentSenderRequest subscribe(int position) throws Exception {
        open("Abonnements", SubscriptionScreenFragment.class);
        ListView list = (ListView) content().getView().findViewById(R.id.subscriptions_list_view);
        list.performItemClick(list.getChildAt(position), position, 0);
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    @Test
    public void storeSubscriptionsShowTheirPrices() throws Exception {
        activity = AppTestSupport.startApp();
        open("Abonnements", SubscriptionScreenFragment.class);
        List<String> texts = texts();
        // Each subscription's name is followed on screen by its price.
        for (String name : Arrays.asList(activity.getString(R.string.subscription_one_month), activity.getString(R.string.subscription_one_year)))
            assertTrue(texts.toString(), texts.get(texts.indexOf(name) + 1).endsWith("€"));
    }

    @Test
    public void aStoreSubscriptionBoughtGetsItsDatesFromTheServerAndOwnsItsIssuesAcrossARestart() throws Exception {
        // The app checks purchase signatures against this public key, so it is set before the app
        // starts. markBought signs the purchase data with the private key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        AppParameters.BASE_64_ENCODED_PUBLIC_KEY = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        activity = AppTestSupport.startApp();
        long since = System.currentTimeMillis();

        ShadowActivity.IntentSenderRequest purchase = subscribe(0);
        Intent bought = BillingServiceStandIn.markBought("subs", "com.melvarex.sub.monthly", keys.getPrivate());
        // Delivers the signed purchase to the activity as the billing flow's result.
        shadowOf(activity).callOnActivityResult(purchase.requestCode, Activity.RESULT_OK, bought);
        // The order id is read from the signed purchase data. Waiting for it in the log shows the
        // purchase reached the server.
        String order = new JSONObject(bought.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
        waitFor(() -> logSince(since).contains("\"orderId\":\"" + order + "\""), 10000);
        // The subscription is logged with its product id and item type "2".
        assertTrue(logSince(since).contains("\"productId\":\"com.melvarex.sub.monthly\",\"itemType\":\"2\""));

        // Waits for the saved subscription list. After the restart March is owned and
        // downloadable, while February still shows a price.
        restart("storeSubscriptionsList");
        assertEquals(activity.getString(R.string.download), stateOf("Mars 2015"));
        assertTrue(stateOf("Février 2015").endsWith("€"));
    }

    private void clickText(String text) throws Exception {
        // Walks up from the matching text to the nearest ancestor with a click listener, since
        // rows rather than their labels usually handle clicks.
        View view = find(content().getView(), text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private View find(View view, String text) {
        // Depth-first search that returns the first shown TextView whose text equals the given
        // text exactly, or null.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private List<String> issuesShown() throws Exception {
        // Runs pending UI work first so a re-sort or filter has been applied. It keeps the texts
        // containing 2014 or 2015, in screen order.
        idle();
        List<String> issues = new ArrayList<>();
        for (String text : texts())
            if (text.matches(".*(201[45]).*"))
                issues.add(text);
        return issues;
    }
}
