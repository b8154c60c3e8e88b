package com.melvarex.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.GoogleAnalyticsManager;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.BackButtonCallback;
import com.melvarex.views.ShareButtonCallback;

/**
 * This fragment is a base from which the content fragments are extending. It contain the
 * logic for the Share Button and the Dismissal Toast Message.
 */
public class ContentBaseFragment extends Fragment implements BackButtonCallback {

    private Handler handler;
    private Toast toast;
    boolean isToastShown = false;

    //The behavior for the share buttons of the App
    ShareButtonCallback shareButtonCallback= new ShareButtonCallback() {
        @Override
        public void onShareButtonPressed() {

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(getString(R.string.subject_share),getString(R.string.app_name)));
            // text_share is formatted with the app name first and then SHARE_APP_URL, so its
            // placeholders must follow that order.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.text_share),
                    getString(R.string.app_name),AppParameters.SHARE_APP_URL));
            StatisticManager.sendTag(
                    new StatisticManager.TagBuilder("SHARE_APPLICATION")
                            .withXitiType(StatisticConstants.XitiType.action),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

            GoogleAnalyticsManager googleAnalyticsManager = GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager();
            googleAnalyticsManager.sendSocialNetworkTag("Share");

            // createChooser makes the picker appear every time instead of going to a saved default
            // app.
            startActivity(Intent.createChooser(sharingIntent,getString(R.string.select_app_to_share)));
        }
    };


    /**
     * Override that provide a behavior if Android Back button is clicked on the fragment.
     * For generic content fragment, the behavior is to display the Toast, except if already shown
     * @return TRUE if the event was taken care off or FALSE if a further action needs to be fulfilled
     */
    @Override
    public boolean onBackButtonPressedEventHandled() {

        boolean backPressEventIsHandled = false;
        // The first press shows the toast and consumes the event. A second press within 2000 ms
        // finds isToastShown true and returns false, so the caller carries out the default back
        // action. After that the flag resets, and the next press shows the toast again.
        if (toast == null || !isToastShown) {
            toast = Toast.makeText(getActivity(),getResources().getString(R.string.back_toast_message),Toast.LENGTH_SHORT);
            toast.show();
            isToastShown = true;
            // new Handler() binds to the calling thread's Looper, so the reset runs on that same
            // thread.
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isToastShown = false;
                }
            },2000);
            backPressEventIsHandled = true;
        }
        return backPressEventIsHandled;
    }
}
