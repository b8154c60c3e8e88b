/*
 * Edit spinner component: it reads its settings from the "Properties" JSON, with a fallback for
 * each missing entry, and on activation adds a MozzoSpinnerView to the magazine view and refreshes
 * its edit group. Its value lives in MozzoTextKeyManager under key, so getValue, check and
 * fillWithValue all go through that shared store rather than through the view. check compares the
 * stored value with referenceValue, and getRulesForResult hands back the rule list for that
 * outcome.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoSpinnerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_EditSpinner extends MozzoIAComponent  implements MozzoIAC_EditCheckable
{
	//Properties de l'EditSpinner
	public boolean sessionPermanent;
	public boolean editable;
	public String key;
	public String defaultValue;
	public String referenceValue;

	public MozzoSpinnerView spinnerView = null;
	public MozzoIAC_EditGroup group = null;
	public boolean isNumeric;
	public int numOfDigit;
	public ArrayList<MozzoIAC_Rule> rulesIfTrue;
	public ArrayList<MozzoIAC_Rule> rulesIfFalse;


	public MozzoIAC_EditSpinner(Context context, JSONObject json, MozzoMzFile mzfile, int pageNumber, String type) throws JSONException
	{
		super(context, json, mzfile, pageNumber, type);
	}

	@Override
    protected void initSpecific(JSONObject json) throws JSONException
    {
		//Properties de l'EditSpinner
		JSONObject properties = json.getJSONObject("Properties");

		// Each property is read in its own try, so a missing or mistyped entry resets only that
		// one field. For example, no "Editable" gives editable = true and no "NumberOfDigit" gives
		// 0.
		try
		{ editable = properties.getBoolean("Editable"); }
		catch (Exception ex)
		{ editable = true; }

		try
		{key = properties.getString("Key");}
		catch (Exception ex)
		{key = "";}

		try
		{defaultValue = properties.getString("Default");}
		catch (Exception ex)
		{defaultValue = "";}

		try
		{referenceValue = properties.getString("Reference");}
		catch (Exception ex)
		{referenceValue = "";}

		try
		{isNumeric=properties.getBoolean("IsNumeric");}
		catch(Exception ex)
        {isNumeric=true;}

		try
		{numOfDigit = properties.getInt("NumberOfDigit");}
		catch (Exception ex)
		{numOfDigit= 0;}

		try
		{
			// Only JSONException is caught, so a missing "RulesIfTrue" array leaves the list null,
			// and getRulesForResult can return that null to its caller.
			rulesIfTrue = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfTrue"), pageNum);
		}
		catch (JSONException ex) {rulesIfTrue = null;}

		try
		{
			rulesIfFalse = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfFalse"), pageNum);
		}
		catch (JSONException ex) {rulesIfFalse = null;}

		try
		{sessionPermanent=properties.getBoolean("SessionPermanent");}
		catch (JSONException ex) {sessionPermanent = false;}
	}

	@Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean fromPopup)
    {
        // While the controller disallows activation nothing happens, not even the base activation.
        if(magView.controller.IACanBeenActivated)
        {
            super.activate(magView, page, fromPopup);

            MozzoSpinnerView spinnerView = new MozzoSpinnerView(context, page, this, magView);
            magView.addComponentView(spinnerView, fromPopup);

            if(group != null)
                group.setSelected(); //On met à jour le groupe concerné

            if(MozzoReaderController.statistic != null)
                MozzoReaderController.statistic.onInterractivityStart(name, type, page.index, false);
        }
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button button, boolean undeletePage) {
		//Pas d'action
	}

	@Override
	public void setSelected()
	{
		//Pas d'action
	}

	@Override
	public String getValue()
	{
		return MozzoTextKeyManager.instance.getValueForKey(this.key);
	}

	@Override
	public boolean check()
	{
		boolean result;
		// The match is exact and case-sensitive. A key with no stored value gives false, because
		// equals returns false for a null argument; defaultValue is not used as a fallback here.
		String currentValue = MozzoTextKeyManager.instance.getValueForKey(this.key);

		result = this.referenceValue.equals(currentValue);
		return result;
	}

	@Override
	public ArrayList<MozzoIAC_Rule> getRulesForResult(boolean result)
	{
		return (result)? this.rulesIfTrue: this.rulesIfFalse;
	}

	@Override
	public void fillWithValue(String s)
	{
		if(spinnerView != null)
        {
        	spinnerView.setValue(s);
        }
    	// The store is written whether or not a view is attached, with the sessionPermanent flag
    	// passed through.
    	MozzoTextKeyManager.instance.setValueForKey(key, s, sessionPermanent);
	}

	@Override
	public void setGroup(MozzoIAC_EditGroup group)
	{
		this.group = group;
	}

	@Override
	public MozzoIAC_EditGroup getGroup()
	{
		return this.group;
	}
}
