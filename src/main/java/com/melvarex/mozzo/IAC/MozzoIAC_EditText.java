/*
 * Free-text edit component: it parses its text, font, color and rule settings from "Properties",
 * shows a MozzoTextView when activated and stores what is entered in MozzoTextKeyManager under
 * key. check reads the stored value, falling back to defaultValue, and compares it with
 * referenceValue, optionally ignoring case; getRulesForResult then picks the matching rule list.
 * The edit group drives setSelected, which flags the view as selected only when the group's
 * current selection is this very component.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.graphics.Color;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_EditText extends MozzoIAComponent implements MozzoIAC_EditCheckable
{
	//Properties de l'EditText
	public boolean sessionPermanent;
	public boolean editable;
	public String key;
	public String defaultValue;
	public String referenceValue;
	public boolean matchCase;
	public String description;

	public String fontType;
	public int fontSize;
	public int fontColor;
	public boolean roundCorner;

	public MozzoTextView textView = null;
	public MozzoIAC_EditGroup group = null;
	public ArrayList<MozzoIAC_Rule> rulesIfTrue;
	public ArrayList<MozzoIAC_Rule> rulesIfFalse;


	public MozzoIAC_EditText(Context context, JSONObject json, MozzoMzFile mzfile, int pageNumber, String type) throws JSONException
	{
		super(context, json, mzfile, pageNumber, type);
	}

	//Properties de l'EditText
	@Override
	protected void initSpecific(JSONObject json) throws JSONException
	{
		JSONObject properties = json.getJSONObject("Properties");

		try
		{editable = properties.getBoolean("Editable");}
		catch (Exception ex)
		{editable = true;}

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
		{ matchCase = properties.getBoolean("MatchCase"); }
		catch (Exception ex)
		{ matchCase = false; }

		try
		{ description = properties.getString("Description"); }
		catch (Exception ex)
		{ description = ""; }

		try
		{ fontType = properties.getString("FontType"); }
		catch (Exception ex)
		{ fontType = ""; }

		// -1 is kept when "FontSize" is missing or is not an int.
		try
		{ fontSize = properties.getInt("FontSize"); }
		catch (Exception ex)
		{ fontSize = -1; }

		try
		{
			// All three channels must be present, or the whole color falls back to opaque black.
			// Color.rgb sets alpha to 0xFF, so R=255, G=0, B=0 gives 0xFFFF0000.
			int red = properties.getInt("FontColorR");
			int green = properties.getInt("FontColorG");
			int blue = properties.getInt("FontColorB");

			fontColor = Color.rgb(red, green, blue);
		}
		catch (Exception ex)
		{fontColor = 0xFF000000;}

		try
		{roundCorner= properties.getBoolean("RoundCorner"); }
		catch (Exception ex)
		{roundCorner= true;}

		// A missing rule array leaves the list null, and getRulesForResult returns it unchanged.
		try
		{rulesIfTrue = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfTrue"), pageNum);}
		catch (JSONException ex)
		{rulesIfTrue = null;}

		try
		{rulesIfFalse = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfFalse"), pageNum);}
		catch (JSONException ex)
		{rulesIfFalse = null;}

		try
		{sessionPermanent = properties.getBoolean("SessionPermanent");}
		catch (JSONException ex)
		{sessionPermanent = false;}
	}

	@Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean fromPopup)
    {
        if(magView.controller.IACanBeenActivated)
        {
            super.activate(magView, page, fromPopup);

            MozzoTextView textView = new MozzoTextView(context, page, this, magView);
            magView.addComponentView(textView, fromPopup);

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
	public String getValue()
	{
		return MozzoTextKeyManager.instance.getValueForKey(this.key);
	}

	@Override
	public boolean check()
	{
		boolean result;
		String currentValue = MozzoTextKeyManager.instance.getValueForKey(this.key);

		// A key with no stored value is checked against defaultValue instead.
		if(currentValue == null)
			currentValue = this.defaultValue;

		if (currentValue != null)
		{
			// With reference "Paris" and stored "PARIS", the result is false when matchCase is set
			// and true when it is not. If defaultValue is also null, the result is false.
			if (matchCase)
				result = currentValue.equals(this.referenceValue);
			else
				result = currentValue.equalsIgnoreCase(this.referenceValue);
		}
		else
			result = false;
		return result;
	}

	@Override
	public ArrayList<MozzoIAC_Rule> getRulesForResult(boolean result)
	{
		return (result)? this.rulesIfTrue: this.rulesIfFalse;
	}

	@Override
	public void fillWithValue(String value)
	{
		if (textView != null)
	        textView.textView.setText(value);
	    // The value is stored even when no view is attached.
	    MozzoTextKeyManager.instance.setValueForKey(key, value, sessionPermanent);
	}

	@Override
	public void setSelected()
	{
		// This needs both a view and a group. The == comparison is by identity, so only this exact
		// instance counts as selected.
		if (textView != null && group != null)
        {
			if (group.getSelected() == this)
				textView.isSelected = true;
			else
				textView.isSelected = false;
			// postInvalidate schedules a redraw and may be called off the UI thread, so the new
			// selection state gets drawn.
			textView.textView.postInvalidate();
        }
	}

	@Override
	public void setGroup(MozzoIAC_EditGroup group)
	{
		this.group = group;
	}

	@Override
	public MozzoIAC_EditGroup getGroup()
	{
		return group;
	}
}
