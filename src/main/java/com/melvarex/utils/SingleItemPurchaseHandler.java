/*
 * Runs a purchase of a single issue and records the result. purchaseIssue stores the issue,
 * registers this class's callback with the shared BillingManager, starts the purchase and sends
 * statistics for the attempt. The BillingManager then reports back through
 * billingManagerPurchaseCallback, which sends success or failure statistics. On success it also
 * records ownership in SecureDataHandler and then notifies the optional
 * SingleItemPurchaseHandlerCallback. The callbacks read the issue stored by the most recent
 * purchaseIssue call.
 */
package com.melvarex.utils;

import com.melvarex.billing.BillingManager;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;

public class SingleItemPurchaseHandler
{
	/**
	 * Replaced by each purchaseIssue call; the billing callbacks use whichever issue was set last.
	 */
	private Issue issue;
	private SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback;

	/**
	 * Reads genericMagDataHolder and secureDataHandler, which the constructor assigns after this
	 * initializer has run; the methods run only once billing reports back, by which time those
	 * fields are set.
	 */
	private BillingManager.BillingManagerPurchaseCallback billingManagerPurchaseCallback = new BillingManager.BillingManagerPurchaseCallback()
	{
		@Override
		public void onPurchaseFailedWithMessage()
		{
			//flurry
			String categoryName = genericMagDataHolder.currentlySelectedMenuAction;
			StatisticManager.sendTag(new StatisticManager.TagBuilder("PURCHASE_EDITION_FAILURE")
												.withContentName(issue.contentName),
					StatisticConstants.StatisticType.FLURRY);
			
			//xiti
			StatisticManager.sendTag(new StatisticManager.TagBuilder("PURCHASE_EDITION_FAILURE").
												withXitiType(StatisticConstants.XitiType.navigation).
												withCategoryName(categoryName).
												withContentName(issue.contentName),
					StatisticConstants.StatisticType.XITI);
		}

		@Override
		public void onConsumptionStarted()
		{
			if(singleItemPurchaseHandlerCallback != null)
				singleItemPurchaseHandlerCallback.onIssueConsumptionStarted();
		}

		// A null orderId skips only the analytics buy tag, and ownership is still recorded. The
		// price comes from the prices cached in SecureDataHandler and is "" when unknown.
		@Override
		public void onSingleItemPurchaseSucceded(String orderId)
		{
			//flurry
			String categoryName = genericMagDataHolder.currentlySelectedMenuAction;
			StatisticManager.sendTag(new StatisticManager.TagBuilder("PURCHASE_EDITION_SUCCESS")
												.withContentName(issue.contentName),
					StatisticConstants.StatisticType.FLURRY);
			
			//xiti
			StatisticManager.sendTag(new StatisticManager.TagBuilder("PURCHASE_EDITION_SUCCESS").
												withXitiType(StatisticConstants.XitiType.navigation).
												withCategoryName(categoryName).
												withContentName(issue.contentName),
					StatisticConstants.StatisticType.XITI);

			//google analytics
			if(orderId != null)
			{
				genericMagDataHolder.getGoogleAnalyticsManager()
									.sendBuyItemTag(issue.productId, issue.description, categoryName,
										orderId, secureDataHandler.getPriceForProductId(issue.productId));
			}
			
			// Consumables are recorded by content id and managed items by product id, the same
			// keys isIssueOwned checks; any other item type is not recorded.
			if(issue.purchaseItemType == BillingManager.PurchaseItemType.CONSUMABLE)
			{
				secureDataHandler.addConsumableProductContentId(issue.contentId);
			}
			
			else if(issue.purchaseItemType == BillingManager.PurchaseItemType.MANAGED)
			{
				secureDataHandler.addManagedProductContentId(issue.productId);
			}

			if(singleItemPurchaseHandlerCallback != null)
				singleItemPurchaseHandlerCallback.onIssuePurchaseFinished(issue);
		}

        // Period subscriptions are not handled by this single-item flow.
        @Override
        public void onSubscribedForAPeriod(String productId, String orderId,
                                           String startDate, String endDate)
        {
            //do nothing
        }
	};

	private GenericMagDataHolder genericMagDataHolder;
	private SecureDataHandler secureDataHandler;
	private BillingManager billingManager;

	/**
	 * All three collaborators are shared instances, fetched once here.
	 */
	public SingleItemPurchaseHandler()
	{
		this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
		this.billingManager = this.genericMagDataHolder.getBillingManager();
	}

    public interface SingleItemPurchaseHandlerCallback
	{
		void onIssuePurchaseFinished(Issue issue);
		void onIssueConsumptionStarted();
	}

    public void setSingleItemPurchaseHandlerCallback(SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback)
    {
        this.singleItemPurchaseHandlerCallback = singleItemPurchaseHandlerCallback;
    }
	
	public void purchaseIssue(Issue issue)
	{
		this.issue = issue;
        // Registered before purchaseItem is called, so that the result of this purchase reaches
        // this handler's callback.
        this.billingManager.setBillingManagerCallback(this.billingManagerPurchaseCallback);
        this.billingManager.purchaseItem(this.issue.productId, this.issue.purchaseItemType);
		
		//send analytics tags
		String categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
		
		//flurry
		StatisticManager.sendTag(new StatisticManager.TagBuilder("PURCHASE_EDITION").
															withContentName(issue.contentName).
															withContentDate(issue.publicationDate),
				StatisticConstants.StatisticType.FLURRY);
		
		//xiti
		StatisticManager.sendTag(new StatisticManager.TagBuilder("PURCHASE_EDITION").
															withXitiType(StatisticConstants.XitiType.action).
															withCategoryName(categoryName).
															withContentName(issue.contentName),
									StatisticConstants.StatisticType.XITI);
		
		//google analytics
        if(this.issue.supplement == null)
		    this.genericMagDataHolder.getGoogleAnalyticsManager().sendIssueViewedTag(this.issue, categoryName);
        else
            this.genericMagDataHolder.getGoogleAnalyticsManager().sendIssueWithSupplmentViewedTag(this.issue, this.issue.supplement, categoryName);
	}
}
