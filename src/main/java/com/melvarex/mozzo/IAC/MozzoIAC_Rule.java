/*
 * Rules are read from a page's JSON array and executed against a MozzoMagView. Each rule names a
 * target component by Destination and page, and apply looks that component up and then acts
 * according to the rule type. CHECK rules evaluate an editable, checkable component and apply
 * whatever rules it returns for the result, so one rule can start a chain of further rules. A rule
 * whose JSON could not be read gets type -1, which matches no case in apply, so applying it does
 * nothing.
 */
package com.melvarex.mozzo.IAC;

import android.view.View;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoIACView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Rule {
	/*Activate / 0 */
	public static final int ACTIVATE =0;
	/*Check / 1 */
	public static final int CHECK =1;
	/*Fill / 2 */
	public static final int FILL =2;
	/*Hide / 3 */
	public static final int HIDE =3; 
	/*Show / 4 */
	public static final int SHOW =4; 	
	/*Reset / 5 */
	public static final int RESET =5; 
	/*MUTE_AUDIO / 6 */
	public static final int MUTE_AUDIO =6; 
	/*EXTERNAL_RULE // 7*/
	public static final int EXTERNAL_RULE =7; 
	public String destination = null;
	public int ruleType = -1;
	public String value = null;
	public int page = -1;
	
	/**
	 * Destination is optional and stays null when it is missing. Value is read only for ACTIVATE,
	 * FILL and EXTERNAL_RULE. If RuleType or a required Value is missing, the rule falls back to
	 * type -1 with an empty destination and value, so the constructor never throws.
	 */
	public MozzoIAC_Rule(JSONObject jsonRule,int page){		
		this.page = page;
		try {
			this.ruleType = jsonRule.getInt("RuleType");
			try {
				this.destination = jsonRule.getString("Destination");
			} catch (JSONException e) {
				this.destination = null;
			}
			
			if(ruleType == ACTIVATE 
					|| ruleType == FILL 
					|| ruleType == EXTERNAL_RULE){
				this.value = jsonRule.getString("Value");
			}
		} catch (JSONException e) {
			this.ruleType = -1;
			this.destination = "";
			this.value = "";
		}
	}
	
	/**
	 * Returns null rather than an empty list when the array is empty, so callers must check for
	 * null. An entry that is not a JSON object makes getJSONObject throw, and that entry is
	 * skipped.
	 */
	public static ArrayList<MozzoIAC_Rule> getRuleFromJSON( JSONArray jsonRules, int page ) {
		ArrayList<MozzoIAC_Rule> rules=null;
		if ( jsonRules.length() > 0 ) {
			rules = new ArrayList<MozzoIAC_Rule>();
			for (int i=0; i<jsonRules.length(); i++){
				try {
					rules.add(new MozzoIAC_Rule(jsonRules.getJSONObject(i),page));
				} catch (JSONException e) {}
			}
		}
		return rules;
	}
	
	/* Execute the rule */
	public void apply(MozzoMagView magView){
		// The lookup runs for every rule type, including those that never use a destination.
		MozzoIAComponent component = magView.getComponent(this.destination,this.page);
		MozzoIACView componentView = magView.getViewForComponent(component);
		// RESET, MUTE_AUDIO and EXTERNAL_RULE run without a resolved component. Every other type
		// does nothing when the destination is not found on this page.
		if(component != null || this.ruleType == RESET || this.ruleType == MUTE_AUDIO || this.ruleType == EXTERNAL_RULE ){
			switch(this.ruleType){
			/* Activate */
			case ACTIVATE:
				if(component != null ){
					int nDelay = 0;
					// A null or empty Value gives a delay of 0, and "500" is passed as 500. Any
					// text that is not an integer makes parseInt throw NumberFormatException.
					if(value != null && value.length() > 0){
						nDelay = Integer.parseInt(value);
					}
					magView.activateComponent(component,nDelay);
				}
			break;
			/* Reset */
			case RESET:
				MozzoTextKeyManager.instance.resetData();
			break;
			/* External Rule */
			case EXTERNAL_RULE:
					magView.externalRule(value);
			break;
			/* MUTE_AUDIO */
			case MUTE_AUDIO:
					magView.mzFile.muteBackAudio();
			break;
			/* Check */
			case CHECK:
				// The returned rules are applied in list order through apply, so a nested CHECK
				// rule recurses into its own result rules.
				if(MozzoIAC_EditCheckable.class.isInstance(component)){
					boolean result = (
							(MozzoIAC_EditCheckable)component).check();
					ArrayList<MozzoIAC_Rule> rules = 
							(((MozzoIAC_EditCheckable)component)
									.getRulesForResult(result));
					if(rules != null){
						Iterator<MozzoIAC_Rule> i = rules.iterator();
						while(i.hasNext()){
							MozzoIAC_Rule rule = i.next();
							rule.apply(magView);
						}
					}	
				}
				break;
			/* Fill */
			case FILL:
				if(MozzoIAC_EditCheckable.class.isInstance(component)){
					((MozzoIAC_EditCheckable)component).fillWithValue(value);
				}
				break;
			/* Hide */
			case HIDE:
				// INVISIBLE hides the view but keeps the space it takes in the layout.
				if(componentView != null && View.class.isInstance(componentView)){
					((View)componentView).setVisibility(View.INVISIBLE);
				}
				break;																		
			/* Show */
			case SHOW:
				if(componentView != null && View.class.isInstance(componentView)){
					((View)componentView).setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}

}
