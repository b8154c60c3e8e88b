/*
 * Posts URL-encoded form parameters to the URL given to execute and reports the outcome to a
 * callback, tagged with the task code. onPreExecute checks that the network is reachable and
 * cancels the task if it is not. doInBackground sends the body and keeps the body of a 200
 * response. onPostExecute treats a non-empty result as success and an empty one as an error.
 * setResponseCallback has to be called before execute, because both outcomes are reported through
 * that callback.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

class PostRestTask extends AsyncTask<String, Void, String> {

    public interface PostRestResponseCallback {
        void onRequestSuccess(int taskCode, String responseContent);

        void onRequestError(int taskCode);
    }

    private Context context;
    private PostRestResponseCallback responseCallback;
    private List<NameValuePair> parameters;
    private int taskCode;

    public void setResponseCallback(PostRestResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    public PostRestTask(Context context, List<NameValuePair> parameters, int taskCode) {
        this.context = context;
        this.parameters = parameters;
        this.taskCode = taskCode;
    }

    @Override
    protected void onPreExecute() {

        // Cancelling the task makes AsyncTask call onCancelled instead of onPostExecute, so an
        // offline request reports its error only once.
        if(!Utils.isNetworkReachable(context)) {
            responseCallback.onRequestError(this.taskCode);
            this.cancel(true);
        }

    }

    @Override
    protected String doInBackground(String... strings) {
        HttpURLConnection conn = null;
        String response = "";
        Scanner inStream = null;

        try {

            // Only the first execute argument is read, as the target URL. A malformed URL falls
            // into the catch below and produces an empty result.
            URL url = new URL(strings[0]);
            String paramString = URLEncodedUtils.format(parameters, "UTF-8");

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // Fixed-length mode sets Content-Length, so the body written below must be exactly
            // this many bytes.
            conn.setFixedLengthStreamingMode(paramString.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("connection", "close");
            conn.connect();


            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(paramString);
            out.close();

            // Any status other than 200 leaves the response empty, and onPostExecute reports that
            // as an error, just as it does for exceptions.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                inStream = new Scanner(conn.getInputStream(), "UTF-8");
                while (inStream.hasNextLine()) {
                    // nextLine drops line terminators, so a body with several lines arrives as one
                    // joined string.
                    response += (inStream.nextLine());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {

        if (!TextUtils.equals(result, "")) {
            responseCallback.onRequestSuccess(taskCode, result);
        } else {
            responseCallback.onRequestError(taskCode);
        }


    }


}
