/*
 * Downloads a zipped HTML ad on a background thread into a zip file under UNZIP_LOCATION whose
 * name depends on orientation. On the UI thread it then unzips that file into an orientation
 * folder and hands the resulting index.html to a callback. The flow is: execute, then
 * doInBackground returns null or an error string, then onPostExecute starts an UnZipper with this
 * object as observer, then update cleans up and notifies. A partial wake lock holds the CPU awake
 * during the download.
 */
package com.melvarex.fcad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

public class HTMLZIPManager extends AsyncTask<Void, String, String> implements Observer
{
	private Context context;
	
	private String 	zipFileUrl;
	private boolean deviceIsInPortraitMode;
	private File 	zipFile;	
	private File 	indexFile;
	
	/**
	 * Starts as the folder holding index.html; onPostExecute replaces it with the orientation
	 * folder given to UnZipper, so the getter returns different paths before and after.
	 */
	private String decompressedHTMLFilePath;
	
	/**
	 * Must be set before construction, because the constructor builds the zip and index paths from
	 * it.
	 */
	public static String UNZIP_LOCATION;
	
	public HTMLZIPManager(Context c, String zipFileURL, boolean devicedIsInPortraitMode)
	{
		context = c;
		
		zipFileUrl = zipFileURL;
		
		deviceIsInPortraitMode = devicedIsInPortraitMode;
		
		if(deviceIsInPortraitMode)
		{
			zipFile = new File(UNZIP_LOCATION, "zipForAd_portrait.zip");
			decompressedHTMLFilePath = UNZIP_LOCATION +"/" +"Portrait/zipForAd";
		}		
		else
		{
			zipFile = new File(UNZIP_LOCATION, "zipForAd_landscape.zip");
			decompressedHTMLFilePath = UNZIP_LOCATION +"/" +"Landscape/zipForAd";			
		}
		
		// Fixed here, e.g. portrait gives UNZIP_LOCATION/Portrait/zipForAd/index.html, and not
		// changed by onPostExecute.
		indexFile = new File(decompressedHTMLFilePath, "index.html");
	}
	
	private HTMLZIPManagerCallback hManagerCallback;
	
	public interface HTMLZIPManagerCallback
	{
		void onHTMLInterstitialDecompressed(File indexFile);
	}
	
	public void setHTMLZIPManagerCallback(HTMLZIPManagerCallback hCallback)
	{
		hManagerCallback = hCallback;
	}
	
	/**
	 * Returns null on success or a message on failure; that string is onPostExecute's only signal.
	 */
	@Override
	protected String doInBackground(Void... params)
	{				
	     // keep the CPU awake during download
	     PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	     PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
	     
	     wakeLock.acquire();
	     		 
		 InputStream input = null;
		 OutputStream output = null;
		 HttpURLConnection connection = null;
		 
		 try 
		 {
             URL url = new URL(zipFileUrl);
             connection = (HttpURLConnection) url.openConnection();
             connection.connect();
             
             // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
             if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) 
             {
                 // Leaves before any file is opened, so an existing zip is untouched; finally
                 // still disconnects and releases the wake lock.
                 return "Server returned HTTP " + connection.getResponseCode()+ " " + connection.getResponseMessage();
             }

             // download the file
             input = connection.getInputStream();
              
             zipFile.getParentFile().mkdirs(); // will create parent directories if needed
             
             output = new FileOutputStream(zipFile);
               
             byte data[] = new byte[4096];
             int count;
             // Copies in 4096-byte chunks until read returns -1 at end of stream.
             while ((count = input.read(data)) != -1) 
             {
                 // writing to file
                 output.write(data, 0, count);
             }              
         } 
         catch (Exception e) 
         {
             e.printStackTrace();
             return e.toString();
         }
         finally 
         {
             try 
             {
                 if (output != null)
                 {
                     output.close();
                 }
                 
                 if (input != null)
                 {
                     input.close();
                 }
             } 
             catch (IOException ignored) 
             {
            	 ignored.printStackTrace();
             }

             if (connection != null)
             {
                 connection.disconnect();
             }
             
             wakeLock.release();
         }
         
		return null;
	}
	
	/**
	 * Only a null result starts unzipping; on failure the callback is never called.
	 */
	protected void onPostExecute(String result) 
	{	
        if(result == null)
        {       
           String filePath = UNZIP_LOCATION + "/";        
           
           if(deviceIsInPortraitMode)
           {
        	   decompressedHTMLFilePath = UNZIP_LOCATION + "/" + "Portrait";
           }
           else
           {
        	   decompressedHTMLFilePath = UNZIP_LOCATION + "/" + "Landscape";
           }
           
           // Given the zip's name, the directory holding it with a trailing slash, and the
           // orientation folder as target.
           UnZipper unzipper = new UnZipper(zipFile.getName(), filePath, decompressedHTMLFilePath);
           unzipper.addObserver(this);
           unzipper.unzip();  
        }
	}
	
	public String getDecompressedHTMLFilePath()
	{
		return decompressedHTMLFilePath;
	}
	
	/**
	 * Checks for the unpacked index.html, not the zip, so it reports whether an earlier download
	 * was already extracted.
	 */
	public boolean checkIfZipFileIsOnDevice()
	{
		return indexFile.exists();		
	}

	/**
	 * Invoked when the UnZipper notifies its observers; the zip is deleted whatever the outcome,
	 * and the callback runs only when no error was passed.
	 */
	@Override
	public void update(Observable observable, Object error) 
	{		
		if(zipFile.exists())
		{
			zipFile.delete();
		}
		
		if(error == null)
			hManagerCallback.onHTMLInterstitialDecompressed(indexFile);
	}
}
