/*
 * Fetches the media for the current ad entry in the background and stores the result in the
 * FCAdData shared for the ad id, then calls OnUpdateEnd on its listener. Interstitials get a
 * portrait and/or landscape image according to the orientation lock. Banners get a portrait image
 * or, for web view content, just the portrait URL. Images are cached on external storage per ad id
 * and downloaded again only when the entry's modification date is newer than the cached file.
 */
package com.melvarex.fcad;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class FCAdUpdate extends AsyncTask<Void, Void, Void> {

    private FCAdData data = null;
	private OnUpdateListener listener;
	
	String AdId = null;
	
	public FCAdUpdate(String AdId) {
		this.AdId = AdId;
	}

	public void setOnUpdateListener(OnUpdateListener onUpdateListener){
		this.listener = onUpdateListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Set before doInBackground runs; the entry must already be parsed, which FCAdObject
		// checks before starting the task.
		data = FCAdData.getInstance(AdId);
	}

	@Override
	protected synchronized Void doInBackground(Void... arg0) {

		FCAdEntry oCurrent = data.getCurrentEntrie();

		// Disabled entries, and campaign types other than "interstitial" and "banner", resolve
		// nothing, but the listener is still notified.
		if( oCurrent.enabled ) {

			if( oCurrent.campaignType.equals("interstitial") ) {

				// Each letter is checked on its own: "PL" fetches both images and "P" only the
				// portrait one.
				if( oCurrent.orientationLocked.contains("P") ) {

					data.setFilePortrait(getFilePortrait());

				}

				if( oCurrent.orientationLocked.contains("L") ) {

					data.setFileLandscape(getFileLandscape());

				}

			}

			else if( oCurrent.campaignType.equals("banner") ) {

				if( data.getCurrentEntrie().fileType.equals("image")) {

					data.setFilePortrait(getFilePortrait());

				}

				else if( data.getCurrentEntrie().fileType.equals("webview")) {

                    // Web view banners download nothing; the portrait URL is used directly.
                    data.setWebViewUrl(oCurrent.fileURL_Portrait);

				}

			}


		}

		return null;

	}

	private File getFilePortrait() {

		String filename = "image-portrait-background";

		FCAdEntry currentEntry = data.getCurrentEntrie();

		File file = getLocalFile(filename);

		if( file == null ) {
			if( currentEntry.fileURL_Portrait != null )
				{file = downloadFile(data.getCurrentEntrie().fileURL_Portrait, filename);}

		}
		else {
			long localfileModificationDate = file.lastModified();

			// Stays 0 when the date fails to parse, so the cached file is then kept as it is.
			long streamFileModificationDate = 0;

			// Parsed in the device's default time zone and compared with the file's last-modified
			// milliseconds; a newer server date replaces the cached copy.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			try {

				Date date = formatter.parse(currentEntry.portraitFileModificationDate);

				streamFileModificationDate = date.getTime();

			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (streamFileModificationDate > localfileModificationDate
					&& currentEntry.fileURL_Portrait != null) {
				file = downloadFile(data.getCurrentEntrie().fileURL_Portrait, filename);
			}

		}
		
		return file ;

	}

	/**
	 * Same as getFilePortrait but with the landscape URL, modification date and file name.
	 */
	private File getFileLandscape() {

		String filename = "image-landscape-background";

		FCAdEntry currentEntry = data.getCurrentEntrie();

        File file = getLocalFile(filename) ;

		if (file == null) {

			if( currentEntry.fileURL_Landscape != null )
				{file = downloadFile(data.getCurrentEntrie().fileURL_Landscape, filename);}

		} else {// local file exists

			long localfileModificationDate = file.lastModified();

			long streamFileModificationDate = 0;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				Date date = formatter.parse(currentEntry.landscapeFileModificationDate);

				streamFileModificationDate = date.getTime();

			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (streamFileModificationDate > localfileModificationDate
					&& currentEntry.fileURL_Landscape != null) {
				file = downloadFile(data.getCurrentEntrie().fileURL_Landscape, filename);

			}

		}
		
		return file ;

	}

	/**
	 * Looks under external storage /Android/data/<FCAdView.appPackage>/fcad/<ad id>/<name>.jpg and
	 * returns null when nothing is there or the path is a directory.
	 */
	private File getLocalFile(String filename) {
		
		String filedirectory = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		filedirectory += "/Android/data/" + FCAdView.appPackage;

		filedirectory += "/fcad/" + AdId + "/" + filename + ".jpg";
		
		File file = new File(filedirectory);

		if (!file.exists() || file.isDirectory()) {
			return null;
		}
		
		return file;

	}
	

	/**
	 * Saves the URL's body at the cache path, always under a .jpg name, creating the directory
	 * first. Returns null if the task is cancelled mid-copy.
	 */
	private File downloadFile(String fileurl, String name) {
		
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		
			
		String filedirectory = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		filedirectory += "/Android/data/" + FCAdView.appPackage;

		filedirectory += "/fcad/" + AdId + "/";

		File directory = new File(filedirectory);

		directory.mkdirs();

		String filename = name + ".jpg";

		File file = new File(directory, filename);

		try {
			URL url = new URL(fileurl);
			
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("FCAD DOWNLOAD","Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage());
				// Before any bytes are written, an older cached copy is still intact, so it is
				// returned, or null if there is none.
				return file.exists() ? file : null;
			}
			
			connection.getContentLength();
			
			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(file);
			
			byte data[] = new byte[4096];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// stop if the task was cancelled
				if (isCancelled()) {
					input.close();
					return null;
				}
				total += count;
				output.write(data, 0, count);
			}
			
		} catch (Exception e) {
			Log.e("FCAD DOWNLOAD", String.valueOf(e.getMessage()), e);
			
			// Once the file was opened for writing, the partial copy is deleted, so the result is
			// then null; otherwise an earlier cached copy is returned.
			if (output != null)
				file.delete();
			return file.exists() ? file : null;
			
		} finally {
			
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}
			
			if (connection != null)
				connection.disconnect();
		}
		
		return file;

	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		if(listener!=null) listener.OnUpdateEnd();
	}

	public interface OnUpdateListener{
		public void OnUpdateEnd();
	}

}
