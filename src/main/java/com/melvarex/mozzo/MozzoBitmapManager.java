package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.views.MozzoIACView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This is not a MemoryManager belonging to AndroidOS, this is a manager in charge of all the Bitmaps necessary for all the other
 * elements of the MozzoFeatureSet to run smoothly.
 *
 */
public class MozzoBitmapManager 
{
	public static MozzoBitmapManager instance = new MozzoBitmapManager();
	
	public int MAX_SIZE = 0;
	public Context context;
	
	private ArrayList<MozzoBitmap> bitmaps = new ArrayList<MozzoBitmap>();//all the bitmaps in the MozzoBitmapManager.
	public MozzoMzFile mzFile = null;
	public HashMap<String, ArrayList<MozzoBitmapLoadListener>> m_oCurrentDownloads = new HashMap<String, ArrayList<MozzoBitmapLoadListener>>();
	
	/**
	 * Bitmaps only get added here in the case of MZV/Blue Mozzo which allow this behaviour. The goal is to avoid having to reallocate memory for every bitmap we need.
	 */
	private ArrayList<MozzoBitmap> freeBitmap = new ArrayList<MozzoBitmap>();//Already allocated bitmaps, will be reused for any new bitmap, but only works with MZV files. (If the bitmap is the exact same size)
	
	//Different predicates for the different kinds of bitmap possible.
	private MozzoBitmapPredicate mzvhBmpPred = new MozzoBitmapPredicate() {

		/**
		 * Whether the planned bitmap is equal to the one currently possible.
		 */
		@Override
		public boolean equals(MozzoBitmap operand) 
		{
			return operand.source == (Integer)this.arguments[0] && operand.tileIndex == (Integer)this.arguments[1] && operand.index == (Integer)this.arguments[2];
		}
		
	};
	
	private MozzoBitmapPredicate mzvBmpPred = new MozzoBitmapPredicate() {

		/**
		 * Whether the planned bitmap is equal to the one currently possible.
		 */
		@Override
		public boolean equals(MozzoBitmap operand) 
		{
			return operand.source == (Integer)this.arguments[0] && operand.index == (Integer)this.arguments[1] && operand.mini == ((Integer)this.arguments[2] == 1 ? true : false);
		}
		
	};
	
	private MozzoBitmapPredicate mzBmpPred = new MozzoBitmapPredicate() {

		/**
		 * Whether the planned bitmap is equal to the one currently possible.
		 */
		@Override
		public boolean equals(MozzoBitmap operand) 
		{
			return operand.source == (Integer)this.arguments[0] && operand.offset == (Integer)this.arguments[1];
		}
		
	};
	
	private MozzoBitmapPredicate nameBmpPred = new MozzoBitmapPredicate() {

		/**
		 * Whether the planned bitmap is equal to the one currently possible.
		 */
		@Override
		public boolean equals(MozzoBitmap operand) 
		{
			return operand.source == (Integer)this.arguments[0] && operand.name.equals(this.strArgument);
		}
		
	};

	public int available = MAX_SIZE;
	
	private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		
	private MozzoBitmapManager()
	{
		
		this.bitmapOptions.inDither = false;
		this.bitmapOptions.inPurgeable = true;
		this.bitmapOptions.inInputShareable = true;
	}
	
	/**
	 * Ages every bitmap in the list, then looks for the one matching the predicate. A match is locked and returned;
	 * a match whose bitmap is null is removed from the list instead.
	 * @param _p MozzoBitmapPredicate
	 * @param markNeeded when true, no lookup is done and null is returned.
	 * @return null if this bitmap doesn't exist in the list, the matching bitmap if it does.
	 */
	private MozzoBitmap getExistingCorrespondingBitmap(MozzoBitmapPredicate _p, boolean markNeeded)
	{
		for(MozzoBitmap mb : this.bitmaps)
			mb.count++;
		
		{
			if(markNeeded)
				return null;
			
			for(MozzoBitmap mb : this.bitmaps)
			{
				if(_p.equals(mb))
				{
					if(mb.bmp == null)
					{
						this.bitmaps.remove(mb);
						break;
					}
					mb.count--;
					mb.lock = true;
					return mb;
				}
			}
		}
		return null;
	}
	
	/**
	 * Get from the list of Free MemoryBitmap a specific bitmap. The goal of this, is simply to minimize as much as possible the allocation of memory.
	 * This works on the same principle as the ResultSet of a database. When you do a new request, the result set reuses the same memory to store the result.
	 * @param _width
	 * @param _height
	 * @return the reusable bitmap of that size, or null if there is none.
	 */
	public MozzoBitmap getFreeBitmap(int _width, int _height)
	{
		MozzoBitmap freeBmp = null;
		
		for(MozzoBitmap c : this.freeBitmap)
		{
			if(c.width == _width && c.height == _height)
			{
				freeBmp = c;
				break;
			}
		}
		
		if(freeBmp != null)
		{
			this.freeBitmap.remove(freeBmp);
		}
		return freeBmp;
	}
	
	private boolean checkFreeMemory(int _size)
	{
		if(_size >= this.MAX_SIZE)
		{
			Log.i("MOZZO", "Not enough memory to load bitmap from MZ");
		}
		else
		{
			try
			{
				if(this.available - _size < this.MAX_SIZE >> 2)
					this.freeUpSomeBmp(-1, false);
				
				return true;
			}
			catch(Exception e)
			{
				Log.i("MOZZO", "Not enough memory to load bitmap from MZ");
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a tile bitmap in the case of an MZV file, its frame is fetched through the native interface.
	 * @param p The page the tile belongs to.
	 * @param _index The page number.
	 * @param _tileIndex The index of the tile within the page.
	 * @return the tile bitmap, or null if it couldn't be loaded.
	 */
	public MozzoBitmap getFromMzvHD(MozzoPage p, int _index, int _tileIndex, MozzoTile p_tile, boolean markNeeded)
	{
		MozzoBitmap mb = null;
		
		if(p.hd_loaded || markNeeded)
		{
			boolean allocate = false;
			int size = this.mzFile.tileWidth*this.mzFile.tileHeight << 2;
			
			synchronized(this) {
				mb = this.getExistingCorrespondingBitmap(this.mzvhBmpPred.setParameters(null, 6, _tileIndex, _index), markNeeded);
				
				if(mb != null)
					return mb;
				
				//Try to get a value in the freeBitmap array
				mb = this.getFreeBitmap(this.mzFile.tileWidth, this.mzFile.tileHeight);
				if(mb == null)
				{
					if(!this.checkFreeMemory(size))
						return null;
					
					allocate = true;
				}
			}
			
			if(mb != null)
				allocate = false;
			else
				mb = new MozzoBitmap();
			
			try
			{
				
				mb.tileIndex = _tileIndex;
				mb.source = 6;
				mb.index = _index;
				mb.count = 0;
				mb.uncompressedSize = size;
				if(allocate)
					mb.bmp = Bitmap.createBitmap(this.mzFile.tileWidth, this.mzFile.tileHeight, Bitmap.Config.ARGB_8888);
				
				synchronized(MozzoNativeInterface.NATIVE_LOCK) {
					if(MozzoNativeInterface.NATIVE_AVAILABLE)
						MozzoNativeInterface.naMozzoStageFrightGetFrame(mb.bmp, _index*this.mzFile.tilesPerRow*this.mzFile.tilesPerColumn+_tileIndex);
				}
			}
			catch(Exception e)
			{
				Log.e("MOZZO_READER", "Exception caught while getting bitmap from mz (probably because of an OutOfMemory)", e);
				return null;
			}
			
			if(p_tile != null)
			{
				mb.tile = p_tile;
				p_tile.bmp = mb;
			}
			
			mb.width = this.mzFile.tileWidth;
			mb.height = this.mzFile.tileHeight;
			mb.lock = true;
			synchronized (this)
			{
				this.bitmaps.add(mb);
			}
			
			if(allocate) this.available -= mb.uncompressedSize;
		}
		return mb;
	}
	
	/**
	 * Loads the (mini) thumbnail of a page of an MZV file, reusing a free bitmap of the same size when there is one.
	 */
	public MozzoBitmap getFromMzv(boolean _mini, int _index, MozzoPage p)
	{
		int size = 0;
		MozzoBitmap mb = null;
		boolean allocate = false;
		
		synchronized (this)
		{
			mb = this.getExistingCorrespondingBitmap(this.mzvBmpPred.setParameters(null, 5, _index, _mini ? 1 : 0), false);
			if(mb != null)
				return mb;
				
			if(_mini)
			{
				size = this.mzFile.miniThumbnailWidth*this.mzFile.miniThumbnailHeight << 2;
				mb = this.getFreeBitmap(this.mzFile.miniThumbnailWidth, this.mzFile.miniThumbnailHeight);
			}
			else
			{
				size = this.mzFile.thumbnailWidth*this.mzFile.thumbnailHeight << 2;
				mb = this.getFreeBitmap(this.mzFile.thumbnailWidth, this.mzFile.thumbnailHeight);
			}
			
			if(mb == null)
			{
				if(!this.checkFreeMemory(size))
					return null;
				
				allocate = true;
			}
		}
		
		if(mb != null)
			allocate = false;
		else
			mb = new MozzoBitmap();
		
		try
		{
			mb.mini = _mini;
			mb.source = 5;
			mb.index = _index;
			mb.count = 0;
			mb.uncompressedSize = size;
			
			BitmapFactory.Options options = null;
			
			if(allocate)
				mb.bmp = Bitmap.createBitmap(_mini ? this.mzFile.miniThumbnailWidth : this.mzFile.thumbnailWidth, _mini ? this.mzFile.miniThumbnailHeight : this.mzFile.thumbnailHeight, Bitmap.Config.ARGB_8888);
			else
			{
				options = new BitmapFactory.Options();
				options.inBitmap = mb.bmp;
				options.inSampleSize = 1;
			}
			
			if(this.mzFile.cryptKey != null)
			{
				File f = null;
				if(_mini)
					f = MozzoFileProxy.getFile("mthumb_"+_index+".jpg", this.mzFile.contentId);
				else
					f = MozzoFileProxy.getFile("thumb_"+_index+".jpg", this.mzFile.contentId);
				
				byte[] auncrypted = new byte[(int)f.length()];
					
				synchronized(MozzoNativeInterface.NATIVE_LOCK) {
					if(MozzoNativeInterface.NATIVE_AVAILABLE)
						MozzoNativeInterface.naUncryptFileAES(this.mzFile.cryptKey.getBytes(), this.mzFile.cryptIv.getBytes(), auncrypted, f.getAbsolutePath());
				}
					
				mb.bmp = BitmapFactory.decodeByteArray(auncrypted, 0, auncrypted.length, options);
			}
			else
			{
				if(_mini)
					mb.bmp = BitmapFactory.decodeFile(MozzoFileProxy.getFile("mthumb_"+_index+".jpg", this.mzFile.contentId).getAbsolutePath(), options);
				else
					mb.bmp = BitmapFactory.decodeFile(MozzoFileProxy.getFile("thumb_"+_index+".jpg", this.mzFile.contentId).getAbsolutePath(), options);
			}
		}
		catch(Exception e)
		{
			Log.e("MOZZO_READER", "Exception caught while getting bitmap from mz (probably because of an OutOfMemory)", e);
			return null;
		}
		
		if(mb.bmp == null)
		{
			Log.e("MOZZO_READER", "Error loading bitmap.");
			return null;
		}
		
		mb.width = mb.bmp.getWidth();
		mb.height = mb.bmp.getHeight();
		
		if(p != null)
		{
			mb.page = p;
			mb.mini = _mini;
			
			if(_mini)
				p.mtb_bitmap = mb;
			else
				p.tb_bitmap = mb;
		}

		mb.lock = true;
		
		synchronized (this)
		{
			this.bitmaps.add(mb);
		}
		
		if(allocate) this.available -= mb.uncompressedSize;
		
		return mb;
	}
	
	/**
	 * This basically does loadBitmap( fileStream.readBytes(_offset, _offset+_size) )
	 * @param _offset The offset in the total mz file, you want this bitmap to begin at.
	 * @param _size The number of compressed bytes to read from the mz.
	 * @return the bitmap, or null if it couldn't be loaded.
	 * @throws IOException 
	 */
	public synchronized MozzoBitmap getFromMz(int _offset, int _size, MozzoTile tile, MozzoPage page, boolean mini) throws IOException
	{
		try
		{
			this.mzFile.dataFileStream.read();
		}
		catch(IOException e)
		{
			//The stream has been closed, so it is opened again.
			if(this.mzFile.rawResId != -1)
			{
				this.mzFile.dataFileStream = new DataInputStream(this.context.getResources().openRawResource(this.mzFile.rawResId));
			}
			else
			{
				File f = MozzoFileProxy.getFile(this.mzFile.contentId + ".mz");
				this.mzFile.dataFileStream = new DataInputStream(new FileInputStream(f));
			}
		}
		//Try to find the bitmap first
		MozzoBitmap mBmp = this.getExistingCorrespondingBitmap(this.mzBmpPred.setParameters(null, 1, _offset), false);
		if(mBmp == null)
		{
			//Else create
			int size = this.getBmpSizeFromMz(_offset, _size);
			if(!this.checkFreeMemory(size))
				return null;
			
			mBmp = new MozzoBitmap();
			try
			{
				mBmp.source = 1;
				mBmp.offset = _offset;
				mBmp.count = 0;
				mBmp.uncompressedSize = size;
				mBmp.bmp = this.getBmpFromMz(_offset, _size);
			}
			catch(Exception e)
			{
				Log.e("MOZZO_READER", "Exception caught while getting bitmap from mz (probably because of an OutOfMemory)", e);
				return null;
			}
			
			if(mBmp.bmp == null)
				return null;
			mBmp.width = mBmp.bmp.getWidth(); mBmp.height = mBmp.bmp.getHeight();
			if(tile != null)
			{
				mBmp.tile = tile;
				tile.bmp = mBmp;
			}
			if(page != null)
			{
				mBmp.page = page;
				mBmp.mini = mini;
				
				if(mini)
					page.mtb_bitmap = mBmp;
				else
					page.tb_bitmap = mBmp;
			}
			mBmp.lock = true;
			
			this.available -= mBmp.uncompressedSize;
			
			this.bitmaps.add(mBmp);
		}
		return mBmp;
	}
	
	public synchronized MozzoBitmap getFromZip(String _s, String _z) throws IOException
	{
		int size = 0;
		MozzoBitmap bmp = this.getExistingCorrespondingBitmap(this.nameBmpPred.setParameters(_z + _s, 0), false);
		if(bmp == null)
		{
			byte[] auncrypted = null; 
			if(this.mzFile.cryptKey != null)
			{
				File f = MozzoFileProxy.getFile(_s, this.mzFile.contentId + "/" + _z);
				
				auncrypted = new byte[(int)f.length()];
					
				synchronized(MozzoNativeInterface.NATIVE_LOCK) {
					if(MozzoNativeInterface.NATIVE_AVAILABLE)
						MozzoNativeInterface.naUncryptFileAES(this.mzFile.cryptKey.getBytes(), this.mzFile.cryptIv.getBytes(), auncrypted, f.getAbsolutePath());
				}
					
				size = this.getBmpSizeFromByteArray(auncrypted);
			}
			else
				size = this.getBmpSizeFromZip(_s, _z);
				
			if(!this.checkFreeMemory(size))
				return null;
			
			bmp = new MozzoBitmap();
			{
				bmp.source = 0;
				bmp.name = _z + _s;
				bmp.count = 0;
				bmp.uncompressedSize = size;
				if(auncrypted != null)
					bmp.bmp = this.getBmpFromByteArray(auncrypted);
				else
					bmp.bmp = this.getBmpFromZip(_s, _z);
				
				if(bmp.bmp == null)
					return null;
				bmp.width = bmp.bmp.getWidth(); bmp.height = bmp.bmp.getHeight();
				
				bmp.lock = true;
				this.available -= bmp.uncompressedSize;
				this.bitmaps.add(bmp);
			}
		}
		return bmp;
	}
	
	/**
	 * Get a bitmap from a file of the content folder.
	 * @param _s The name of the file
	 * @return the bitmap, or null if it couldn't be loaded.
	 * @throws IOException 
	 */
	public synchronized MozzoBitmap getFromZip(String _s) throws IOException
	{
		int size = 0;
		MozzoBitmap bmp = this.getExistingCorrespondingBitmap(this.nameBmpPred.setParameters(_s, 0), false);
		if(bmp == null)
		{
			byte[] auncrypted = null;
			
			if(this.mzFile.cryptKey != null)
			{
				File f = MozzoFileProxy.getFile(_s, this.mzFile.contentId);
				
				auncrypted = new byte[(int)f.length()];
					
				synchronized(MozzoNativeInterface.NATIVE_LOCK) {
					if(MozzoNativeInterface.NATIVE_AVAILABLE)
						MozzoNativeInterface.naUncryptFileAES(this.mzFile.cryptKey.getBytes(), this.mzFile.cryptIv.getBytes(), auncrypted, f.getAbsolutePath());
				}
					
				size = this.getBmpSizeFromByteArray(auncrypted);
			}
			else
				size = this.getBmpSizeFromZip(_s);
			
			if(!this.checkFreeMemory(size))
				return null;

			bmp = new MozzoBitmap();
			{
				bmp.source = 0;
				bmp.name = _s;
				bmp.count = 0;
				bmp.uncompressedSize = size;
				if(auncrypted != null)
					bmp.bmp = this.getBmpFromByteArray(auncrypted);
				else
					bmp.bmp = this.getBmpFromZip(_s);
				
				if(bmp.bmp == null)
					bmp = null;
				else
				{
					bmp.width = bmp.bmp.getWidth(); bmp.height = bmp.bmp.getHeight();

					bmp.lock = true;
					this.available -= bmp.uncompressedSize;
					this.bitmaps.add(bmp);
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Synchronized version of freeUpSomeBmp.
	 * Locked bitmaps are only freed when forceLock is set.
	 */
	public synchronized void freeUpSomeBmpSync(int _size, boolean forceLock) throws Exception
	{
		this.freeUpSomeBmp(_size, forceLock);
	}
	
	/**
	 * Unloads bitmaps, preferring the reusable ones, then the oldest and biggest, until enough memory is available.
	 * @param _size The size that must become available, or -1 to unload every bitmap that can be unloaded.
	 * @param forceLock Also unload locked bitmaps
	 */
	private void freeUpSomeBmp(int _size, boolean forceLock) throws Exception
	{
		boolean fromFreeBitmap = true; 
		while(_size == -1 || (this.available - _size < 0L))
		{
			Iterator<MozzoBitmap> i = null;
			if(this.freeBitmap.size() > 0)
				i = this.freeBitmap.iterator();
			else
				i = this.bitmaps.iterator();
			
			MozzoBitmap highestScore = null;
			
			while(i.hasNext())
			{
				MozzoBitmap c = i.next();
				if(highestScore == null 
					&& (!c.lock || forceLock))
				{
					highestScore = c;
				}
				else if(highestScore != null 
					&& highestScore.count < c.count
					&& (!c.lock || forceLock))
				{
					highestScore = c;
				}
				else if(highestScore != null 
					&& highestScore.count == c.count
					&& highestScore.uncompressedSize < c.uncompressedSize
					&& (!c.lock || forceLock))
				{
					highestScore = c;
				}
			}
			if(highestScore == null) 
			{
				if(_size != -1)
					throw new Exception("Cannot free more memory");
				
				_size = 0;
				
				try
				{
					Thread.sleep(10);
				}
				catch(InterruptedException e)
				{
					Log.e("MOZZO_READER", "Interrupted Exception caught when freeing some bitmap memory", e);
				}
			}
			else
			{
				fromFreeBitmap = this.freeBitmap.size() > 0;
				this.unloadImpl(highestScore, fromFreeBitmap);
			}
		}
	}
	
	/**
	 * Decodes a bitmap from a file of a sub folder of the content folder.
	 * @param _s The name of the file
	 * @param _z The name of the sub folder inside the content folder
	 * @return the decoded bitmap, or null on OutOfMemoryError
	 */
	private Bitmap getBmpFromZip(String _s, String _z) throws IOException
	{
		Bitmap bmp = null;
		try
		{
			File f = MozzoFileProxy.getFile(_s, this.mzFile.contentId + "/" + _z);
			bmp = BitmapFactory.decodeStream(new FileInputStream(f), null, this.bitmapOptions);
		}
		catch(OutOfMemoryError e)
		{
			Log.e("MOZZO_READER", "OutOfMemoryError caught while loading bitmap from zip", e);
		}
		return bmp;
	}
	
	private Bitmap getBmpFromZip(String _s) throws IOException
	{
		Bitmap bmp = null;
		try
		{
			File f = MozzoFileProxy.getFile(_s, this.mzFile.contentId);
			bmp = BitmapFactory.decodeStream(new FileInputStream(f), null, this.bitmapOptions);
		}
		catch(OutOfMemoryError e)
		{
			Log.e("MOZZO_READER", "OutOfMemoryError caught while loading bitmap from zip", e);
		}
		return bmp;
	}
	
	private int getBmpSizeFromZip(String _s, String _z) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		//Only read the dimensions
		options.inJustDecodeBounds = true;
		
		options.inDither = false;
		options.inPurgeable = true;
		
		File f = MozzoFileProxy.getFile(_s, this.mzFile.contentId + "/" + _z);
		BitmapFactory.decodeStream(new FileInputStream(f), null, options);
		return (options.outWidth*options.outHeight) << 2;
	}
	
	private int getBmpSizeFromZip(String _s) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		//Only read the dimensions
		options.inJustDecodeBounds = true;
		
		options.inDither = false;
		options.inPurgeable = true;
		
		File f = MozzoFileProxy.getFile(_s, this.mzFile.contentId);
		BitmapFactory.decodeStream(new FileInputStream(f), null, options);
		return (options.outWidth*options.outHeight) << 2;
	}
	
	private int getBmpSizeFromMz(int _offset, int _size) throws IOException
	{
		byte[] b = new byte[_size];
		
		synchronized(MozzoMzFile.lockMZFile)
		{
			if(this.mzFile.fileStream != null)
			{
				FileInputStream fis = this.mzFile.fileStream;

				//Reopen the mz file if its channel has been closed
				FileChannel chnl = fis.getChannel();
				if(!chnl.isOpen())
				{
					this.mzFile.openMZFile(this.context);
					fis = this.mzFile.fileStream;
					chnl = fis.getChannel();
				}
				
				try 
				{
					chnl.position(_offset);
					fis.read(b, 0, _size);
				} 
				catch (IOException e1) 
				{
					Log.e("MOZZO_READER", "IOException while loading bitmap from mz to get info on it", e1);
					throw e1;
				}
			}
			else
			{
				this.mzFile.dataFileStream.reset();
				this.mzFile.dataFileStream.skipBytes(_offset);
				try 
				{
					this.mzFile.dataFileStream.read(b, 0, _size);
				} 
				catch (IOException e1) 
				{
					Log.e("MOZZO_READER", "IOException while loading bitmap from mz to get info on it", e1);
					throw e1;
				}
			}
		}
		
		BitmapFactory.Options o = new BitmapFactory.Options();
		
		o.inJustDecodeBounds = true;
		o.inDither = false;
		o.inPurgeable = true;
			
		BitmapFactory.decodeByteArray(b, 0, _size, o);
		
		return (o.outHeight*o.outWidth) << 2;
	}
	
	private int getBmpSizeFromByteArray(byte[] _data)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		
		o.inJustDecodeBounds = true;
		o.inDither = false;
		o.inPurgeable = true;
			
		BitmapFactory.decodeByteArray(_data, 0, _data.length, o);
		
		return (o.outHeight*o.outWidth) << 2;
	}
	
	private Bitmap getBmpFromByteArray(byte[] _data)
	{
		return BitmapFactory.decodeByteArray(_data, 0, _data.length);
	}
	
	/**
	 * Get a bitmap from the MZ, using an offset/size.
	 * @param _offset The offset where the bitmap is located at.
	 * @param _size The number of compressed bytes to read from the mz.
	 * @return the decoded bitmap
	 * @throws IOException 
	 * @throws Exception on OutOfMemoryError
	 */
	private Bitmap getBmpFromMz(int _offset, int _size) throws IOException, Exception
	{
		try
		{	
			byte[] b = new byte[_size];
			
			synchronized(MozzoMzFile.lockMZFile)
			{
				if(this.mzFile.fileStream != null)
				{
					FileInputStream fis = this.mzFile.fileStream;
	
					//Reopen the mz file if its channel has been closed
					FileChannel chnl = fis.getChannel();
					if(!chnl.isOpen())
					{
						this.mzFile.openMZFile(this.context);
						fis = this.mzFile.fileStream;
						chnl = fis.getChannel();
					}
					
					try 
					{
						chnl.position(_offset);
						fis.read(b, 0, _size);
					} 
					catch (IOException e1) 
					{
						Log.e("MOZZO_READER", "IOException while loading bitmap from mz to get info on it", e1);
						throw e1;
					}
				}
				else
				{
					this.mzFile.dataFileStream.reset();
					this.mzFile.dataFileStream.skipBytes(_offset);
					try 
					{	
						this.mzFile.dataFileStream.read(b, 0, _size);
					} 
					catch (IOException e1) 
					{
						Log.e("MOZZO_READER", "IOException while loading bitmap from mz to get info on it", e1);
						throw e1;
					}
				}
			}
			return BitmapFactory.decodeByteArray(b, 0, _size);
		}
		catch(OutOfMemoryError err)
		{
			Log.e("MOZZO_READER", "OutOfMemoryError caught while loading bitmap from mz", err);
			throw new Exception("OutOfMemory");
		}
	}
	
	public void unload(MozzoBitmap _bmp)
	{
		if(this.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || this.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE)
		{
			if(_bmp.tile != null)
			{
				_bmp.tile.bmp = null;
			}
			if(_bmp.page != null)
			{
				_bmp.page.mtb_bitmap = null;
				_bmp.page.tb_bitmap = null;
			}
			_bmp.page = null;
			_bmp.tile = null;
			
			synchronized (this) {
				this.bitmaps.remove(_bmp);
				this.freeBitmap.add(_bmp);
			}
		}
		else
		{
			synchronized (this) {
				try
				{
					if(this.available < MAX_SIZE/2)
						this.freeUpSomeBmp(-1, false);
				}
				catch(Exception e)
				{
					
				}
			}
		}
	}
	
	public synchronized void purgeMZ_Zip()
	{
		Iterator<MozzoBitmap> i = this.bitmaps.iterator();
		
		ArrayList<MozzoBitmap> toRemove = new ArrayList<MozzoBitmap>();
		
		while(i.hasNext())
		{
			MozzoBitmap c = i.next();
			
			if(c.source == 0 || c.source == 1)
				toRemove.add(c);
		}
		
		i = toRemove.iterator();
		while(i.hasNext())
		{
			MozzoBitmap c = i.next();
			this.unloadImpl(c, false);
		}
	}
	
	public synchronized MozzoBitmap findFromZip(String _z)
	{
		Iterator<MozzoBitmap> i = this.bitmaps.iterator();
		
		while(i.hasNext())
		{
			MozzoBitmap c = i.next();
			
			if(c.source == 0 && c.name.equals(_z))
			{
				c.lock = true;
				
				return c;
			}
		}
		
		return null;
	}
	
	/**
	 * Unload a bitmap, so as to free more memory for other bitmap.
	 * @param _bmp
	 */
	private void unloadImpl(MozzoBitmap _bmp, boolean fromFreeBitmap)
	{
		this.available += _bmp.uncompressedSize;
		
		if(Build.VERSION.SDK_INT < 11) {
			_bmp.bmp.recycle();
		}
		
		_bmp.bmp = null;
		if(_bmp.tile != null)
			_bmp.tile.bmp = null;
		if(_bmp.page != null)
		{
			if(_bmp.mini)
				_bmp.page.mtb_bitmap = null;
			else
				_bmp.page.tb_bitmap = null;
		}
		if(_bmp.component != null)
			_bmp.component.setMasking(null);
		
		if(fromFreeBitmap)
			this.freeBitmap.remove(_bmp);
		else
			this.bitmaps.remove(_bmp);
	}
	
	/**
	 * Will link the view passed as argument to the bitmap in the MozzoBitmapManager
	 * @param _bmp The bitmap to be linked, and newly loaded
	 * @param _view The view on which this bitmap should be linked
	 */
	public synchronized MozzoBitmap linkToComponent(Bitmap _bmp, MozzoIACView _view)
	{
		MozzoBitmap mBmp = new MozzoBitmap();

		mBmp.source = 7; // a component's mask: found through its view, never by name or offset
		mBmp.bmp = _bmp;
		mBmp.width = _bmp.getWidth();
		mBmp.height = _bmp.getHeight();
		mBmp.uncompressedSize = (mBmp.width*mBmp.height) << 2;
		
		mBmp.component = _view;
		
		this.available -= mBmp.uncompressedSize;
		
		_view.setMasking(mBmp);
		
		mBmp.lock = true;
		
		this.bitmaps.add(mBmp);
		
		return mBmp;
	}
	
	private int getBmpSizeFromResource(int _resource) throws Exception
	{
		if(this.context == null || this.context.getResources() == null)
			throw new Exception("Exception caught while getting resources");
		
		InputStream is = null;
		is = this.context.getResources().openRawResource(_resource);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		//Only read the dimensions
		options.inJustDecodeBounds = true;
		
		options.inDither = false;
		options.inPurgeable = true;
		
		BitmapFactory.decodeStream(is, null, options);
		
		return (options.outWidth*options.outHeight) << 2;
	}
	
	/**
	 * Get a bitmap from the resources
	 * @param _resource The resource ID of the bitmap.
	 * @return Bitmap corresponding to the resource id.
	 */
	private Bitmap getBmpFromResource(int _resource)
	{
		InputStream is = null;
		Bitmap bmp = null;
		try
		{
			is = this.context.getResources().openRawResource(_resource);
			bmp = BitmapFactory.decodeStream(is, null, this.bitmapOptions);
		}
		catch(OutOfMemoryError err)
		{
			Log.e("MOZZO_READER", "OutOfMemory when getting bitmap from resource");
		}
		
		return bmp;
	}
	/**
	 * Get a bitmap from a file on the storage.
	 * @param _fn The name of the file
	 * @return the bitmap, or null if it couldn't be loaded.
	 */
	public synchronized MozzoBitmap getFromHD(String _fn) throws FileNotFoundException
	{
		int size = 0;
		MozzoBitmap bmp = this.getExistingCorrespondingBitmap(this.nameBmpPred.setParameters(_fn, 3), false);
		
		if(bmp == null)
		{
			size = this.getBmpSizeFromHD(_fn, null);
			
			if(!this.checkFreeMemory(size))
				return null;

			bmp = new MozzoBitmap();
			{
				bmp.name = _fn;
				bmp.source = 3;
				bmp.count = 0;
				bmp.uncompressedSize = size;
				bmp.bmp = this.getBmpFromHD(_fn, null);
				
				if(bmp.bmp == null)
					bmp = null;
				else
				{
					bmp.width = bmp.bmp.getWidth(); bmp.height = bmp.bmp.getHeight();
					
					bmp.lock = true;
					this.available -= bmp.uncompressedSize;
					this.bitmaps.add(bmp);
				}
			}
		}
		return bmp;
	}
	
	private int getBmpSizeFromHD(String _s, String _z)
	{
		int size = 0;
		File f;
		if(_z != null)
			f = MozzoFileProxy.getFile(_s, _z);
		else
			f = MozzoFileProxy.getFile(_s);
		if(f.exists())
		{
			try 
			{
				//Only read the dimensions
				FileInputStream fis = new FileInputStream(f);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				options.inDither = false;
				options.inPurgeable = true;
				BitmapFactory.decodeStream(fis, null, options);
				size = (options.outWidth*options.outHeight) << 2;	
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
		return size;
	}
	
	private Bitmap getBmpFromHD(String _s, String _z) throws FileNotFoundException
	{
		File f;
		Bitmap bmp = null;
		
		try
		{
			if(_z != null)
				f = MozzoFileProxy.getFile(_s, _z);
			else
				f = MozzoFileProxy.getFile(_s);
			FileInputStream fis = new FileInputStream(f);
			bmp = BitmapFactory.decodeStream(fis, null, this.bitmapOptions);
		}
		catch(OutOfMemoryError err)
		{
			err.printStackTrace();
		}
		
		return bmp;
	}
	
	/**
	 * Get a bitmap from the resources.
	 * @param _resource The resource ID of the bitmap.
	 * @return null if this bitmap couldn't get loaded. When it does get loaded, a bitmap is returned.
	 */
	public synchronized MozzoBitmap getFromResources(int _resource)
	{
		int size = 0;
		
		{
			for(MozzoBitmap _mb : this.bitmaps)
			{
				_mb.count++;
			}
			for(MozzoBitmap _mb : this.bitmaps)
			{
				if(_mb.source == 2 && _mb.offset == _resource)
				{
					if(_mb.bmp == null)
					{
						this.bitmaps.remove(_mb);
						break;
					}
					_mb.count--;
					
					_mb.lock = true;
					return _mb;
				}
			}
		}
		
		
		try
		{
			size = this.getBmpSizeFromResource(_resource);
		}
		catch(Exception e)
		{
			return null;
		}
		
		if(!this.checkFreeMemory(size))
			return null;
		
		MozzoBitmap mb = new MozzoBitmap();
		mb.source = 2;
		mb.offset = _resource;
		mb.count = 0;
		mb.uncompressedSize = size;
		mb.bmp = this.getBmpFromResource(_resource);
		if(mb.bmp == null)
			return null;
		mb.width = mb.bmp.getWidth(); mb.height = mb.bmp.getHeight();
		mb.lock = true;
		this.available -= mb.uncompressedSize;
		
		this.bitmaps.add(mb);
		return mb;
	}
	
	public synchronized MozzoBitmap lockBitmap(MozzoBitmap _bmp)
	{
		if(_bmp == null || _bmp.bmp == null)
			_bmp = null;
		else
		{
			_bmp.lock = true;
		}
		return _bmp;
	}
	
	private void cancelDownload(String a_sURL)
	{
		synchronized(this.m_oCurrentDownloads)
		{
			this.m_oCurrentDownloads.remove(a_sURL);
		}
	}
	
	public synchronized MozzoBitmap getBitmapFromURLAsync(final String a_sURL, MozzoBitmapLoadListener a_oListener)
	{
		
		{
			for(MozzoBitmap _mb : this.bitmaps)
			{
				_mb.count++;
			}
			for(MozzoBitmap _mb : this.bitmaps)
			{
				if(_mb.source == 4 && _mb.URL.equals(a_sURL))
				{
					if(_mb.bmp == null)
					{
						this.bitmaps.remove(_mb);
						break;
					}
					_mb.count--;
					
					_mb.lock = true;
					return _mb;
				}
			}
		}
		
		Thread oLoadThread = new Thread()
		{
			
				@Override
			public void run()
			{
				
				Bitmap oBmp;
				try
				{
					URL oURL = new URL(a_sURL);
					URLConnection oConnection = oURL.openConnection();
					oConnection.setUseCaches(true);
					oBmp = BitmapFactory.decodeStream(oConnection.getInputStream(), null, bitmapOptions);
					oConnection.getInputStream().close();

				}
				catch (MalformedURLException e)
				{
					cancelDownload(a_sURL);
					return;
				} catch (IOException e)
				{
					cancelDownload(a_sURL);
					return;
				}

				synchronized(MozzoBitmapManager.instance)
				{
					if(oBmp == null)
					{
						cancelDownload(a_sURL);
						return;
					}
					int nSize = (oBmp.getWidth() * oBmp.getHeight()) << 2;
					
						if (nSize >= MozzoBitmapManager.this.MAX_SIZE)
						{
							if(Build.VERSION.SDK_INT < 11)
							{
								oBmp.recycle();
							}
							cancelDownload(a_sURL);
							return;
						}
							

						if (MozzoBitmapManager.this.available < nSize)
						{
							try
							{
								MozzoBitmapManager.this.freeUpSomeBmp(nSize, false);
							} catch (Exception e)
							{
								if(Build.VERSION.SDK_INT < 11)
								{
									oBmp.recycle();
								}
								cancelDownload(a_sURL);
								return;
							}
						}

						MozzoBitmap oBitmap = new MozzoBitmap();
						{
							oBitmap.source = 4;
							oBitmap.uncompressedSize = nSize;
							oBitmap.bmp = oBmp;
							oBitmap.width = oBitmap.bmp.getWidth();
							oBitmap.height = oBitmap.bmp.getHeight();
							oBitmap.count = 0;
							oBitmap.URL = a_sURL;

							MozzoBitmapManager.this.available -= nSize;

							oBitmap.lock = true;
							
							MozzoBitmapManager.this.bitmaps.add(oBitmap);
							
							synchronized(MozzoBitmapManager.this.m_oCurrentDownloads)
							{
								ArrayList<MozzoBitmapLoadListener> oListeners = MozzoBitmapManager.this.m_oCurrentDownloads.get(a_sURL);
								
								Iterator<MozzoBitmapLoadListener> i = oListeners.iterator();
								
								while(i.hasNext())
								{
									MozzoBitmapLoadListener oListener = i.next();
									oListener.bitmapLoaded(oBitmap);
									
								}
								
								MozzoBitmapManager.this.m_oCurrentDownloads.remove(a_sURL);
							}
							
						}
				}
			}
			
		};
		
		synchronized(this.m_oCurrentDownloads)
		{
			if(this.m_oCurrentDownloads.containsKey(a_sURL))
			{
				ArrayList<MozzoBitmapLoadListener> oListeners = this.m_oCurrentDownloads.get(a_sURL);
				
				if(!oListeners.contains(a_oListener))
				{
					oListeners.add(a_oListener);
				}
				
				return null;
			}
			else
			{
				ArrayList<MozzoBitmapLoadListener> oListeners = new ArrayList<MozzoBitmapLoadListener>();
				
				oListeners.add(a_oListener);
				
				this.m_oCurrentDownloads.put(a_sURL, oListeners);
			}
		}
		
		oLoadThread.setPriority(Thread.MIN_PRIORITY);
		oLoadThread.start();
		
		return null;
	}
}
