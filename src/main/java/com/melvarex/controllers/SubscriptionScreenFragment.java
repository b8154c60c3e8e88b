package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.views.SubscriptionView;

/**
 * SubscriptionScreenFragment is used to show the subscription view and link it to its corresponding controllers.
 */
public class SubscriptionScreenFragment extends ContentBaseFragment {

    /************* ATTRIBUTES ***************/

    // Model and view attributes
    private GenericMagDataHolder genericMagDataHolder;

    private SubscriptionView subscriptionView;
    
    // Subscription controllers
    private StoreSubscriptionViewController storeSubscriptionViewController;
    private EditorSubscriptionViewController editorSubscriptionViewController;

    private SubscriptionCommand.SubscriptionSection subscriptionSection;

    /************* INSTANCIATION AND ENCAPSULATION ***************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        
        subscriptionView = (SubscriptionView) inflater.inflate(R.layout.subscription_layout, container, false);
        // The controllers take child views of the inflated layout, so they can only be built after
        // inflation.
        storeSubscriptionViewController = new StoreSubscriptionViewController(subscriptionView.storeSubscriptionView);
        editorSubscriptionViewController = new EditorSubscriptionViewController(subscriptionView.editorSubscriptionView);

        // Determine which view (store/editor) to show according to the tag value
        subscriptionSection = SubscriptionCommand.SubscriptionSection.valueOf(this.getTag());

        // subscriptionSection must be set before this call, since it chooses the section. valueOf
        // throws if the tag is null or is not an exact SubscriptionSection name.
        determineWhichSubscriptionViewToShow();

        // Both controllers fill their views whichever section is shown, so switching sections
        // needs no further loading.
        storeSubscriptionViewController.fillViewAdapterWithData();
        editorSubscriptionViewController.fillViewAdapterWithData();

        // A menu entry with OPEN_SUBSCRIPTION_ACTION must exist, otherwise entryName throws.
        MenuEntry entry = genericMagDataHolder.getMenuEntryByAction(GenericConst.OPEN_SUBSCRIPTION_ACTION);
        subscriptionView.setViewTitle(entry.entryName);
        subscriptionView.setShareButtonCallback(shareButtonCallback);
        
        // Send screen name tag for Google Analytics
        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("SUBSCRIPTION");
        
        return subscriptionView;
    }
    
    /****************** UTILS *******************/

    /**
     * Determines which view (store/editor) to show according to the appParameters.SUBSCRIPTION_TYPE and the subscriptionsList.
     */
    private void determineWhichSubscriptionViewToShow() {
        // The checks run in priority order. Editor mode with store products shows the switch.
        // Store products alone show the store section. Editor mode alone shows the editor section.
        // With no store products and no editor mode, no section is selected.
        if (AppParameters.SUBSCRIPTION_TYPE == AppParameters.SubscriptionType.EDITOR && !genericMagDataHolder.subscriptionsList.isEmpty()) {
            // Editor subscription is selected and Google Play subscriptions are declared

            // Switch sentence is shown, we need to set the correct section (store/editor)
            if (subscriptionSection == SubscriptionCommand.SubscriptionSection.STORE) {
                // Order to display Google Play products subscription
                subscriptionView.showGooglePlaySubscriptionSection();
            } else if (subscriptionSection == SubscriptionCommand.SubscriptionSection.EDITOR) {
                // Order to display Editor subscription
                subscriptionView.showEditorSubscriptionSection();
            }

            // Switch sentence and button have to be shown
            subscriptionView.showSwitchingSectionsButton();
        } else if (!genericMagDataHolder.subscriptionsList.isEmpty()) {
            // Google Play product subscription mode
            subscriptionView.showGooglePlaySubscriptionSection();
        } else if (AppParameters.SUBSCRIPTION_TYPE == AppParameters.SubscriptionType.EDITOR) {
            // Editor subscription mode without any Google Play product subscription planned
            subscriptionView.showEditorSubscriptionSection();
        }
    }
}
