/*
 * Plain holder for one campaign's settings parsed from the ad JSON; FCAdData fills the public
 * fields and the other classes read them, with dates kept as unparsed strings.
 */
package com.melvarex.fcad;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FCAdEntry {
	public volatile boolean m_bAvailable=false;
	public String campaignType ;
	public String deviceType ;
	public String campaignName;
	public String startDate ;
	public String endDate ;
	public String deliverContentStartDate ;
	public String deliverContentEndDate ;
	public boolean deliverContentDuringAdActivationPeriod ;
	public boolean enabled;
	public String orientationLocked ;
	public String portraitFileModificationDate;
	public String landscapeFileModificationDate;
	public String fileURL_Portrait;
	public String fileURL_Landscape;
	public File decompressedHtmlFile;
	public String fileType;
	public String closeUrl;
	public int duration ;
	public String clickURL ;
	public boolean openURL ;
	
	
	
	/**
	 * The map holds only the campaignName key, or is empty when the name is null.
	 */
	public Map<String,String> convertToMap()
	{
		Map<String,String> parameters = new HashMap<String,String>();
		if(campaignName!=null) parameters.put("campaignName", campaignName);		
		return parameters;		
	}
	
	
}
