/*
 * Button component that applies its rules when activated and then opens other components. Its
 * Properties choose between two modes. If Fullscreen or Fullpage is set, it builds one embedded
 * component and opens it through that component's toFullscreen. Otherwise it keeps a list of
 * component names and asks the magazine view to activate each one by name. An optional mask view
 * draws the off/on images or an effect, and isLinkedComponentActivated tells callers whether any
 * named component is currently shown.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoAudioView;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Button extends MozzoIAComponent {

    /**
     * Created only in initializeForView, and only when an effect or an off image exists; it stays
     * null otherwise, which onTouch tolerates.
     */
    public MozzoMaskView maskView;
    public ArrayList<MozzoIAC_Rule> rules;

    public String buttonImageOff;
    public String buttonImageOn;

    public boolean fullscreen;
    public ArrayList<String> linkedComponents;
    /**
     * Set only in fullscreen mode; in that mode linkedComponents stays an empty list.
     */
    public MozzoIAComponent linkedComponentObj;

    public MozzoIAC_Button(Context ctx, JSONObject object, MozzoMzFile mzFile, MozzoPage page, MozzoMagView view, int pageN, String iType) throws JSONException {
        super(ctx, object, mzFile, pageN, iType);
        activateWithPicto = false;
    }

    @Override
    public void initializeForView(MozzoPage page, MozzoMagView magView, int layer) {
        super.initializeForView(page, magView, layer);
        // An empty image name counts as absent, so a button with neither an effect nor an off
        // image gets no mask view.
        if (effect != null || (buttonImageOff != null && !buttonImageOff.equals(""))) {
            maskView = new MozzoMaskView(context, page, this, magView, buttonImageOff, buttonImageOn);
            magView.addMaskView(maskView, page);
        }
    }

    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean closeOthers) {
        // If activation authorized, activate component as usual
        if (magView.controller.IACanBeenActivated) {
            super.activate(magView, page, closeOthers);

            // Apply rules
            if (rules != null && rules.size() > 0) {
                for (MozzoIAC_Rule rule : rules) {
                    rule.apply(magView);
                }
            }

            // If link to fullscreen component, open fullscreen
            if (fullscreen && linkedComponentObj != null) {
                // Audio targets skip the close-all, which leaves the decision between closing and
                // starting to the audio component's own toFullscreen.
                if (!MozzoIAC_Audio.class.isInstance(linkedComponentObj) && closeOthers) magView.closeAllActivated(true, false);
                linkedComponentObj.toFullscreen(page, context, magView.controller, this, closeOthers);
            }
            // Else, open linked components
            else if (linkedComponents != null) {
                for (int i = 0; i < linkedComponents.size(); i++) {
                    String currentComponent = linkedComponents.get(i);
                    // Only the first name carries closeOthers; with names A and B, A is activated
                    // with closeOthers and B with false.
                    magView.activateComponent(page, currentComponent, i == 0 ? closeOthers : false);
                }
                for (String componentName : linkedComponents) {
                }
            }
        }
    }

    @Override
    protected void initSpecific(JSONObject obj) throws JSONException {
        linkedComponents = new ArrayList<String>();
        JSONObject properties = obj.getJSONObject("Properties");

        // Read <Fullscreen> property
        String sFullscreen = properties.getString("Fullscreen");
        String sFullpage = properties.getString("Fullpage");

        // If not fullscreen, collect the names of the linked components
        if (sFullscreen.equals("false") && sFullpage.equals("false")) {
            fullscreen = false;

            try {
                String linkedComponent = properties.getString("LinkedComponent");
                // A single LinkedComponent name and a LinkedComponents array may both be present;
                // both are appended, the single name first, and empty names are skipped. A missing
                // key is ignored.
                if (linkedComponent != null && linkedComponent.length() > 0) linkedComponents.add(linkedComponent);
            } catch (JSONException e) {

            }
            try {
                JSONArray componentArray = properties.getJSONArray("LinkedComponents");

                if (componentArray != null)
                    for (int i = 0; i < componentArray.length(); i++) {
                        String linkedComponent = componentArray.getString(i);
                        if (linkedComponent != null && linkedComponent.length() > 0) linkedComponents.add(linkedComponent);
                    }

            } catch (JSONException e) {

            }
        }
        // Else, instantiate the linked component from its content
        else {
            fullscreen = true;
            // In fullscreen mode LinkedComponent must be a JSON object describing the whole
            // component. The factory builds it without a page or view, and it takes the button's
            // permanent flag.
            JSONObject linkedJSON = properties.getJSONObject("LinkedComponent");
            linkedComponentObj = MozzoIAComponentFactory.instanciate(context, linkedJSON, mzFile, null, null, pageNum);
            if (linkedComponentObj != null) linkedComponentObj.permanent = permanent;
        }

        try {
            buttonImageOff = properties.getString("ButtonImage");
        } catch (JSONException e) {
            buttonImageOff = null;
        }

        try {
            buttonImageOn = properties.getString("ButtonImageOn");
        } catch (JSONException e) {
            buttonImageOn = null;
        }

        try {
            // Missing Rules leaves rules null, which activate treats the same as an empty list.
            rules = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("Rules"), pageNum);
        } catch (JSONException e) {
            rules = null;
        }
    }

    @Override
    public void toFullscreen(MozzoPage page, Context ctx, MozzoReaderController controller, MozzoIAC_Button sender,
                             boolean closeOthers) {

    }

    /**
     * Returns true at the first active view whose component name equals a linked name. For an
     * audio view the linked name plus "_sub" also matches, so linked "intro" matches an active
     * audio view named "intro_sub". Fullscreen-mode buttons have no names and return false.
     */
    public boolean isLinkedComponentActivated(MozzoMagView magView) {

        if (linkedComponents == null) return false;
        Iterator<String> iterator;
        try {
            iterator = linkedComponents.iterator();
        } catch (Exception e) {
            return false;
        }
        while (iterator.hasNext()) {
            String currentCmpt = iterator.next();
            if (magView.activatedComponent != null) {
                for (MozzoIACView currentActivated : magView.activatedComponent) {
                    if (currentActivated.getComponent() != null &&
                            (currentActivated.getComponent().name.equals(currentCmpt) || (MozzoAudioView.class.isInstance(currentActivated) && currentActivated.getComponent().name.equals(currentCmpt + "_sub")))) return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(int x, int y, boolean clickInPicto) {
        // force mask reRendering optimisation
        if (maskView != null) maskView.requestLayout();
        // The mask is laid out again before the base class handles the touch, whether or not the
        // touch is accepted.
        return super.onTouch(x, y, clickInPicto);
    }

}
