/*
 * Sends Google Analytics hits for the app: screen views tagged with the device's ANDROID_ID and
 * subscription type, plain events, enhanced-ecommerce product views and purchases, and social
 * actions. A single shared instance holds the Context it was first created with and one Tracker.
 * initialiseCurrentTracker must run before any hit is sent, because every send method checks the
 * tracker and does nothing while it is null. Each send builds a fresh hit builder and passes the
 * finished hit to that tracker.
 */
package com.melvarex.utils;

import android.content.Context;
import android.provider.Settings;

import com.melvarex.model.Issue;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

public class GoogleAnalyticsManager {
	
	/* Uses singleton pattern */
	private static GoogleAnalyticsManager googleAnalyticsManagerSingelton;
	
	/**
	 * Creates the instance on the first call only; the Context passed on later calls is ignored,
	 * so the first caller's Context is kept for ANDROID_ID lookups and tracker creation.
	 */
	public static GoogleAnalyticsManager getGoogleAnalyticsManagerSingleton(Context context)
	{
		if (googleAnalyticsManagerSingelton == null)
			googleAnalyticsManagerSingelton = new GoogleAnalyticsManager(context);
		
		return googleAnalyticsManagerSingelton;
	}
	
	private GoogleAnalyticsManager(Context context)
	{
		this.context = context;
	}
	
	private Tracker currentTracker;
	private Context context;
	
	/**
	 * Replaces any previous tracker, so later hits go to the property of the last code passed; any
	 * hit sent before the first call is dropped.
	 */
	public void initialiseCurrentTracker(String googleAnalyticsCode)
	{
		currentTracker =  GoogleAnalytics.getInstance(context).newTracker(googleAnalyticsCode);
	}
	
	public void sendScreenNameTag(String screenName)
	{
		if (currentTracker != null)
		{
			SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
			
			// Set screen name.
			currentTracker.setScreenName(screenName);
			// Send a screen view.
			HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder(); 
			
			appViewBuilder.setCustomDimension(0, Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			
			// Both checks write dimension 1, so when both are true the later call replaces the
			// value and the hit reports Store Subscriber; when neither is true, dimension 1 is not
			// set.
			if (secureDataHandler.isConnectedToEditorSubscription()) 
				appViewBuilder.setCustomDimension(1, "Editor Subscriber");
			
			if (secureDataHandler.isASubscriptionStillValid())
				appViewBuilder.setCustomDimension(1, "Store Subscriber");
			
			currentTracker.send(appViewBuilder.build());
		}
	}
	
	public void sendEvent(String eventCategory, String eventAction, String eventLabel)
	{
		if (currentTracker != null)
		{
			currentTracker.send(new HitBuilders.EventBuilder()
			                .setCategory(eventCategory)
			                .setAction(eventAction)
			                .setLabel(eventLabel)
			                .build());
		}
	}
	
	/**
	 * Same as sendEvent, but adds a numeric value to the event.
	 */
	public void sendEventWithValue(String eventCategory, String eventAction, String eventLabel, long value)
	{
		if (currentTracker != null)
		{
			currentTracker.send(new HitBuilders.EventBuilder()
			                .setCategory(eventCategory)
			                .setAction(eventAction)
			                .setLabel(eventLabel)
			                .setValue(value)
			                .build());
		}
	}

	/**
	 * Records one product detail view, using the issue's contentId as the product id and its
	 * description as the name; issue must not be null, since its fields are read directly.
	 */
	public void sendIssueViewedTag(Issue issue, String categoryName)
	{
		if (currentTracker != null)
		{
			Product viewedProduct = new Product()
            							.setId(issue.contentId)
            							.setName(issue.description)
            							.setCategory(categoryName);
            
            ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);
            
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(viewedProduct)
                .setProductAction(productAction);
            
            currentTracker.send(builder.build());
		}
	}

	/**
	 * Reports the issue as the viewed detail product and the supplement as an impression in the
	 * list named Supplement, both in the same screen-view hit and under the same category.
	 */
	public void sendIssueWithSupplmentViewedTag(Issue issue, Issue supplement, String categoryName)
	{
		if (currentTracker != null)
		{
			Product viewedProduct = new Product()
            							.setId(issue.contentId)
            							.setName(issue.description)
            							.setCategory(categoryName);
			
			Product relatedProduct = new Product()
            							.setId(supplement.contentId)
            							.setName(supplement.description)
            							.setCategory(categoryName);
            
            ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);
            
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
            	.addImpression(relatedProduct, "Supplement")
                .addProduct(viewedProduct)
                .setProductAction(productAction);
            
            currentTracker.send(builder.build());
		}
	}
	
	/**
	 * Reports a purchase of exactly one unit. The price string is turned into a float by
	 * Utils.extractFloatFromString, the category is set only when non-null, and the transaction id
	 * is attached to the purchase action.
	 */
	public void sendBuyItemTag(String productId, String description, String categoryName, String transaction, String price)
	{
		if (currentTracker != null)
		{
			Product viewedProduct = new Product()
            							.setId(productId)
            							.setName(description)
            							.setPrice(Utils.extractFloatFromString(price))
            							.setQuantity(1);
			
			if (categoryName != null)
				viewedProduct.setCategory(categoryName);
            
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(transaction);
            
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(viewedProduct)
                .setProductAction(productAction);
            
            currentTracker.send(builder.build());
		}
	}

	public void sendSocialNetworkTag(String socialNetwork)
	{
		if (currentTracker != null)
		{
			// The network name is sent as the social action; no network or target field is set on
			// this hit.
			currentTracker.send(new HitBuilders.SocialBuilder().setAction(socialNetwork).build());
		}
	}
}
