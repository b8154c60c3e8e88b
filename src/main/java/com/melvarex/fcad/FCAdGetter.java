/*
 * Downloads the ad description for one ad id in the background. It sends a GET to the server base
 * URL followed by the id and ".fcad", reads the whole response body into a string, and reports
 * that string or a failure to its FCAdGetterListener. FCAdObject starts it and receives the
 * callback.
 */
package com.melvarex.fcad;

import android.os.AsyncTask;

import com.melvarex.utils.FCHttpClient;
import com.melvarex.utils.FCHttpResponseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class FCAdGetter extends AsyncTask<Void, Void, Void> {

    private String mAdId=null;
    private String mAdUrl=null;
    /**
     * Starts empty and is set to the body just before onJSONReceived is called.
     */
    public String mAdJSON=null;
    private FCAdGetterListener mAdListener = null;

	public FCAdGetter( String adId, String adUrl, FCAdGetterListener adlistener ) {
        this.mAdId = adId;
        this.mAdUrl = adUrl ;
        this.mAdListener = adlistener;
        this.mAdJSON = "";

    }

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected synchronized Void doInBackground(Void... arg0) {

        // The URL is plain concatenation, so the base must end with its own separator: base "X/"
        // and id "42" give "X/42.fcad".
        FCHttpClient.sendRequest(
                new HttpGet(mAdUrl + mAdId + ".fcad"),
                new FCHttpResponseListener() {

                    @Override
                    public void onResponseReceived(HttpResponse httpResponse,
                            boolean connectionError) {

                        // A null response or a connection error triggers onError, and so does an
                        // IOException while reading. In those cases the JSON callback is not sent.
                        if (httpResponse != null && !connectionError) {

                            HttpEntity oEntity = httpResponse.getEntity();
                            InputStream oInputStream;
                            try {
                                oInputStream = oEntity.getContent();
                                BufferedReader oReader = new BufferedReader(new InputStreamReader(oInputStream));
                                StringBuilder sBuilder = new StringBuilder();
                                String sLine = null;
                                // readLine drops line terminators, so lines are joined with
                                // nothing between them; a body "a\nb" arrives as "ab".
                                while ((sLine = oReader.readLine()) != null) {
                                    sBuilder.append(sLine);
                                }
                                oInputStream.close();
                                mAdJSON = sBuilder.toString();
                                if(mAdListener!=null)
                                {
                                    mAdListener.onJSONReceived(mAdJSON);
                                }
                            } catch (IOException e) {
                                if(mAdListener!=null)
                                {
                                    mAdListener.onError();
                                }
                            }
                        }
                        else
                        {
                            if(mAdListener!=null)
                            {
                                mAdListener.onError();
                            }
                        }
                    }

                }, false);

        return null;

    }

}
