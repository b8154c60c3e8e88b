/*
 * Tests three parts of the app: SecureDataHandler's rules for when an issue is owned,
 * DownloadService's queue order, and the scan in IssuesOnStorageManager that decides which stored
 * issues count as on the device. Before each test, AppTestSupport.newProcess resets the process
 * state and a fresh BillingManager goes into the shared data holder. After each test, the two
 * AppParameters flags that the ownership test changes are set back to false.
 */
package com.melvarex.utils;

import static com.melvarex.utils.IssueAccessFacade.DownloadPriority.HIGH;
import static com.melvarex.utils.IssueAccessFacade.DownloadPriority.NORMAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.AppTestSupport;
import com.melvarex.billing.BillingManager;
import com.melvarex.homemagazine.DownloadService;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OwnershipAndQueueTest {
    /**
     * The handler of the fresh process, fetched again before each test.
     */
    private SecureDataHandler data;

    @Before
    public void newSecureData() throws Exception {
        AppTestSupport.newProcess();
        data = SecureDataHandler.getSecureDataHandler();
        // what MainActivity would have made; the application releases it when it ends
        GenericMagDataHolder.getSharedInstance().setBillingManager(new BillingManager(RuntimeEnvironment.getApplication()));
    }

    @After
    public void paidDevice() {
        AppParameters.IS_FREE_DEVICE = false;
        AppParameters.BILLING_DELIVERS_ENRICHEMENTS = false;
    }

    /**
     * Parses the issue through the app's own JSON filling. org.json accepts the unquoted keys,
     * unquoted values and single quotes used by the callers.
     */
    private static Issue issue(String json) throws Exception {
        Issue issue = new Issue();
        issue.fillObjectFromJSON(new JSONObject(json));
        return issue;
    }

    private static Issue issue(String contentId, String productId, String date) throws Exception {
        // Every issue built here has enrichments, which matters once BILLING_DELIVERS_ENRICHEMENTS
        // is turned on.
        return issue("{contentId:" + contentId + ",productId:'" + productId + "',publicationDate:'" + date + "',hasEnrichments:true}");
    }

    @Test
    public void issueIsOwnedWhenConsumedManagedSubscribedDeliveredFreeOrOnAFreeDevice() throws Exception {
        Issue march = issue("mag201503", "com.melvarex.mag201503", "2015-03-01");
        Issue february = issue("mag201502", "com.melvarex.mag201502", "2015-02-01");
        Issue january = issue("mag201501", "com.melvarex.mag201501", "2015-01-01");
        Issue cuisine = issue("hs2015a", "com.melvarex.hs2015a", "2015-02-15");
        assertFalse(data.isIssueOwned("editions", march));

        // A managed product is recorded by its product id, a consumable one by the content id
        // (hs2015a), as the two checks below confirm.
        data.addManagedProductContentId("com.melvarex.mag201503");
        data.addConsumableProductContentId("hs2015a");
        assertTrue(data.isIssueOwned("editions", march));
        assertTrue(data.isIssueOwned("hs", cuisine));

        StoreSubscription monthly = new StoreSubscription();
        // A subscription to the editions menu from 2015-01-15 to 2015-02-15 covers February
        // (published 02-01) but not January (01-01). It gives nothing in the hs menu.
        monthly.fillObjectFromJSON(new JSONObject("{productId:sub,periodicity:MONTHLY,associatedMenus:[editions],startDate:'2015-01-15',endDate:'2015-02-15'}"));
        data.addStoreSubscription(monthly);
        assertTrue(data.isIssueOwned("editions", february));
        assertFalse(data.isIssueOwned("hs", february));
        assertFalse(data.isIssueOwned("editions", january));

        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, so
        // this period runs from 1 Dec 2014 to 31 Jan 2015 and includes January's 01-01 date.
        // Passing null, null below clears it.
        data.setInterstitielDelivryContentPeriod(new Date(114, 11, 1), new Date(115, 0, 31));
        assertTrue(data.isIssueOwned("editions", january));
        data.setInterstitielDelivryContentPeriod(null, null);

        AppParameters.BILLING_DELIVERS_ENRICHEMENTS = true;
        assertFalse(data.isIssueOwned("editions", january));
        // With BILLING_DELIVERS_ENRICHEMENTS set, an issue without enrichments counts as owned
        // although nothing was bought for it, while January, which has enrichments, still does
        // not.
        assertTrue(data.isIssueOwned("editions", issue("{contentId:basic,productId:p,publicationDate:'2015-01-01'}")));
        AppParameters.IS_FREE_DEVICE = true;
        assertTrue(data.isIssueOwned("editions", january));
    }

    @Test
    public void highPriorityDownloadGoesRightAfterTheOneUnderWay() throws Exception {
        // create and startCommand(0, 1) run the service's lifecycle with no flags and start id 1,
        // so the queue exists before issues are added.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        // a and b are added as NORMAL, then c as HIGH, then b again as HIGH. The expected order a,
        // c, b shows that c goes right after a, the download under way, and that the second b
        // leaves just one b, placed after c.
        String[] ids = {"a", "b", "c", "b"};
        IssueAccessFacade.DownloadPriority[] priorities = {NORMAL, NORMAL, HIGH, HIGH};
        for (int i = 0; i < ids.length; i++)
            service.addIssueToDownloadQueue(issue("{contentId:" + ids[i] + ",documentURL:'http://127.0.0.1:1/x',partsToDownload:[DOCUMENT]}"), priorities[i]);
        List<String> order = new ArrayList<>();
        for (Issue queued : service.getPendingIssuesList())
            order.add(queued.contentId);
        assertEquals(List.of("a", "c", "b"), order);
    }

    @Test
    public void deviceScanKeepsIssuesWithEveryPartTheyNeed() throws Exception {
        // The corporate folder is named by the md5 of the login that setCorporateLogin sets below.
        String corporate = AppParameters.ISSUE_FILES_PATH + File.separator + Utils.md5("acme");
        // Each row gives a folder, a content id, extra JSON fields, and then the files to create
        // in that folder. Only full (document, enrichments and reflow folders) and preview (which
        // has a preview duration and a product id) pass the scan. noEnrichments lacks its
        // enrichments folder, noDocument has no .mz file, and kiosk only counts once kiosk mode is
        // on.
        String[][] issues = {
                {AppParameters.ISSUE_FILES_PATH, "full", "hasEnrichments:true,hasReflow:true", "full.mz", "full/a", "full_reflow/a"},
                {AppParameters.ISSUE_FILES_PATH, "noEnrichments", "hasEnrichments:true", "noEnrichments.mz"},
                {AppParameters.ISSUE_FILES_PATH, "preview", "hasEnrichments:true,hasReflow:true,previewDurationInSeconds:60,productId:p", "preview.mz"},
                {AppParameters.ISSUE_FILES_PATH, "noDocument", "isFree:true"},
                {corporate, "kiosk", "localStoragePath:'" + corporate + "'", "kiosk.mz"}};
        for (String[] is : issues) {
            // Writes the issue description as <id>.json in the row's folder, where the scan looks
            // for it.
            FileProxy.saveClearDataInLocalFile(is[0], is[1] + ".json", "{contentId:" + is[1] + "," + is[2] + "}");
            for (int i = 3; i < is.length; i++) {
                // Creates the parent first, so entries such as full/a also make the full folder.
                new File(is[0], is[i]).getParentFile().mkdirs();
                new File(is[0], is[i]).createNewFile();
            }
        }
        data.setCorporateLogin("acme");
        assertEquals(Set.of("full", "preview"), new IssuesOnStorageManager().getIssuesOnDeviceMap().keySet());
        data.setConnectedToKiosque(true);
        assertEquals(Set.of("full", "preview", "kiosk"), new IssuesOnStorageManager().getIssuesOnDeviceMap().keySet());
    }
}
