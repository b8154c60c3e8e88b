/*
 * Robolectric tests of the main activity's side menu and the screens it opens, with the app
 * started afresh before each test. Tests reach a screen through AppTestSupport.open by its menu
 * label and inspect it through content(), which is the fragment then held in the contents frame.
 * assertSharesTheApp checks that a share button starts a chooser whose wrapped intent's text ends
 * with the app's share URL, and most screens are checked with it. Other tests cover the menu rows
 * and icons, settings and the device id mail, the credits, the applications grid and its
 * launch-or-store choice, in-app and external web pages, the tablet layout and the back-button
 * sequence.
 */
package com.melvarex.controllers;

import static com.melvarex.AppTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.AppTestSupport;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.widget.MaterialDialogView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Set afresh by start() before every test.
     */
    private MainActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    @Before
    public void start() throws Exception {
        activity = AppTestSupport.startApp();
    }

    /**
     * After open() this is the newly shown screen, because each screen replaces the fragment in
     * contents_frame.
     */
    private Fragment content() {
        return activity.getFragmentManager().findFragmentById(R.id.contents_frame);
    }

    private List<String> texts() {
        return AppTestSupport.textsShown(content().getView());
    }

    /**
     * Each call consumes one started intent from the shadow's queue and returns null once none is
     * left, which is what the external web page test relies on.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Clicks the given button on the current screen and unwraps the share intent from the
     * chooser's EXTRA_INTENT.
     */
    private void assertSharesTheApp(int button) {
        content().getView().findViewById(button).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppParameters.SHARE_APP_URL));
    }

    @Test
    public void menuListsTheServerEntriesWithIconsAndACategoryTapShowsItsCatalogue() throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.menu_view_list_view);
        List<MenuEntry> entries = GenericMagDataHolder.getSharedInstance().menuEntries;
        List<String> names = new ArrayList<>();
        // Rows are built through the adapter with no recycled view, so every entry is rendered
        // even if the list has not laid it out.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.menu_title_text_view)).getText().toString());
            ImageView icon = (ImageView) row.findViewById(R.id.icon_image_view);
            int iconId = entries.get(i).getIconResourceId();
            // An icon id of -1 marks an entry without an icon: its image stays INVISIBLE, keeping
            // its space; any other id must be visible and be the drawable's source resource.
            assertEquals(names.get(i), iconId == -1 ? View.INVISIBLE : View.VISIBLE, icon.getVisibility());
            assertTrue(iconId == -1 || iconId == shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(List.of("Éditions", "Hors-série", "Ma bibliothèque", "Abonnements", "Nos applications", "Le site", "La boutique", "Réglages", "À propos"), names);
        assertEquals(R.drawable.editions_btn_selector, entries.get(0).getIconResourceId());
        // The first entry starts out checked.
        assertEquals(0, list.getCheckedItemPosition());

        // Choosing Hors-série opens the contents screen and records "hs" as the selected menu
        // action.
        open("Hors-série", MagContentsScreenFragment.class);
        assertTrue(texts().contains("Hors-série"));
        assertEquals("hs", GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction);
        assertSharesTheApp(R.id.share_button);
    }

    @Test
    public void settingsShowVersionsAndSendTheDeviceIdByEmail() throws Exception {
        // The flag is set only while the screen is built and is reset in finally so a failing open
        // cannot leave it set for later tests. The device label asserted afterwards must therefore
        // have been read when the screen was created.
        AppParameters.IS_MOZZO_READER_DEVICE = true;
        try {
            open("Réglages", SettingsScreenFragment.class);
        } finally {
            AppParameters.IS_MOZZO_READER_DEVICE = false;
        }
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains("Réglages"));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.app_version, "1.0")));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.reader_version, MozzoConsts.VERSION)));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.mozzo_reader_device)));
        assertSharesTheApp(R.id.share_button);

        // The id is set before the tap so the mail body can end with it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        content().getView().findViewById(R.id.send_udid_button).performClick();
        // The earlier share check already consumed the share chooser, so this one is the mail
        // chooser and the message is its EXTRA_INTENT.
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("device-42"));
    }

    @Test
    public void creditsScreenOpens() throws Exception {
        open("À propos", AboutScreenFragment.class);
        assertTrue(texts().toString(), texts().containsAll(List.of(activity.getString(R.string.app_name), activity.getString(R.string.proposed_by))));
        assertSharesTheApp(R.id.share_button_about);
    }

    @Test
    public void associatedApplicationsListWithIconsAndATapLaunchesTheAppOrItsStorePage() throws Exception {
        open("Nos applications", ApplicationsScreenFragment.class);
        final GridView grid = (GridView) content().getView().findViewById(R.id.applications_grid_view);
        // Waits until both apps are listed and the second one's icon has arrived from the server
        // as a bitmap.
        AppTestSupport.waitFor(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1).findViewById(R.id.application_image_view)).getDrawable() instanceof BitmapDrawable, 10000);
        assertTrue(texts().containsAll(List.of("Nos applications", "Melvarex Sport", "Le magazine du sport", "Melvarex Cuisine")));
        assertSharesTheApp(R.id.share_button);

        // No launcher is registered for the first app's package, so its tap opens the store page
        // instead.
        shadowOf(grid).performItemClick(0);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.melvarex.sport", store.getDataString());

        // Registering a launcher activity for this package makes the package manager resolve it,
        // so the tap launches that activity rather than the store.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.melvarex.cuisine");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.melvarex.cuisine";
        info.activityInfo.name = "com.melvarex.cuisine.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, info);
        shadowOf(grid).performItemClick(1);
        assertEquals("com.melvarex.cuisine.Main", nextStarted().getComponent().getClassName());
    }

    @Test
    public void webPageInsideTellsItIsOfflineThenLoadsTheEntryUrlOnRetry() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the real network info to restore it for the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebContentScreenFragment web = open("Le site", WebContentScreenFragment.class);
        final WebView webView = (WebView) web.getView().findViewById(R.id.web_view);
        assertTrue(texts().contains("Le site"));
        // While offline the web view stays hidden and an error dialog explains why.
        assertFalse(webView.isShown());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppTestSupport.textsShown(dialog).contains(activity.getString(R.string.error_no_network)));

        // The network is restored before the retry, and the positive button is reached through the
        // MaterialDialogView that is the first child of the dialog's content.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ((MaterialDialogView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getPositiveButton().performClick();
        // Loading happens asynchronously, so the test waits up to 10 s for a URL before checking
        // visibility.
        AppTestSupport.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
        assertTrue(webView.isShown());
        assertEquals("http://api.publisher.example/files/site.html", shadowOf(webView).getLastLoadedUrl());
        assertSharesTheApp(R.id.share_button);
    }

    @Test
    public void webPageOutsideOpensTheBrowserOnTheEntryUrl() throws Exception {
        // This entry opens outside the app: the tap closes the sliding menu and starts a browser
        // view intent on the entry URL with its query.
        AppTestSupport.menu("La boutique");
        AppTestSupport.waitFor(() -> !MainFragment.getSlidingMenu().isMenuShowing(), 5000);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://api.publisher.example/files/site.html?shop", browser.getDataString());
        // closing the menu later must not open the browser again
        content().getView().findViewById(R.id.open_menu_button).performClick();
        // Back closes the menu that the button opened, and idle() runs any pending work before
        // checking that nothing else was started.
        activity.onBackPressed();
        AppTestSupport.idle();
        assertNull(nextStarted());
    }

    /**
     * With a large landscape screen there is no sliding menu. The menu list stays visible beside
     * every screen and no open-menu button is shown anywhere.
     */
    @Test
    @Config(qualifiers = "sw800dp-land")
    public void tabletInLandscapeShowsTheMenuBesideTheContentsAndKeepsIt() throws Exception {
        assertNull(MainFragment.getSlidingMenu());
        View menu = activity.findViewById(R.id.menu_view_list_view);
        assertTrue(menu.isShown() && texts().contains("Mars 2015"));
        open("Ma bibliothèque", LibraryScreenFragment.class);
        assertTrue(menu.isShown() && texts().contains(activity.getString(R.string.empty_library_title)));
        // Scans every view in the window, not only the contents fragment.
        assertTrue(AppTestSupport.views(AppTestSupport.root(activity), View.class, new ArrayList<View>()).stream().noneMatch(
                view -> view.getId() == R.id.open_menu_button && view.isShown()));
    }

    @Test
    public void backClosesTheMenuThenWarnsThenLeaves() throws Exception {
        // First back closes the open menu, the second only shows the exit toast, and only the
        // third finishes the activity.
        content().getView().findViewById(R.id.open_menu_button).performClick();
        activity.onBackPressed();
        assertFalse(MainFragment.getSlidingMenu().isMenuShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_toast_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
