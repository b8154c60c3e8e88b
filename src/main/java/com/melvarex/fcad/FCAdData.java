/*
 * Keeps one shared ad state per ad id: the raw campaign JSON, the FCAdEntry parsed from it, and
 * the local image files or web view URL resolved for it later. FCAdObject passes the downloaded
 * JSON to setJSON, which parses it at once. FCAdUpdate then looks up the same instance by id to
 * read the entry and store the files it fetched. Because both sides call getInstance with the same
 * id, they work on one object instead of passing it between them.
 */
package com.melvarex.fcad;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FCAdData {

    /**
     * Registry keyed by ad id; entries are created on first request and nothing here removes them,
     * so state carries over between FCAdObject instances built for the same id.
     */
    private static Map<String,FCAdData> instanceMap = new HashMap<String, FCAdData>();

    private FCAdEntry mCurrentEntrie = null;
    private File mFilePortrait = null;
    private File mFileLandScape = null;
    private String mWebViewUrl = null;
    private String mJson = "";

    private FCAdData() {

    }

    /**
     * Returns the registered instance for id, creating and registering it on first use, so two
     * calls with the same id yield the same object.
     */
    public static FCAdData getInstance( String id )
    {
        FCAdData instance ;
        if( !instanceMap.containsKey(id) )
        {
            instance = new FCAdData();
            instanceMap.put(id, instance);
        }
        else
        {
            instance = instanceMap.get(id);
        }
        return instance;
    }

    /**
     * Parsing happens immediately, so callers read getCurrentEntrie right after this to see the
     * result.
     */
    public void setJSON(String json) {
        mJson = json ;
        parseJSON();
    }

    public String getJSON() {
        return mJson;
    }

    private void parseJSON() {

        // Newlines are stripped before parsing, and the stripped text is what getJSON returns
        // afterwards.
        mJson = mJson.replaceAll("\n", "");

        Log.d("Start Json parsing",mJson);
        JSONObject oRoot;
        // Every getString and getInt below throws when its key is missing, which skips the
        // assignment at the end, so a failed parse keeps whatever entry an earlier call produced
        // (null on the first).
        try {
            oRoot = new JSONObject(mJson);


            JSONObject oAd = oRoot.getJSONObject("ad");
            JSONObject oCampaign = oRoot.getJSONObject("campaign");
            JSONObject oMedia = oRoot.getJSONObject("media");


            FCAdEntry oAdEntry= new FCAdEntry();
            oAdEntry.campaignType = oAd.getString("Type");
            oAdEntry.deviceType  = oAd.getString("device");
            oAdEntry.campaignName = oCampaign.getString("Name");
            oAdEntry.startDate = oCampaign.getString("startDate");
            oAdEntry.endDate = oCampaign.getString("endDate");
            oAdEntry.deliverContentStartDate = oCampaign.getString("deliverStartDate");
            oAdEntry.deliverContentEndDate = oCampaign.getString("deliverEndDate");
            // Flags use "1" for true, and any other value such as "0" gives false.
            oAdEntry.deliverContentDuringAdActivationPeriod = TextUtils.equals(oCampaign.getString("deliverContent"),"1");
            oAdEntry.enabled =oMedia.getString("enable").equals("1");
            oAdEntry.orientationLocked =oMedia.getString("OrientationLocked");
            oAdEntry.portraitFileModificationDate=oMedia.getString("ModificationDate-Portrait");
            oAdEntry.landscapeFileModificationDate=oMedia.getString("ModificationDate-Landscape");
            oAdEntry.fileURL_Portrait = oMedia.getString("FileURL-Portrait");
            oAdEntry.fileURL_Landscape = oMedia.getString("FileURL-Landscape");
            oAdEntry.fileType = oMedia.getString("Type");
            oAdEntry.duration = oMedia.getInt("Duration");
            oAdEntry.clickURL = oMedia.getString("clickURL");
            // An absent closeUrl and an empty one both become null, so readers need only a null
            // check.
            if( oMedia.has("closeUrl") &&oMedia.getString("closeUrl").length()>0)
            {
                oAdEntry.closeUrl = oMedia.getString("closeUrl");
            }
            else
            {
                oAdEntry.closeUrl = null;
            }
            // openUrl is optional, and a missing key means false.
            if( oMedia.has("openUrl") )
            {
                oAdEntry.openURL= oMedia.getString("openUrl").equals("1");
            }
            else
            {
                oAdEntry.openURL= false;
            }

            mCurrentEntrie = oAdEntry;


        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public FCAdEntry getCurrentEntrie()
    {
        return  mCurrentEntrie;
    }

    public void setWebViewUrl(String url)
    {
        mWebViewUrl = url ;
    }

    public String getWebViewUrl()
    {
        return mWebViewUrl;
    }

    public void setFilePortrait(File filePortrait)
    {
        mFilePortrait = filePortrait;
    }

    public File getFilePortrait()
    {
        return mFilePortrait;
    }

    public void setFileLandscape(File fileLandscape)
    {
        mFileLandScape = fileLandscape;
    }

    public File getFileLandscape()
    {
        return mFileLandScape;
    }
}
