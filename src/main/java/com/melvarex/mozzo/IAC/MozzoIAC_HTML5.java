package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoWebView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_HTML5 extends MozzoIAComponent
{
    /**
     * This is the component's own copy of the context, set by the constructor and used by
     * activate.
     */
    private Context context;

    //Properties du HTML5
    public String zipfile;
    public ArrayList<String> keys;
    public boolean hasEmbedRules;


    public MozzoIAC_HTML5(Context context, JSONObject json, MozzoMzFile mzfile, int pageNumber, String type) throws JSONException
    {
        super(context, json, mzfile, pageNumber, type);
        this.context = context;
    }

    @Override
    protected void initSpecific(JSONObject json) throws JSONException
    {
        //Properties du HTML5
        JSONObject properties = json.getJSONObject("Properties");

        try
        { zipfile = properties.getString("Zip"); }
        catch (JSONException ex)
        { zipfile = ""; }

        try
        {hasEmbedRules = properties.getBoolean("EmbedRules");}
        catch (JSONException ex)
        {hasEmbedRules = false;}

        try
        {
            JSONArray jsKeys = properties.getJSONArray("Keys");

            // An empty "Keys" array leaves keys as it was, so no parameters are added; a missing
            // array sets keys to null.
            if (jsKeys != null && jsKeys.length() > 0 )
            {
                keys = new ArrayList<String>();
                for (int i=0; i<jsKeys.length(); i++)
                {
                    String key = jsKeys.getString(i);
                    keys.add(key);
                }
            }
        }
        catch (JSONException ex)
        {keys = null;}
    }

    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean fromPopup)
    {
        if(magView.controller.IACanBeenActivated)
        {
            //Create objet HTML5
            MozzoWebView webView = new MozzoWebView(context, page, this, magView);

            // The last four characters of the zip name are dropped, so "quiz.zip" gives the folder
            // <contentId>/quiz.
            File indexfile = MozzoFileProxy.getDir(mzFile.contentId + "/" + zipfile.substring(0, zipfile.length() - 4));
            String sUrl = "file://" + indexfile.getAbsolutePath() + "/index.html";
            String sParameters = "";
            boolean bFirst = true;
            if (keys != null && keys.size() > 0)
            {
                bFirst = true;
                // The base URL has no "?" unless the path contains one, so the list normally
                // starts with "?". With keys ["a","b"] holding "1" and "2", the suffix is
                // "?a=1&b=2".
                if (!sUrl.contains("?"))
                    sParameters = "?";
                else
                    bFirst = false;

                for (String sKey: keys)
                {
                    if (!bFirst)
                        sParameters += "&" + sKey + "=" + MozzoTextKeyManager.instance.getValueForKey(sKey);
                    else
                        sParameters += sKey + "=" + MozzoTextKeyManager.instance.getValueForKey(sKey);

                    bFirst = false;
                }
            }
            sUrl += sParameters;
            webView.setInitialScale(1);

            //Debug WebView : affichage des messages de la console Javascript
            webView.setWebChromeClient(new WebChromeClient() {
                private static final String TAG = "DebugWebChromeClient";

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage)
                {
                    // Each JavaScript console message is logged with its line number and source;
                    // returning true marks it as handled.
                    Log.d(TAG, consoleMessage.lineNumber() + ": " + consoleMessage.message() + " - " + consoleMessage.sourceId());
                    return true;
                }
            });


            //Interception des evenements sur le webView pour accepter les redirections 'mozzo'
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    boolean bResult = false;

                    //Detection d'une commande autre que servant a la declaration des tags.
                    if(hasEmbedRules && url.startsWith("mozzorules://"))
                    {
                        try
                        {
                            //On enleve mozzorules:// et on recupere les commandes mozzo en JSON
                            String sJSonCode = url.substring(13);

                            //Decodage des commandes Mozzo
                            ArrayList<MozzoIAC_Rule> listOfRules = MozzoIAC_Rule.getRuleFromJSON(new JSONArray(sJSonCode), pageNum);
                            if (listOfRules != null && listOfRules.size() > 0)
                            {
                                // Each parsed rule is applied in order to the magazine view that
                                // owns this web view.
                                for (MozzoIAC_Rule rule : listOfRules)
                                    rule.apply(webView.magView);
                            }
                        }
                        catch (Exception ex)
                        {
                            //Pas d'action si exception lors du parsing
                        }
                        //Marquage que l'on a intercepte les commandes avec return true
                        bResult = true;
                    }
                    return bResult;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    Log.e("MozzoIAC_HTML5", errorCode + ": " + description + " - " + failingUrl);
                }
            });

            // clearCache(true) also removes disk-cached files, so the bundle is read again from
            // the folder.
            webView.clearCache(true); //vide le cache webview

            if(mzFile.cryptKey != null)
            {
                //get file index
                File fileIndex = new File(indexfile, "index.html");

                //Decrypt File
                byte[] resultData = new byte[(int) (fileIndex.length())];
                synchronized (MozzoNativeInterface.NATIVE_LOCK)
                {
                    if (MozzoNativeInterface.NATIVE_AVAILABLE)
                    {
                        MozzoNativeInterface.naUncryptFileAES(mzFile.cryptKey.getBytes(), mzFile.cryptIv.getBytes(), resultData, fileIndex.getAbsolutePath());
                    }
                }

                // Passing sUrl as the base URL lets relative links and assets in the decrypted
                // page resolve against the bundle folder.
                webView.loadDataWithBaseURL(sUrl, new String(resultData), "text/html", "utf-8", null);
            }
            else
            {
                webView.loadUrl(sUrl);
            }

            magView.addComponentView(webView, fromPopup);

            // The start is reported only when a statistic handler is set.
            if(MozzoReaderController.statistic != null)
                MozzoReaderController.statistic.onInterractivityStart(name, type, page.index, false);
        }
    }

    @Override
    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button button, boolean undeletePage) {
        //Pas d'action
    }


}
