package com.melvarex.homemagazine;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.GoogleAnalyticsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Application class holding the app-wide shared data. Use the getSharedInstance method to
 * get hold on the data you'd like to use.
 */
public class GenericMagDataHolder extends Application {

	/**
	 * Static attribute dedicated to the application specific configuration done by the developer.
	 * This genericProperties is loaded from existing java properties file located in assets/generic_properties.xml
	 */
	public static Properties genericProperties;
	public String currentlySelectedMenuAction;
	public List<MenuEntry> menuEntries;
	public List<AssociatedApplication> associatedApplicationsList;
	public List<StoreSubscription> subscriptionsList;

	//singleton
	private static GenericMagDataHolder genericMagDataHolder;
    private GoogleAnalyticsManager googleAnalyticsManager;
    private BillingManager billingManager;

	public static synchronized GenericMagDataHolder getSharedInstance() {
		if (genericMagDataHolder == null) 
			genericMagDataHolder = new GenericMagDataHolder();
		return genericMagDataHolder;
	}

	/**
	 * Use this method to initialize default data for your app. For instance this method contains
	 * retrieving the AppID and the developer identity setting from the application properties.
	 */	
	private void initGenericMagModel() {

		// Retrieve and mark as part of parameters specific application configuration   
		genericProperties = new Properties();
		try {
			
			InputStream inputStream = getAssets().open("generic_properties.xml");
			genericProperties.loadFromXML(inputStream);
			inputStream.close();
		
		} catch (InvalidPropertiesFormatException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		AppParameters.APP_ID = genericProperties.getProperty("AppID");
		AppParameters.IS_DEVELOPER_IDENTITY_HIDDEN = Boolean.parseBoolean(genericProperties.getProperty("IsDeveloperIdentity")) ? false : true ;
		AppParameters.BASE_64_ENCODED_PUBLIC_KEY = genericProperties.getProperty("Base64EncodedPublicKey");
		
		// retrieve and mark as part of parameters app specific path (in order to make it usable globaly)
		String issueFilesFolder = "/Android/data/" + getApplicationContext().getPackageName();
		AppParameters.ISSUE_FILES_PATH = Environment.getExternalStorageDirectory().getPath() + issueFilesFolder + "/issues";
		AppParameters.JSON_FILES_PATH = Environment.getExternalStorageDirectory().getPath() + issueFilesFolder + "/.json";
		AppParameters.COVERS_FILES_PATH = Environment.getExternalStorageDirectory().getPath() + issueFilesFolder + "/coversCache/";
		AppParameters.V3_OLD_FILE_PATH =  Environment.getExternalStorageDirectory().getPath() + issueFilesFolder + File.separatorChar + genericProperties.getProperty("V3Folder") + File.separatorChar;
		
		menuEntries = new ArrayList<MenuEntry>();
		subscriptionsList = new ArrayList<StoreSubscription>();

		googleAnalyticsManager = GoogleAnalyticsManager.getGoogleAnalyticsManagerSingleton(this);

		associatedApplicationsList = new ArrayList<AssociatedApplication>();
		
		Intent serviceIntent = new Intent(getApplicationContext(), DownloadService.class);
		startService(serviceIntent);
	}
	
	public GoogleAnalyticsManager getGoogleAnalyticsManager() {
		return googleAnalyticsManager;
	}

    public MenuEntry getMenuEntryByAction(String menuEntryAction) {
        MenuEntry menuEntry = null;
        for (MenuEntry currentMenuEntry : menuEntries)
            if (TextUtils.equals(currentMenuEntry.entryAction, menuEntryAction)) {
                menuEntry = currentMenuEntry;
                break;
            }
        return menuEntry;
    }

    public Issue getIssueByContentId(String issueContentId) {
        Issue issue = null;
        issueLoop: for (MenuEntry menuEntry : menuEntries) {
            for (Issue currentIssue : menuEntry.getIssuesArrayList()) {
                if (TextUtils.equals(currentIssue.contentId, issueContentId)) {
                    issue = currentIssue;
                    break issueLoop;
                }
            }
        }
        return issue;
    }
	
	public int getIndexByMenuEntry(MenuEntry menuEntry) {
        int result = -1;
        for (int i = 0; i < menuEntries.size(); i++)
            if (menuEntry == menuEntries.get(i)) {
                result = i;
                break;
            }
        return result;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		genericMagDataHolder = this;
		genericMagDataHolder.initGenericMagModel();
	}
	
	@Override
	public void onTerminate() {
		billingManager.destroyBillingManager();
		super.onTerminate();
	}
	
	public BillingManager getBillingManager() {
		return billingManager;
	}
	
	public void setBillingManager(BillingManager billingManager) {
		this.billingManager = billingManager;
	}
}
