/*
 * Caches decoded bitmaps from app resources and URLs under a byte budget, estimating each bitmap
 * at four bytes per pixel and tracking the remainder in m_nAvailable. Each request bumps m_nCount
 * on every cached entry and takes the bump back from the entry it matches, so m_nCount counts
 * requests for other bitmaps since that entry was loaded. A hit or a fresh load is returned with
 * m_bLocked set. When the budget is short, unlocked resource bitmaps are recycled first, highest
 * count first, and URL bitmaps only when no unlocked resource bitmap remains. The drawing helpers
 * clear the lock after drawing, and lockBitmap re-locks an entry or returns null once it has been
 * recycled.
 */
package com.melvarex.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvarex.utils.FCException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FCBitmapManager
{
	public Context m_oContext;
    /**
     * Pending URL downloads keyed by URL, each holding the listeners to notify; access is guarded
     * by the map's own monitor rather than the manager lock.
     */
    public HashMap<String, ArrayList<FCBitmapLoadListener> > m_oCurrentDownloads = new HashMap<String, ArrayList<FCBitmapLoadListener>>();
    public int m_nMaxSize;
	
	public ArrayList<FCBitmap> m_oBitmaps;
	
	/**
	 * Bytes still free in the budget; each load subtracts its estimated size and unloadIntern adds
	 * it back.
	 */
	public int m_nAvailable;
	
	/**
	 * Shared instance; the asynchronous download thread synchronizes on it.
	 */
	public static FCBitmapManager g_oInstance = new FCBitmapManager();
	
	public FCBitmapManager()
	{
		// Default budget of 4 MiB until initFromActivity replaces it.
		this.m_nMaxSize = 4*1024*1024;		
		m_oBitmaps = new ArrayList<FCBitmap>();		
		m_nAvailable = this.m_nMaxSize;
	}
	
	public void initFromActivity( Context a_oContext )
	{
		// The budget becomes the VM heap limit minus 6,000,000 bytes, and m_nAvailable is reset
		// without counting bitmaps already cached. The context is always stored on g_oInstance,
		// whichever instance is called.
		this.m_nMaxSize = (int)(Runtime.getRuntime().maxMemory()-6*1000*1000);
		m_nAvailable = m_nMaxSize;
		
		g_oInstance.m_oContext = a_oContext;
	}
	
    public synchronized FCBitmap getFromResources( int a_nResId ) throws FCException
    {
    	FCBitmap oBitmap;
    	
    	// Ages every cached entry; a hit below takes its own bump back.
    	for( Iterator<FCBitmap> i = m_oBitmaps.iterator();i.hasNext();)
    	{
    		i.next().m_nCount += 1;
    	}
    	
    	for( Iterator<FCBitmap> i = m_oBitmaps.iterator();i.hasNext();)
    	{
    		oBitmap = i.next();
    		
    		if( oBitmap.m_nSource == FCBitmap.FC_RESOURCES && oBitmap.m_nResId == a_nResId )
    		{
    			oBitmap.m_nCount -= 1;
    			oBitmap.m_bLocked = true;
    			
    			return oBitmap;
    		}
    	}
    	
    	int nSize = getBitmapSizeFromResources( a_nResId );
    	
    	// A bitmap at least as large as the whole budget is refused before any eviction.
    	if( nSize >= this.m_nMaxSize )
    		throw new FCException( "Requested bitmap does not fit into memory" );
    	
    	// Evicts unlocked entries until nSize fits, or throws FCException if the locked entries
    	// leave too little room.
    	if( m_nAvailable < nSize )
    		freeSomeMemoryIntern( nSize );
    	
    	oBitmap = new FCBitmap();
    	
    	oBitmap.m_nSource = FCBitmap.FC_RESOURCES;
    	oBitmap.m_nResId = a_nResId;
    	oBitmap.m_nUncompressedSize = nSize;
    	oBitmap.m_oBmp = getBitmapFromResources( a_nResId );
    	oBitmap.m_nWidth = oBitmap.m_oBmp.getWidth();
    	oBitmap.m_nHeight = oBitmap.m_oBmp.getHeight();
    	
    	oBitmap.m_nCount = 0;
    	oBitmap.m_bRecycled = false;
    	
    	m_nAvailable -= nSize;
    	
    	m_oBitmaps.add( oBitmap );

    	// Returned locked so eviction skips it until a draw helper clears the flag.
    	oBitmap.m_bLocked = true;
    	
    	return oBitmap;
    }
    
    public synchronized void freeSomeMemory( int a_nSize ) throws FCException
    {
    	freeSomeMemoryIntern( a_nSize );
    }
    
    /**
     * The caller must hold the manager lock. Each pass evicts one unlocked bitmap, then sleeps 10
     * ms while still holding the lock before rechecking.
     */
    private void freeSomeMemoryIntern( int a_nSize ) throws FCException
    {
    	FCBitmap oLowestScoreRes;
    	FCBitmap oLowestScore;
    	FCBitmap oCurrent;
    	
		/* A size of -1 unloads every unlocked bitmap */
		while( a_nSize-m_nAvailable>0 || a_nSize == -1 )
    	{
        	oLowestScoreRes = null;
        	oLowestScore = null;

        	for( Iterator<FCBitmap> i = m_oBitmaps.iterator();i.hasNext();)
        	{
        		oCurrent = i.next();
        		
        		// For each source kind, keeps the unlocked entry with the highest m_nCount and
        		// breaks ties by the larger m_nUncompressedSize; e.g. counts 3 and 5 pick the
        		// entry with 5, and two entries with count 5 pick the bigger one.
        		if( oCurrent.m_bLocked == false )
        		{
        	   		if( oCurrent.m_nSource == FCBitmap.FC_RESOURCES )
        	   		{
                		if( oLowestScoreRes == null )
                			oLowestScoreRes = oCurrent;
                		else
                		{
                			if( oLowestScoreRes.m_nCount < oCurrent.m_nCount)
                    			oLowestScoreRes = oCurrent;
                			else if( oLowestScoreRes.m_nCount == oCurrent.m_nCount )
                			{
                        		if( oLowestScoreRes.m_nUncompressedSize < oCurrent.m_nUncompressedSize )
                        			oLowestScoreRes = oCurrent;
                			}
                		}
        	   		}
        	   		else
        	   		{
                		if( oLowestScore == null )
                			oLowestScore = oCurrent;
                		else
                		{
                			if( oLowestScore.m_nCount < oCurrent.m_nCount)
                				oLowestScore = oCurrent;
                			else if( oLowestScore.m_nCount == oCurrent.m_nCount )
                			{
                				if( oLowestScore.m_nUncompressedSize < oCurrent.m_nUncompressedSize )
                					oLowestScore = oCurrent;
                			}
                		}        	   			
        	   		}
        		}
        	}

        	// A resource bitmap is evicted whenever an unlocked one exists; a URL bitmap goes only
        	// when none does.
        	if( oLowestScoreRes != null )
        		unloadIntern( oLowestScoreRes );
        	else if( oLowestScore != null )
        		unloadIntern( oLowestScore );
        	else
        	{
        		// With -1 and nothing left to evict, setting a_nSize to 0 ends the loop as long as
        		// m_nAvailable is not negative.
        		if( a_nSize == -1 )
        			a_nSize = 0;
        		else
        			throw new FCException( "Cannot free the requested quantity of memory" );
        	}
        	
        	try
			{
				Thread.sleep( 10 );
			} catch (InterruptedException e)
			{
			}
    	}
    }
    
    public synchronized void unload( FCBitmap a_oBitmap )
    {
    	unloadIntern( a_oBitmap );
    }
    
    /**
     * Drops the pending entry so a later async request for this URL starts a new download; the
     * listeners registered for it are not called.
     */
    private void endDownload( String a_sURL )
    {
    	synchronized( m_oCurrentDownloads )
    	{
    		m_oCurrentDownloads.remove( a_sURL );
    	}
    }
    
    /**
     * Recycles the pixel memory and sets m_bRecycled so lockBitmap refuses this object afterwards;
     * the bitmap's size goes back to the budget.
     */
    private void unloadIntern( FCBitmap a_oBitmap )
    {
    	a_oBitmap.m_oBmp.recycle();
    	a_oBitmap.m_bRecycled = true;
    	
    	m_oBitmaps.remove( a_oBitmap );
    	
    	m_nAvailable += a_oBitmap.m_nUncompressedSize;
    }
    
    private int getBitmapSizeFromResources( int a_nResId ) throws FCException
    {
    	InputStream oInput;
    	BitmapFactory.Options oOptions;

    	if( m_oContext == null || m_oContext.getResources() == null )
    		throw new FCException( "Exception caught while getting resources" );
    	
		oInput = m_oContext.getResources().openRawResource( a_nResId );
		
    	
		oOptions = new BitmapFactory.Options();
		// Only the image header is read, so outWidth and outHeight are set without allocating
		// pixels; e.g. 100x50 yields an estimate of 20000 bytes.
		oOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeStream( oInput, null, oOptions );

		/* 32 bits per pixel */
    	return (oOptions.outWidth*oOptions.outHeight)<<2;
    }
    
    private Bitmap getBitmapFromResources( int a_nResId ) throws FCException
    {
    	try
    	{
			InputStream oInput = m_oContext.getResources().openRawResource( a_nResId );
			return BitmapFactory.decodeStream( oInput );
    	}
    	catch( OutOfMemoryError e )
    	{
    		// An OutOfMemoryError during decoding becomes an FCException, so callers handle it
    		// like the other load failures.
    		throw new FCException( "Out of memory exception caught while loading bitmap from resources" );
    	}
    }
    
    /**
     * Re-locks a cached bitmap before another draw; a null result tells the caller the bitmap was
     * evicted in the meantime.
     */
    public synchronized FCBitmap lockBitmap( FCBitmap a_oBitmap )
    {
    	if( a_oBitmap.m_bRecycled )
    		a_oBitmap = null;
    	else
    		a_oBitmap.m_bLocked = true;
    	
    	return a_oBitmap;
    }
    
    /**
     * Returns a cached bitmap at once, otherwise null; the bitmap then reaches a_oListener through
     * bitmapLoaded, called on the download thread.
     */
    public synchronized FCBitmap getBitmapFromURLAsync( final String a_sURL, FCBitmapLoadListener a_oListener )
    {
    	FCBitmap oBitmap;
    	
    	for( Iterator<FCBitmap> i = m_oBitmaps.iterator();i.hasNext();)
    	{
    		i.next().m_nCount += 1;
    	}
    	
    	for( Iterator<FCBitmap> i = m_oBitmaps.iterator();i.hasNext();)
    	{
    		oBitmap = i.next();
    		
    		if( oBitmap.m_nSource == FCBitmap.FC_URL )
    		{
    			if( oBitmap.m_sURL.equals( a_sURL ) )
    			{
    				oBitmap.m_nCount -= 1;
        			oBitmap.m_bLocked = true;
        			
        			return oBitmap;
    			}
    		}
    	}
    	
    	// The thread is built before the pending check below but is started only for the first
    	// request of a URL.
    	Thread oLoadThread = new Thread()
		{
			@Override
			public void run()
			{
		    	URL oURL;
		    	URLConnection oConnection;
		    	Bitmap oBmp;
		    	
				try
				{
					oURL = new URL( a_sURL );
					oConnection = oURL.openConnection();
					oConnection.setUseCaches( true );
					oBmp = BitmapFactory.decodeStream( oConnection.getInputStream() );
					oConnection.getInputStream().close();
				}
				catch( MalformedURLException e )
				{
					/* We cant load the request url */
					endDownload( a_sURL );
					return;
				}
				catch( IOException e )
				{
					endDownload( a_sURL );
					return;
				}
				
				// decodeStream returns null for data it cannot decode; as with the other failures,
				// the pending entry is dropped without notifying listeners.
				if( oBmp == null )
				{
					endDownload( a_sURL );
					return;
				}
				
				// Cache insertion and eviction run under the lock of the shared instance, the same
				// monitor the synchronized methods take when called on g_oInstance.
				synchronized( FCBitmapManager.g_oInstance )
				{
					int nSize = (oBmp.getWidth()*oBmp.getHeight())<<2;
			    	
			    	if( nSize >= m_nMaxSize )
			    	{
			    		oBmp.recycle();
			    		endDownload( a_sURL );
			    		
			    		return;
			    	}
			    	
			    	if( m_nAvailable < nSize )
			    	{
			    		try
						{
							freeSomeMemoryIntern( nSize );
						} catch (FCException e)
						{
							oBmp.recycle();
							endDownload( a_sURL );
							return;
						}
			    	}
			    	
			    	FCBitmap oBitmap = new FCBitmap();
			    	
			    	oBitmap.m_nSource = FCBitmap.FC_URL;
			    	oBitmap.m_nUncompressedSize = nSize;
			    	oBitmap.m_oBmp = oBmp;
			    	oBitmap.m_nWidth = oBitmap.m_oBmp.getWidth();
			    	oBitmap.m_nHeight = oBitmap.m_oBmp.getHeight();
			    	
			    	oBitmap.m_nCount = 0;
			    	oBitmap.m_bRecycled = false;
			    	oBitmap.m_sURL = a_sURL;
			    	
			    	m_nAvailable -= nSize;
			    	
			    	m_oBitmaps.add( oBitmap );

			    	oBitmap.m_bLocked = true;

			    	// Listeners are called while both locks are held; the entry is then removed,
			    	// so later requests find the bitmap in the cache.
			    	synchronized( m_oCurrentDownloads )
					{
				    	ArrayList<FCBitmapLoadListener> oListeners = m_oCurrentDownloads.get( a_sURL );
				    	
				    	for( Iterator<FCBitmapLoadListener> i = oListeners.iterator();i.hasNext();)
				    	{
				    		i.next().bitmapLoaded( oBitmap );
				    	}
				    	
				    	FCBitmapManager.this.m_oCurrentDownloads.remove( a_sURL );
					}
				}
			}
		};
    	
		synchronized( m_oCurrentDownloads )
    	{
	    	// A URL that is already downloading only gains the listener, with duplicates skipped,
	    	// and no second thread is started.
	    	if( m_oCurrentDownloads.containsKey( a_sURL ) )
	    	{
	    		ArrayList<FCBitmapLoadListener> oListeners = m_oCurrentDownloads.get( a_sURL );
	    		
	    		if( oListeners.contains( a_oListener ) == false )
	    		{
	    			oListeners.add( a_oListener );
	    		}
	    		
	    		return null;
	    	}
	    	
	    	ArrayList<FCBitmapLoadListener> oListeners = new ArrayList<FCBitmapLoadListener>();
	    	
	    	oListeners.add( a_oListener );
	    	
	    	m_oCurrentDownloads.put( a_sURL, oListeners );
    	}
    	
    	oLoadThread.setPriority( Thread.MIN_PRIORITY );
    	
    	oLoadThread.start();
    	
    	return null;
    }
    
    /**
     * Blocking variant: downloads on a helper thread and polls it every 10 ms while holding the
     * manager lock, so other synchronized calls wait until it finishes. Returns null on any
     * download, decode or budget failure.
     */
    public synchronized FCBitmap getBitmapFromURL( final String a_sURL )
    {
    	FCBitmap oBitmap;
    	
    	for( Iterator<FCBitmap> i = m_oBitmaps.iterator();i.hasNext();)
    	{
    		i.next().m_nCount += 1;
    	}
    	
    	for( Iterator<FCBitmap> i = m_oBitmaps.iterator();i.hasNext();)
    	{
    		oBitmap = i.next();
    		
    		if( oBitmap.m_nSource == FCBitmap.FC_URL )
    		{
    			if( oBitmap.m_sURL.equals( a_sURL ) )
    			{
    				oBitmap.m_nCount -= 1;
        			oBitmap.m_bLocked = true;
        			
        			return oBitmap;
    			}
    		}
    	}
    	
    	class DLBmpThread extends Thread
		{
    		Bitmap oBmp = null;
    		
			@Override
			public void run()
			{
		    	URL oURL;
		    	URLConnection oConnection;
		    	
				try
				{
					oURL = new URL( a_sURL );
					oConnection = oURL.openConnection();
					oConnection.setUseCaches( true );
					oBmp = BitmapFactory.decodeStream( oConnection.getInputStream() );
					oConnection.getInputStream().close();
				}
				catch( MalformedURLException e )
				{
					/* We cant load the request url */
					oBmp = null;
				}
				catch( IOException e )
				{
		            Log.e( "MelvarexLog", e.toString() );

					/* We cant load the request url */
					oBmp = null;
				}				
			}
		};
    	
		DLBmpThread oDLThread = new DLBmpThread();
		
		oDLThread.start();
		
		while( oDLThread.isAlive() )
		{
			try
			{
				Thread.sleep( 10 );
			}
			catch( Exception e )
			{
			}
		}
		
		if( oDLThread.oBmp == null )
			return null;
    	
    	int nSize = (oDLThread.oBmp.getWidth()*oDLThread.oBmp.getHeight())<<2;
    	
    	// When the bitmap is too large or room cannot be freed, the decoded bitmap is recycled and
    	// null is returned instead of an exception.
    	if( nSize >= this.m_nMaxSize )
    	{
    		oDLThread.oBmp.recycle();
    		
    		return null;
    	}
    	
    	if( m_nAvailable < nSize )
    	{
    		try
			{
				freeSomeMemoryIntern( nSize );
			} catch (FCException e)
			{
				oDLThread.oBmp.recycle();
				return null;
			}
    	}
    	
    	oBitmap = new FCBitmap();
    	
    	oBitmap.m_nSource = FCBitmap.FC_URL;
    	oBitmap.m_nUncompressedSize = nSize;
    	oBitmap.m_oBmp = oDLThread.oBmp;
    	oBitmap.m_nWidth = oBitmap.m_oBmp.getWidth();
    	oBitmap.m_nHeight = oBitmap.m_oBmp.getHeight();
    	
    	oBitmap.m_nCount = 0;
    	oBitmap.m_bRecycled = false;
    	oBitmap.m_sURL = a_sURL;
    	
    	m_nAvailable -= nSize;
    	
    	m_oBitmaps.add( oBitmap );

    	oBitmap.m_bLocked = true;
    	
    	return oBitmap;
    }
}
