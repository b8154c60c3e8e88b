/*
 * Sends analytics events to up to three back ends: Flurry, Xiti (through the ATTag library) and an
 * OJD counter reached by a plain HTTP GET. startSession must run first, because it sets the
 * per-service flags and builds the lookup maps that later calls read. Callers describe an event
 * with a TagBuilder holding a message key plus optional details, then pass it to sendTag with the
 * services to notify. sendTag turns the key into a Flurry event name with a parameter map, or into
 * a Xiti label with placeholders filled in. requestOJD is separate and reports one Issue on a
 * background thread.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.atinternet.tag.ATParams;
import com.atinternet.tag.ATParams.clicType;
import com.atinternet.tag.ATTag;
import com.flurry.android.FlurryAgent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StatisticManager {
	
	/**
	 * Fluent holder for one event: the message key is fixed at construction and every other field
	 * is optional, staying null unless its with-method is called. Each with-method returns this,
	 * so calls chain, for example new
	 * TagBuilder("READ_PAGES").withCategoryName("news").withPageNumber("4").
	 */
	public static class TagBuilder {
		private String message;
    	private XitiType xitiType;
    	private String categoryName;
    	private String contentName;
    	private String contentDate;
    	private String pageNumber;
    	private String interactivityName;
    	private String bundleId;
    	private String subscriptionType;
    	private String url;
        private String fcadCampaignName;
    	
    	/**
    	 * The message is a key looked up in FlurryTag or XitiTag by buildMessage, such as
    	 * "READ_CONTENT" or "CLICK_BANNER".
    	 */
    	public TagBuilder(String message) {
    		this.message = message;
    	}
    	
    	/**
    	 * The Xiti type decides in sendTag whether the tag is sent as an action, navigation or
    	 * exitPage click; leaving it null makes it a page view.
    	 */
    	public TagBuilder withXitiType(XitiType xitiType){
    	    this.xitiType = xitiType;
    	    return this;
    	}
    	
    	public TagBuilder withCategoryName(String categoryName){
            this.categoryName = categoryName;
            return this;
        }
    	
    	public TagBuilder withContentName(String contentName){
    	    this.contentName = contentName;
    	    return this;
    	}
    	
        /**
         * Stored as the campaign name that replaces the CampainName placeholder in Xiti labels and
         * becomes the CampainName Flurry parameter.
         */
        public TagBuilder withCampaignName(String fcadCampaignName){
            this.fcadCampaignName = fcadCampaignName;
            return this;
        }
    	
    	public TagBuilder withContentDate(String contentDate){
    	    this.contentDate = contentDate;
    	    return this;
    	}
    	
    	public TagBuilder withPageNumber(String pageNumber){
    	    this.pageNumber = pageNumber;
            return this;
        }
    	
    	public TagBuilder withInteractivityName(String interactivityName){
            this.interactivityName = interactivityName;
            return this;
        }
    	
    	public TagBuilder withBundleId(String bundleId){
            this.bundleId = bundleId;
            return this;
        }
    	
    	public TagBuilder withSubscriptionType(String subscriptionType){
            this.subscriptionType = subscriptionType;
            return this;
        }
    	
    	/**
    	 * Replaces the literal URL placeholder in the WEB_MENU Xiti label and is sent as the URL
    	 * Flurry parameter.
    	 */
    	public TagBuilder withURL(String url){
    	    this.url = url;
    	    return this;
    	}

    	public String getMessage() {
            return message;
        }
    	
    	public XitiType getXitiType(){
    	    return xitiType;
    	}
    	
    	public String getCategoryName(){
    	    return categoryName;
    	}
    	
    	public String getContentName(){
    	    return contentName;
    	}
    	
    	public String getContentDate(){
            return contentDate;
        }
    	
    	public String getPageNumber(){
    	    return pageNumber;
    	}
    	
    	public String getInteractivityName(){
            return interactivityName;
        }
    	
    	public String getBundleId(){
            return bundleId;
        }
    	
    	public String getSubsciptionType(){
            return subscriptionType;
        }
    	
    	public String getURL(){
    	    return url;
    	}
    	
        public String getFcadCampaignName(){
            return fcadCampaignName;
        }
    }
	
	/**
	 * Both maps stay null until startSession builds them for a service whose keys are configured;
	 * sendTag reads them only when the matching flag below is true.
	 */
	private static Map<String, String> FlurryTag;
	private static Map<String, String> XitiTag;
	/**
	 * Passed as the first argument of every Xiti click sent by sendTag.
	 */
	private static final String NAVIGATION_LEVEL = "1";
	/**
	 * These flags become true only in startSession, and only when that service's configuration
	 * values are non-null; nothing in this class resets them.
	 */
	private static boolean isFlurryUsed = false;
	private static boolean isXitiUsed = false;
	private static boolean isOJDUsed = false;
	/**
	 * Holds the object returned by ATTag.init during startSession.
	 */
	private static ATTag attag = null;
	
	/**
	 * Goes through each requested type on its own, so one call can start several services. A
	 * service is switched on only if its configuration is present: Flurry needs its key, Xiti
	 * needs both subdomain and site id, and OJD needs either the Android or the Amazon URL. If
	 * startSession is called again, the service is initialised again and its map is rebuilt.
	 */
	public static void startSession(Context context, StatisticType... statisticType){
		for (StatisticType currentStatisticType : statisticType) {
			if(currentStatisticType == StatisticType.FLURRY
    			&& AppParameters.FLURRY_KEY_ANDROID != null) {
			    FlurryAgent.onStartSession(context, AppParameters.FLURRY_KEY_ANDROID);
			    isFlurryUsed = true;
			    // The map is built after the flag is set but in the same call, so sendTag never
			    // sees the flag without the map.
			    initFlurryMap();
    		}
			
			if(currentStatisticType == StatisticType.XITI
        			&& AppParameters.XITI_SUBDOMAIN != null 
        		    && AppParameters.XITI_SITEID != null) {
			    attag = ATTag.init(context, AppParameters.XITI_SUBDOMAIN, AppParameters.XITI_SITEID, "");
			    isXitiUsed = true;
			    initXitiMap();
	        }
			
			if(currentStatisticType == StatisticType.OJD
                    && (AppParameters.OJD_URL_Android != null 
                        ||AppParameters.OJD_URL_Amazon != null)) {
                // OJD needs no session or map; the flag alone lets requestOJD send its request.
                isOJDUsed = true;
            }
		} 
	}
	
	/**
	 * Only the Flurry session is ended here, and only if startSession turned it on.
	 */
	public static void stopSession(Context context){
	    if (isFlurryUsed) FlurryAgent.onEndSession(context);
	    if (isXitiUsed);
	    if (isOJDUsed);
	}
	
	/**
	 * Maps each message key to the Flurry event name that is logged. Keys must match the
	 * TagBuilder message exactly, spelling included, because buildMessage does a plain map lookup.
	 */
	private static void initFlurryMap(){
		FlurryTag = new HashMap<String, String>();
		FlurryTag.put("APPLICATION_LAUCHING", "applicationLaunching");
		FlurryTag.put("APPLICATION_REVIVAL", "applicationRevival");
				
		FlurryTag.put("CORPORATE_OPEN_SECTION", "openCorporateSection");
		FlurryTag.put("CORPORATE_LOGIN", "corporateLogin");
		FlurryTag.put("CORPORATE_LOGIN_FAILURE", "corporateLoginFailure");
		FlurryTag.put("CORPORATE_LOGIN_SUCCESS", "corporateLoginSuccess");
		FlurryTag.put("CORPORATE_FILTER_BYNAME", "corporateFilterByName");
		FlurryTag.put("CORPORATE_FILTER_BYDATE", "corporateFilterByDate");
		FlurryTag.put("CORPORATE_SEARCH", "corporateSearch");
		FlurryTag.put("CORPORATE_SEARCH_CANCEL", "corporateSearchCancel");
		FlurryTag.put("CORPORATE_DECONNEXION", "coporateDeconnexion");
		
		FlurryTag.put("SHARE_APPLICATION", "shareApplication");
		
		FlurryTag.put("CATEGORY", "category");
		FlurryTag.put("EDITION", "edition");
		FlurryTag.put("READ_CONTENT", "readContent");
		FlurryTag.put("READ_PAGES", "readPages");
		
		FlurryTag.put("INTERACTIVITY_DISPLAYED", "interactivityDisplayed");
		
		FlurryTag.put("MENU_EDITION_OPENED", "openMenuEdition");
		FlurryTag.put("MENU_NAVIGATION", "navigationMenu");
		FlurryTag.put("MENU_REFLOW_OPENED", "openMenuReflow");
		FlurryTag.put("MENU_LUMINOSITY_MODIFICATION", "menuLuminosityModification");
		FlurryTag.put("READER_EXIT", "exitReader");
		
		FlurryTag.put("PURCHASE_EDITION", "purchaseContent");
		FlurryTag.put("PURCHASE_EDITION_SUCCESS", "purchaseContentSuccess");
		FlurryTag.put("PURCHASE_EDITION_FAILURE", "purchaseContentFailure");
		
		FlurryTag.put("DOWNLOAD_EDITION", "downloadContent");
		FlurryTag.put("DOWNLOAD_EDITION_SUCCESS", "editionDownloadSuccess");
		FlurryTag.put("DOWNLOAD_EDITION_FAILURE", "editionDownloadFailure");
		FlurryTag.put("DOWNLOAD_EDITION_CANCEL", "editionDownloadCancel");
		
		FlurryTag.put("ASSOCIATE_APPLICATION_LAUNCHING", "associateApplication");
		FlurryTag.put("ASSOCIATE_APPLICATION_DOWNLOAD", "downloadApplication");
				
		FlurryTag.put("SEND_UUID", "sendUUID");

		FlurryTag.put("LIBRARY", "library");
		FlurryTag.put("LIBRARY_READ", "readLibrary");
		FlurryTag.put("LIBRARY_DELETE", "deleteLibrary");
		FlurryTag.put("LIBRARY_DELETE_CANCEL", "libraryCancelRemoval");
		FlurryTag.put("LIBRARY_DELETE_SUCCESS", "deleteLibraryActionSuccess");

		FlurryTag.put("SUBSCRIPTION", "subscription");
		FlurryTag.put("SUBSCRIPTION_EDITOR", "editorSubscription");
		FlurryTag.put("SUBSCRIPTION_EDITOR_LOGIN", "editorSubscriptionLogin");
		FlurryTag.put("SUBSCRIPTION_EDITOR_LOGIN_SUCCESS", "editorSubscriptionLoginSuccess");
		FlurryTag.put("SUBSCRIPTION_EDITOR_LOGIN_FAILURE", "editorSubscriptionLoginFailure");
		FlurryTag.put("SUBSCRIPTION_EDITOR_INFORMATION", "editorSubscriptionInformations");
		FlurryTag.put("SUBSCRIPTION_EDITOR_FORGOTTEN_PASSWORD", "editorSubscriptionForgottenPassword");
		FlurryTag.put("SUBSCRIPTION_EDITOR_DECONNEXION", "editorSubscriptionDeconnexion");
		
		FlurryTag.put("SUBSCRIPTION_STORE","storeSubscription");
        FlurryTag.put("SUBSCRIPTION_STORE_PURCHASE","storeSubscriptionPurchase");
        FlurryTag.put("SUBSCRIPTION_STORE_PURCHASE_SUCESS","storeSubscriptionPurchaseSuccess");
        FlurryTag.put("SUBSCRIPTION_STORE_PURCHASE_FAILURE","storeSubscriptionPurchaseFailure");
        
        FlurryTag.put("ASSOCIATE_APPLICATIONS","associateApplications");
        FlurryTag.put("SETTINGS","settings");
        FlurryTag.put("CREDITS","credits");
        
        FlurryTag.put("WEB_MENU", "menuWeb");
        
        FlurryTag.put("DISPLAY_INTERSTITIEL", "displayInterstitiel");
        FlurryTag.put("CLICK_INTERSTITIEL", "clickInterstitiel");
        FlurryTag.put("CLICK_BANNER", "clickBanner");
        
	}
	
	/**
	 * Maps each message key to a Xiti label whose levels are separated by "::". Words such as
	 * categoryName, contentPubName, pageNumber, bundleID, subscriptionType, URL and CampainName
	 * act as placeholders that buildMessage replaces with TagBuilder values.
	 */
	private static void initXitiMap(){
		XitiTag = new HashMap<String, String>();
		XitiTag.put("APPLICATION_LAUCHING", "applicationLaunching");
		XitiTag.put("APPLICATION_REVIVAL", "applicationRevival");
		
		XitiTag.put("CORPORATE_OPEN_SECTION", "corporate");
		XitiTag.put("CORPORATE_LOGIN", "corporate::login");
		XitiTag.put("CORPORATE_LOGIN_FAILURE", "corporate::login::failure");
		XitiTag.put("CORPORATE_LOGIN_SUCCESS", "corporate::login::success");
		XitiTag.put("CORPORATE_FILTER_BYNAME", "coporateFilter::name");
		XitiTag.put("CORPORATE_FILTER_BYDATE", "corporateFilter::date");
		XitiTag.put("CORPORATE_SEARCH", "corporateSearch");
		XitiTag.put("CORPORATE_SEARCH_CANCEL", "corporateSearchCancel");
		XitiTag.put("CORPORATE_DECONNEXION", "coporateDeconnexion");
		
		XitiTag.put("SHARE_APPLICATION", "shareApplication");
		
		XitiTag.put("CATEGORY", "categoryName");
		XitiTag.put("EDITION", "categoryName::contentPubName::edition");
		XitiTag.put("READ_CONTENT", "categoryName::contentPubName::readContent");
		XitiTag.put("READ_PAGES", "categoryName::contentPubName::pageNumber");
		
		XitiTag.put("INTERACTIVITY_DISPLAYED", "contentPubName::interactivityPubName");
		
		XitiTag.put("MENU_EDITION_OPENED", "menu");
		XitiTag.put("MENU_NAVIGATION", "menu::navigationMenu");
		XitiTag.put("MENU_REFLOW_OPENED", "menu::reflow");
		XitiTag.put("MENU_LUMINOSITY_MODIFICATION", "menu::tutoriel::menuLuminosityModification");
		XitiTag.put("READER_EXIT", "menu::exitReader");
		
		XitiTag.put("PURCHASE_EDITION", "categoryName::contentPubName::editionPurchase");
		XitiTag.put("PURCHASE_EDITION_SUCCESS", "categoryName::contentPubName::editionPurchaseSuccess");
		XitiTag.put("PURCHASE_EDITION_FAILURE", "categoryName::contentPubName::editionPurchaseFailure");
		
		XitiTag.put("DOWNLOAD_EDITION", "categoryName::contentPubName::editionDownload");
		XitiTag.put("DOWNLOAD_EDITION_SUCCESS", "categoryName::contentPubName::editionDownloadSuccess");
		XitiTag.put("DOWNLOAD_EDITION_FAILURE", "categoryName::contentPubName::editionDownloadFailure");
		XitiTag.put("DOWNLOAD_EDITION_CANCEL", "categoryName::contentPubName::editionDownloadCancel");
		
		XitiTag.put("ASSOCIATE_APPLICATION_LAUNCHING", "associateApplications::launching::bundleID");
		XitiTag.put("ASSOCIATE_APPLICATION_DOWNLOAD", "associateApplications::download::bundleID");
				
		XitiTag.put("SEND_UUID", "settings::sendUUID");
		
		XitiTag.put("LIBRARY", "library");
		XitiTag.put("LIBRARY_READ", "library::contentPubName::readContent");
		XitiTag.put("LIBRARY_DELETE", "delete");
		XitiTag.put("LIBRARY_DELETE_CANCEL", "delete::cancel");
		XitiTag.put("LIBRARY_DELETE_SUCCESS", "delete::contentPubName");
		
		XitiTag.put("SUBSCRIPTION", "subscription");
		XitiTag.put("SUBSCRIPTION_EDITOR", "\ufffcsubscription::editorSubscription");
		XitiTag.put("SUBSCRIPTION_EDITOR_LOGIN", "\ufffcsubscription::editorSubscription::login");
		XitiTag.put("SUBSCRIPTION_EDITOR_LOGIN_SUCCESS", "\ufffcsubscription::editorSubscription::editorSubscriptionLoginSuccess");
		XitiTag.put("SUBSCRIPTION_EDITOR_LOGIN_FAILURE", "\ufffcsubscription::editorSubscription::editorSubscriptionLoginFailure");
		XitiTag.put("SUBSCRIPTION_EDITOR_INFORMATION", "\ufffcsubscription::editorSubscription::Informations");
		XitiTag.put("SUBSCRIPTION_EDITOR_FORGOTTEN_PASSWORD", "\ufffcsubscription::editorSubscription::ForgottenPassword");
		XitiTag.put("SUBSCRIPTION_EDITOR_DECONNEXION", "\ufffcsubscription::editorSubscription::editorSubscriptionDeconnexion");
		XitiTag.put("SUBSCRIPTION_STORE","\ufffcsubscription::storeSubscription");
		XitiTag.put("SUBSCRIPTION_STORE_PURCHASE","storeSubscriptionPurchase");
		XitiTag.put("SUBSCRIPTION_STORE_PURCHASE_SUCESS","storeSubscriptionPurchaseSuccess::subscriptionType");
		XitiTag.put("SUBSCRIPTION_STORE_PURCHASE_FAILURE","storeSubscriptionPurchaseFailure::subscriptionType");
        
		XitiTag.put("ASSOCIATE_APPLICATIONS","associateApplications");
        XitiTag.put("SETTINGS","settings");
        XitiTag.put("CREDITS","credits");
        
        XitiTag.put("WEB_MENU", "menuWeb::URL");
        
        XitiTag.put("DISPLAY_INTERSTITIEL", "displayInterstitiel::CampainName");
        XitiTag.put("CLICK_INTERSTITIEL", "clickInterstitiel::CampainName");
        XitiTag.put("CLICK_BANNER", "clickBanner::CampainName");
	}	
	
	// For Xiti, the placeholders in the mapped tag are replaced by the builder's values when present
	private static String buildMessage(TagBuilder tag, StatisticType type){
	    // Starts empty, so any type other than FLURRY or XITI, such as OJD, yields an empty
	    // string.
	    String message = "";
	    if (type == StatisticType.FLURRY)
	    {
	        // Flurry names are returned as mapped; details go in a separate parameter map instead
	        // of being put into the name.
	        message = FlurryTag.get(tag.getMessage());
	    }
	    else if (type == StatisticType.XITI)
	    {
	        // Each placeholder below is replaced only when its builder value is non-empty;
	        // otherwise the placeholder word stays in the label. For example, READ_PAGES with
	        // category "news", content "mag" and page "4" becomes "news::mag::4", but with no page
	        // number it becomes "news::mag::pageNumber".
	        message = XitiTag.get(tag.getMessage());
	        	        
            if(tag.getCategoryName() != null && !tag.getCategoryName().isEmpty())
            {
                // String.replace changes every occurrence, and each step works on the result of
                // the one before. A value put in early that contains a later placeholder word
                // would also be replaced.
                message = message.replace("categoryName", tag.getCategoryName());
            }
            if(tag.getContentName() != null && !tag.getContentName().isEmpty())
            {
                message = message.replace("contentPubName", tag.getContentName());
            }
            if(tag.getContentDate() != null && !tag.getContentDate().isEmpty())
            {
                message = message.replace("contentPubDate", tag.getContentDate());
            }
            if(tag.getPageNumber() != null && !tag.getPageNumber().isEmpty())
            {
                message = message.replace("pageNumber", tag.getPageNumber());
            }
            if(tag.getInteractivityName() != null && !tag.getInteractivityName().isEmpty())
            {
                message = message.replace("interactivityPubName", tag.getInteractivityName());
            }
            if(tag.getBundleId() != null && !tag.getBundleId().isEmpty())
            {
                message = message.replace("bundleID", tag.getBundleId());
            }
            if(tag.getSubsciptionType() != null && !tag.getSubsciptionType().isEmpty())
            {
                message = message.replace("subscriptionType", tag.getSubsciptionType());
            }
            if(tag.getURL() != null && !tag.getURL().isEmpty())
            {
                // The placeholder is the bare word URL, matched case-sensitively, so it does not
                // match the lowercase "url" in other labels.
                message = message.replace("URL", tag.getURL());
            }
            if(tag.getFcadCampaignName() != null && !tag.getFcadCampaignName().isEmpty())
            {
                message = message.replace("CampainName", tag.getFcadCampaignName());
            }
	    }   
	    return message;
	}
	
	/**
	 * Collects only the non-null, non-empty builder fields under fixed parameter names, apart from
	 * the message and Xiti type. An event with no details gives an empty map.
	 */
	private static Map<String, String> getFlurryParams(TagBuilder tag){
	    Map<String, String> params = new HashMap<String,String>();
	    if(tag.getCategoryName() != null && !tag.getCategoryName().isEmpty()){
            params.put("categoryName", tag.getCategoryName());
        }
        if(tag.getContentName() != null && !tag.getContentName().isEmpty()){
            params.put("contentName", tag.getContentName());
        }
        if(tag.getContentDate() != null && !tag.getContentDate().isEmpty()){
            params.put("contentDate", tag.getContentDate());
        }
        if(tag.getPageNumber() != null && !tag.getPageNumber().isEmpty()){
            params.put("pageNumber", tag.getPageNumber());
        }
        if(tag.getInteractivityName() != null && !tag.getInteractivityName().isEmpty()){
            params.put("interactivityName", tag.getInteractivityName());
        }
        if(tag.getBundleId() != null && !tag.getBundleId().isEmpty()){
            params.put("bundleID", tag.getBundleId());
        }
        if(tag.getSubsciptionType() != null && !tag.getSubsciptionType().isEmpty()){
            params.put("subscriptionType", tag.getSubsciptionType());
        }
        if(tag.getURL() != null && !tag.getURL().isEmpty()){
            params.put("URL", tag.getURL());
        }
        if(tag.getFcadCampaignName() != null && !tag.getFcadCampaignName().isEmpty()){
            params.put("CampainName", tag.getFcadCampaignName());
        }
	    return params;
	}
	
	/**
	 * Sends the tag once for each listed service whose flag is set; a service that was never
	 * started, and OJD, are skipped quietly. The same builder serves both services, but each
	 * builds its own message.
	 */
	public static void sendTag(TagBuilder tag, StatisticType... statisticType){
	    
		for (StatisticType currentStatisticType : statisticType) {
		    String message;
		    if(currentStatisticType == StatisticType.FLURRY
		            && isFlurryUsed)
			{
		        message = buildMessage(tag, StatisticType.FLURRY);
	            Map<String, String> params = getFlurryParams(tag);
	            
	            // An empty parameter map selects the one-argument logEvent, so events with no
	            // details are logged by name only.
	            if(params.size() > 0) FlurryAgent.logEvent(message, params);
	            else FlurryAgent.logEvent(message);
			}
			
			if(currentStatisticType == StatisticType.XITI
			        && isXitiUsed)
			{
			    message = buildMessage(tag, StatisticType.XITI);
	            // A new ATParams is built for each send, so no click or page setting carries over
	            // between tags.
	            ATParams atp = new ATParams();
	            
	            // The three click types are passed to xt_click with the label; any other value,
	            // null included, sends the label as a page view through setPage.
	            if(tag.getXitiType() == XitiType.action){
	                atp.xt_click(NAVIGATION_LEVEL, message, clicType.action);
	            } else if(tag.getXitiType() == XitiType.navigation){
	                atp.xt_click(NAVIGATION_LEVEL, message, clicType.navigation);
	            } else if(tag.getXitiType() == XitiType.exitPage){
	                atp.xt_click(NAVIGATION_LEVEL, message, clicType.exitPage);
	            } else {
	                atp.setPage(message);
	            }
	            // Sends whatever was set above, either a click or a page.
	            atp.xt_sendTag();
			}
		} 
	}
	
	/**
	 * Reports one issue to the OJD endpoint without blocking the caller. The issue's content id
	 * and publication date are added to the configured URL as query parameters.
	 */
	public static void requestOJD(final Issue issue) {

        // doInBackground runs off the UI thread, which Android requires for network calls, and it
        // returns nothing to the caller.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Checked when the task runs rather than when it is created, so nothing is sent
                // unless startSession enabled OJD.
                if (isOJDUsed) {
                    HttpClient client = new DefaultHttpClient();
                    URI ojd_uri = null;

                    try {
                        // TextUtils.isEmpty counts both null and "" as empty, so a non-empty
                        // Android URL takes precedence and the Amazon URL is used otherwise.
                        if (!TextUtils.isEmpty(AppParameters.OJD_URL_Android))
                        {
                            // The parameters are appended with "&", so the configured URL must
                            // already contain a query string. Dashes are removed from
                            // publicationDate before it is added.
                            ojd_uri = new URI (AppParameters.OJD_URL_Android + "&cible=" + issue.contentId
                                    + "&n=" + issue.publicationDate.replaceAll("-", ""));
                        }
                        else
                        {
                            ojd_uri = new URI (AppParameters.OJD_URL_Amazon + "&cible=" + issue.contentId
                                    + "&n=" + issue.publicationDate.replaceAll("-", ""));
                        }

                        HttpGet request = new HttpGet();
                        request.setURI(ojd_uri);
                        HttpResponse response = client.execute(request);
                        // The status code is read and then discarded; the response does not change
                        // what happens next.
                        response.getStatusLine().getStatusCode();
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        };

        // Starts the task at once; each requestOJD call creates its own task, so repeated calls
        // send repeated requests.
        task.execute();
    }
}
