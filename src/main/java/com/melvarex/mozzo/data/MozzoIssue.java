package com.melvarex.mozzo.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Catalog data and download progress for one issue. Length fields are -1 until known.
 */
public class MozzoIssue {
    public static enum MozzoFormat {FORMAT_MZ, FORMAT_MZV, FORMAT_BLUE, FORMAT_UNKNOWN};
    public static enum ReadingDirection {RIGHT_TO_LEFT, LEFT_TO_RIGHT};
    
    public String contentId = "";
    public String name = "";
    public String publicationDate = "";
    public String productId;
    public String periodicity;
    public String description;
    public MozzoFormat format;
    /**
     * Volatile, so a write on one thread is visible to reads on others.
     */
    public volatile boolean downloading = false;
    public long mzFileLength = -1;
    public long currentMZLength = -1;
    public long iaFileLength = -1;
    public long currentIALength = -1;
    public long totalFileLength = -1;
    public long mzvFileLength = -1;
    public long currentMZVLength = -1;
    public long mzvhFileLength = -1;
    public long currentMZVHLength = -1;
    public long currentTotalLength = -1;
    public boolean owned = false;
    public volatile boolean paymentInProgress = false;
    public boolean subscribed = false;
    public Date remoteCoverDateTime;
    public float price;
    public String ccy;
    public ReadingDirection readingDirection;
    public int slideMode = 0;
    public boolean scrollMode = false;
    public String currentDownloadType;
    public HashMap<String, String> prices = new HashMap<String, String>();
    public int mediaBoxVer;
    
    public int nbPages;
    public String domain;

    public MozzoIssue() {
    }

    public MozzoIssue(String name, String date, String contentId, String periodicity, String description, String owned, boolean paymentInProgress, float price, String currency, String productId, int mediaBoxVer, String singlePage, String scrollMode, String domain, Date remoteCoverDateTime, MozzoFormat format) {
        this.contentId = contentId;
        this.name = name;
        this.publicationDate = date;
        this.periodicity = periodicity;
        this.domain = domain;
        // owned must not be null. Only "1" marks the issue as owned.
        this.owned = owned.equals("1") ? true : false;
        this.paymentInProgress = paymentInProgress;
        this.price = price;
        this.ccy = currency;
        this.productId = productId;
        this.mediaBoxVer = mediaBoxVer;   
        this.description = description;
        this.remoteCoverDateTime = remoteCoverDateTime;
        this.format = format;
        // A null or empty singlePage gives slide mode 0. Any other value must parse as an int, or
        // NumberFormatException is thrown.
        if (singlePage != null & ! TextUtils.equals(singlePage, "")) {
            this.slideMode = Integer.parseInt(singlePage);
        }
        else {
            this.slideMode = 0;
        }
        // Only bit 0 counts, e.g. "3" enables scroll mode and "2" does not.
        if ((scrollMode != null) && (scrollMode.length() > 0)) {
            this.scrollMode = ((Integer.parseInt(scrollMode) & 1) == 1);
        }
        else this.scrollMode = false;
    }
    
    /**
     * The array order is contentId, name, publicationDate. Other fields keep their defaults.
     */
    public MozzoIssue(JSONArray jsonInfos, String domain) throws JSONException {
        try {
            // Gets the article attributes
            this.contentId = jsonInfos.getString(0);
            this.name = jsonInfos.getString(1);
            this.publicationDate = jsonInfos.getString(2);
            this.domain = domain;
        } catch (JSONException e) {
            Log.e("MOZZO_READER", "JSON Exception caught in constructor of MozzoIssue", e);
            throw e;
        }
    }
    
    @Override
    public String toString() {
        // An empty publicationDate marks the placeholder entry.
        if (this.publicationDate.equals(""))
            return "No selection";
        return this.name + " [" + this.publicationDate + "]";
    }
    
    /**
     * Blocking download to contentId + ".png". The URL is domain + contentId, so domain must end
     * with "/". A non-200 response throws an IOException carrying the status and URL. The listener
     * is called only after the file is closed.
     */
    public void downloadCover(Context context, MozzoCoverLoadedListener downloadListener) throws MozzoNotEnoughSpaceException, IOException, ClientProtocolException {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(this.domain + this.contentId + ".png");
        HttpResponse response;
        try {
            response = httpclient.execute(httpget);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream is = response.getEntity().getContent(); 
                try {
                    File coverFile = MozzoFileProxy.getFile(this.contentId+".png", response.getEntity().getContentLength());
                    FileOutputStream fos = new FileOutputStream(coverFile);
                    byte[] buffer = new byte[4096]; 
                    int len;
                    while ((len = is.read(buffer, 0, 4096)) > 0) {
                        fos.write(buffer, 0, len);
                        Thread.yield();
                    }
                    fos.close();
                    downloadListener.coverLoaded(this);
                } catch (MozzoNotEnoughSpaceException e) {
                    Log.e("MOZZO_READER", "Not enough space to save cover.", e);
                    throw e;
                } finally {
                	if (is != null) is.close();
                }
            } else {
                throw new IOException("Error " + Integer.toString(response.getStatusLine().getStatusCode()) + " : " + this.domain + this.contentId + ".png");
            }
        } catch (ClientProtocolException e) {
            Log.e("MOZZO_READER", "Client protocol exception caught while getting cover", e);
            throw e;
        } catch (IOException e) {
            Log.e("MOZZO_READER", "IOException caught while getting cover", e);
            throw e;
        }
    }
    
    /**
     * Checks if the cover is present locally and up to date with server version.
     * @param context
     * @return true if the local cover exists and is up to date.
     */
    public boolean checkCoverPresentAndUpToDate(Context context) {
        File currentCover = MozzoFileProxy.getFile(this.contentId+".png");
        if (currentCover.exists()) {
            Date currentCoverFileDateTime = new Date(currentCover.lastModified());
            if ((this.remoteCoverDateTime != null) && (currentCoverFileDateTime != null)) {
                // Up to date only if the local file is strictly newer than the remote date. A
                // missing remote date gives false here, while isOnHDAndUpToDate treats it as up to
                // date.
                return (this.remoteCoverDateTime.before(currentCoverFileDateTime));
            }
        }
        return false;
    }
      
    /**
     * Checks if the Mozzo File is present on the device and up to date with server version.
     * @param context
     * @return true if the MozzoFile for this article is present on the device and up to date.
     */
    public boolean isOnHDAndUpToDate(Context context) {
        boolean fileExists = false;
        boolean isUpToDate = false;
        
        // The .mz file is checked before the .mzvh file. Whichever is found sets format as a side
        // effect.
        File currentMZ = MozzoFileProxy.getFile(this.contentId+".mz");
        fileExists = currentMZ.exists();
        if (!fileExists) {
            File currentMZVH = MozzoFileProxy.getFile(this.contentId+".mzvh", this.contentId);
            fileExists = currentMZVH.exists();
            if (fileExists) {
                this.format = MozzoFormat.FORMAT_MZV;
                Date currentMZVFileDateTime = new Date(currentMZVH.lastModified());
                if ((this.remoteCoverDateTime != null) && (currentMZVFileDateTime != null)) {
                    isUpToDate = this.remoteCoverDateTime.before(currentMZVFileDateTime);
                } else isUpToDate = true; // no dates to be compare
            } // else do nothing not there anyway
        } else {
            this.format = MozzoFormat.FORMAT_MZ;
            Date currentMZFileDateTime = new Date(currentMZ.lastModified());
            if ((this.remoteCoverDateTime != null) && (currentMZFileDateTime != null)) {
                isUpToDate = this.remoteCoverDateTime.before(currentMZFileDateTime);
            } else isUpToDate = true; // no dates to be compare
        } 
        
        return fileExists && isUpToDate;
    }

    
    /**
     * If downloading this article (update currently running, payment in progress, etc.), returns the percent of items being downloaded.
     * @return Percent [0..1] float. 0 if not updating.
     */
    public float getDownloadedPercent() {
        // Example: 250 of 1000 bytes gives 0.25.
        if ((this.totalFileLength > 0) && (this.currentTotalLength >= 0)) {
            return (float)this.currentTotalLength / (float)this.totalFileLength;
        }
        else return 0.f;
    }

    /**
     * If downloading this article, returns the percent of mz file associated with the current page being downloaded.
     * @return Percent [0..1] float. 0 if not updating.
     */
    public float getDownloadedMZCurrentPagePercent() {
        if ((this.mzFileLength > 0) && (this.currentMZLength >= 0) && (this.nbPages > 0)) {
            // Example: mzFileLength 1000 over 4 pages gives 250 bytes per page, and
            // currentMZLength 600 gives page index 2 with 100/250 = 0.4. mzFileLength must be at
            // least nbPages, or the per-page length is 0 and the division throws.
            int fileLengthPerPage = (int)(this.mzFileLength / this.nbPages);
            int currentPage = (int)(this.currentMZLength / fileLengthPerPage);
            return (float)(this.currentMZLength - (currentPage * fileLengthPerPage)) / (float)fileLengthPerPage;
        }
        else return 0.f;
    }    

    /**
     * If downloading this article, returns the current page being downloaded or 0 if nothing being downloaded
     * @return int
     */
    public int getDownloadedMZCurrentPage() {
        if ((this.mzFileLength > 0) && (this.currentMZLength >= 0) && (this.nbPages > 0)) {
            int fileLengthPerPage = (int)(this.mzFileLength / this.nbPages);
            // Example: 1000 of 1000 bytes gives index 4, which is capped to 3 and returned as page
            // 4.
            int currentPage = (int)(this.currentMZLength / fileLengthPerPage);
            if (currentPage == this.nbPages) currentPage--; // When downloading last page, percent can reach 1.0 so we cap our value to the last page
            return currentPage + 1; // Pages are numbered from 1
        }
        else return 0;
    }    

    /**
     * Get the length of the IA file.
     * @param context
     * @return The length of the file, or 0 if it does not exist yet.
     */
    public long getIAFileLength(Context context) {
        File iaFile = MozzoFileProxy.getFile(this.contentId+"_1.zip");
        return iaFile.length();
    }
    
    /**
     * Prices are keyed by currency. A later call for the same currency replaces the earlier price.
     */
    public void addPrice(String price, String ccy) {
        this.prices.put(ccy, price);
    }
    
    /**
     * Returns -1 when no price is stored. A non-numeric string throws NumberFormatException.
     */
    public float getPriceForCcy(String ccy) {
    	String price = this.prices.get(ccy);
    	if (price != null && price.length() > 0) {
    		return Float.parseFloat(price);
    	}
    	else {
    		return -1;
    	}
    }
}
