/*
 * Fetches a magazine issue, then reads it from one of three on-disk layouts: a single .mz
 * container, an .mzvi index decoded natively, or an .mzvi index with a MANIFEST.json whose AES key
 * and iv come from an RSA-wrapped published.json. From that layout it builds per-page tile tables
 * and then attaches interactive components and page navigation. The usual order is download (a
 * background thread that calls the listener when done), then load(Context), then
 * loadAllComponents, then per-page load/unload and navigation queries, and finally destroy.
 * load(Context) fills the header fields and pages, keeps the "Pages" JSON in jsonPages until
 * loadAllComponents consumes it, and may set cryptKey/cryptIv, which the later readers of .mzvi,
 * pageNav.json and published.json rely on. Static helpers inspect and install BLUE packages
 * through MozzoBlueWrapper and create the device RSA key pair that decryptPublished reads back.
 */
package com.melvarex.mozzo.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.IAC.MozzoIAC_DiapoGroup;
import com.melvarex.mozzo.IAC.MozzoIAC_EditGroup;
import com.melvarex.mozzo.IAC.MozzoIAC_GoToPage;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.IAC.MozzoIAComponentFactory;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoHDLoadedListener;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;
import com.melvarex.mozzo.data.MozzoIssue.MozzoFormat;
import com.melvarex.mozzo.data.MozzoIssue.ReadingDirection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoMzFile
{
	public DataInputStream 	dataFileStream;
	/**
	 * Set only when the issue is read from a downloaded file rather than a raw resource; destroy
	 * closes it.
	 */
	public	FileInputStream		fileStream;
	public String				contentId;
	public String				domain;
	public String				name;
	public String				date;
	public MozzoFormat			format;
	public int					width;
	public int					height;
	public int					tilesPerRow;
	public int					tilesPerColumn;
	public int					tileWidth;
	public int					tileHeight;
	public int					thumbnailWidth;
	public int					thumbnailHeight;
	public int					miniThumbnailWidth;
	public int					miniThumbnailHeight;
	public int					nbPages;
	public String				audioFile;
	public boolean				audioFileLoop;
	public int					audioFileVolume;
	
	public int					navArrowWidth;
	public int					navArrowHeight;
	public int					navArrowUpX;
	public int					navArrowUpY;
	public int					navArrowDownX;
	public int					navArrowDownY;
	public int					navNumberWidth;
	public int					navNumberHeight;
	public int					navNumberX;
	public int					navNumberY;
	/**
	 * -1 makes openMZFile read the downloaded <contentId>.mz file; any other value is used as an
	 * Android raw resource id.
	 */
	public int					rawResId;
	public boolean				hasIAs;
	/**
	 * Each inner list is one navigation column of page indices, ordered top to bottom. A null
	 * value makes getPageIndexForDirection fall back to linear paging.
	 */
	public ArrayList<ArrayList<Integer>> 		pageNavScheme;
	/**
	 * Non-null only after load found a MANIFEST.json with Crypted true; loadMZV, loadNavScheme and
	 * loadInteractivities switch to their decrypting paths on this value.
	 */
	public String				cryptKey;
	public String				cryptIv;
	/**
	 * 1 selects up/down arrow buttons and 2 selects a stack of numbered buttons in
	 * loadAllComponents; any other value adds no navigation buttons.
	 */
	public int					buttonStyle;
	public String				buttonFile;
	public MediaPlayer				audioPlayer;
	/**
	 * Each entry is a triple [firstPage, secondPage, way], read by isBlockedTransition.
	 */
	public ArrayList<ArrayList<Integer>> 		blockedTransitions;
	
	public ReadingDirection readingDirection;
	
	static public final Object lockMZFile = new Object();
	
	/**
	 * Null until loadMZ or loadMZV builds it; its size is the page count used by every index check
	 * below.
	 */
	private	ArrayList<MozzoPage> pages;
	/**
	 * Holds the "Pages" object of published.json between load and loadAllComponents, which sets it
	 * back to null once components are built.
	 */
	private JSONObject jsonPages;
	
	/**
	 * Builds an issue backed by a raw resource; the reading direction starts as left to right and
	 * the button style as 0 until a navigation file overrides them.
	 */
	public MozzoMzFile(int resId, boolean hasIAs)
	{
		rawResId = resId;
		pageNavScheme = null;
		audioPlayer = null;
		cryptKey = null;
		cryptIv = null;
		this.hasIAs = hasIAs;
		buttonStyle = 0;
		buttonFile = "";
		readingDirection = ReadingDirection.LEFT_TO_RIGHT;
	}

	/**
	 * Builds an issue for downloaded content. rawResId -1 sends openMZFile to the file on disk,
	 * and hasIAs is forced true so load always looks for interactivities and a navigation scheme.
	 */
	public MozzoMzFile(String id, String domain, String name, String date, ReadingDirection readingDirection)
	{
		super();
		rawResId = -1;
		this.hasIAs = true;
		contentId = id;
		fileStream = null;
		pages = null;
		pageNavScheme = null;
		audioPlayer = null;
		this.domain = domain;
		this.name = name;
		this.date = date;
		this.readingDirection = readingDirection;
		buttonStyle = 0;
		buttonFile = "";
	}
	
	/**
	 * When <contentId>.mz already exists the network is skipped and the call goes straight to the
	 * interactivity download or the listener. Otherwise a low-priority thread streams the file,
	 * and every listener callback then happens on that thread, not the caller's.
	 */
	public void download(final ProgressDialog prog, final Context context, final MozzoMzLoadedListener loadListener, final boolean loadIA)
	{		
		File checkMZ = MozzoFileProxy.getFile(contentId + ".mz");
		
		if ((checkMZ != null) && (checkMZ.exists()))
		{
			if (loadIA)
				downloadInteractivies(prog, context, loadListener);
			else
				loadListener.onMzLoaded(this);
		}
		else
		{
			Thread downloadThread;
			
			downloadThread = new Thread()
			{
				public void run()
				{
					DefaultHttpClient httpClient = new DefaultHttpClient();
					InputStream input;
					FileOutputStream output = null;
					int len;
					File file = null;
					byte[] buf = new byte[4096];
					long current, total;
					// The domain string is used as given as the URL prefix, followed by
					// "/<contentId>.mz".
					HttpGet request = new HttpGet(domain + "/" + contentId + ".mz");
					
					try
					{
						HttpResponse response = httpClient.execute(request);
						
						if (response.getStatusLine().getStatusCode() == 200)
						{
							input = response.getEntity().getContent();
							try
							{																			
								// A not-enough-space failure here is reported to the listener as
								// an error and ends the thread.
								file = MozzoFileProxy.getFile(contentId + ".mz", response.getEntity().getContentLength());
								output = new FileOutputStream(file);
								current = 0;
								total = response.getEntity().getContentLength();
								// getContentLength is negative when the server sends no length, so
								// the dialog switches to indeterminate instead of dividing by an
								// unknown total.
								if (total > 0)
									prog.setIndeterminate(false);
								else
									prog.setIndeterminate(true);
								
								while ((len = input.read(buf, 0, 4096)) > 0)
								{
									output.write(buf, 0, len);
									current += len;
									if (total > 0)
										prog.setProgress((int)(current * 100 / total));
								}
								
								output.close();
							}
							catch (MozzoNotEnoughSpaceException e)
							{
								Log.e("MOZZO_READER", "MozzoNotEnoughSpaceException caught while downloading mz file", e);
								loadListener.onMzLoadError(true);
								return;
							}
							catch (IOException e)
							{
								// The partial file is closed and deleted so that a later download
								// call does not pass the existence check with a truncated .mz; the
								// exception is then rethrown to the outer handler.
								if (output != null)
									output.close();
								if (file != null)
									file.delete();
								throw e;
							}
							finally
							{
								input.close();
							}
							
							
						}
						else
							throw new IOException("Error");
					}
					catch (ClientProtocolException e)
					{
						Log.e("MOZZO_READER", "ClientProtocolException caught while downloading mz file", e);
						loadListener.onMzLoadError(true);
						return;
					}
					catch (IOException e)
					{
						Log.e("MOZZO_READER", "IOException caught while downloading mz file", e);
						loadListener.onMzLoadError(true);
						return;
					}

					// Reached only after a complete write, so the interactivity download or the
					// loaded callback always sees the whole .mz.
					if (loadIA)
						downloadInteractivies(prog, context, loadListener);
					else
						loadListener.onMzLoaded(MozzoMzFile.this);
				}
			};
			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();
		}
	}
	
	public void downloadInteractivies(final ProgressDialog prog, final Context context, final MozzoMzLoadedListener loadListener)
	{				
		Thread downloadThread = new Thread()
		{
			
			public void run()
			{
					
				DefaultHttpClient httpClient = new DefaultHttpClient();
				InputStream input;
				FileOutputStream output;
				int len;
				File file;
				byte[] buf = new byte[4096];
				long current, total;
				HttpGet request = new HttpGet("http://" + domain + "/MozzoMagV2/Contents/Publics/" + contentId + "_1.zip");
				
				try
				{
					HttpResponse response = httpClient.execute(request);
					
					if (response.getStatusLine().getStatusCode() != 200)
						throw new IOException("Error");
					input = response.getEntity().getContent();
					try
					{				
						file = MozzoFileProxy.getFile(contentId + "_1.zip", response.getEntity().getContentLength());
						output = new FileOutputStream(file);
						current = 0;
						total = response.getEntity().getContentLength();
						if (total > 0)
							prog.setIndeterminate(false);
						else
							prog.setIndeterminate(true);
						
						while ((len = input.read(buf, 0, 4096)) > 0)
						{
							output.write(buf, 0, len);
							current += len;
							// Same percentage as in download, e.g. 300 of 1,200 bytes gives 25.
							if (total > 0)
								prog.setProgress((int)(current * 100 / total));
						}
						
						output.close();
					}
					catch (MozzoNotEnoughSpaceException e)
					{
						Log.e("MOZZO_READER", "MozzoNotEnoughSpaceException caught while downloading interactivities", e);
						loadListener.onMzLoadError(true);
						return;
					}
					finally
					{
						input.close();
					}
					
				}
				catch (ClientProtocolException e)
				{
					Log.e("MOZZO_READER", "ClientProtocolException caught while downloading interactivities", e);
					loadListener.onMzLoadError(true);
					return;
				}
				catch (IOException e)
				{
					Log.e("MOZZO_READER", "IOException caught while downloading interactivities", e);
					loadListener.onMzLoadError(true);
					return;
				}
				
				// The dialog is closed only on this success path; the error paths leave it to the
				// listener.
				prog.cancel();
				loadListener.onMzLoaded(MozzoMzFile.this);
			}	
		};
		
		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}
	
	/**
	 * Opens the stream that loadMZ reads sequentially. The next read starts at the beginning of
	 * the raw resource or of the downloaded <contentId>.mz.
	 */
	public void openMZFile(Context context) throws FileNotFoundException
	{
		if (rawResId != -1)
		{
			dataFileStream = new DataInputStream(context.getResources().openRawResource(rawResId));
			dataFileStream.mark(0);
		}
		else
		{
			File file = MozzoFileProxy.getFile(contentId + ".mz");
		
			this.fileStream = new FileInputStream(file);
			dataFileStream = new DataInputStream(fileStream);
			dataFileStream.mark(0);
		}
	}
	
	/**
	 * Picks the format from which files exist. <contentId>.mz gives FORMAT_MZ. Otherwise, an .mzvi
	 * in the content directory gives FORMAT_BLUE when MANIFEST.json is present and FORMAT_MZV when
	 * it is not. With none of these, format and pages stay unset. Interactivities and the
	 * navigation scheme are read afterwards, and the issue is registered with the shared bitmap
	 * manager.
	 */
	public void load(Context context) throws IOException, FileNotFoundException, JSONException
	{
		File fileMZ = MozzoFileProxy.getFile(contentId + ".mz");
		
		if (fileMZ.exists())
		{
			format = MozzoFormat.FORMAT_MZ;
			loadMZ(context);
		}
		else
		{
			File fileMZV = MozzoFileProxy.getFile(contentId + ".mzvi", contentId);
			if (fileMZV.exists())
			{
				File manifest = MozzoFileProxy.getFile("MANIFEST.json", contentId);
				
				if (manifest.exists())
				{
					// check if the content is crypted
					String manifestContent = MozzoFileProxy.getContentOfFile("MANIFEST.json", contentId);
					JSONObject jsonManifest = new JSONObject(manifestContent);
					// getBoolean throws when "Crypted" is missing, and that JSONException leaves
					// load.
					boolean isCrypted = jsonManifest.getBoolean("Crypted");
					
					format = MozzoFormat.FORMAT_BLUE;
					
					if (isCrypted)
					{
						// Here published.json is the encrypted envelope; its decrypted JSON
						// carries the AES key and iv used for the rest of the content.
						String publishedEncrypted64 = MozzoFileProxy.getContentOfFile("published.json", contentId);
						
						File privateKeyFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/RSAKeys/RSA.priv");
						String publishedDecrypted = decryptPublished(publishedEncrypted64, privateKeyFile);
						JSONObject publishedJSON = new JSONObject(publishedDecrypted);
						
						// These must be set before loadBLUE, because loadMZV decrypts the .mzvi
						// header with them and hands them to the native decoder.
						cryptKey = publishedJSON.getString("key");
						cryptIv = publishedJSON.getString("iv");
					}
					
					loadBLUE();
				}
				else
				{
					format = MozzoFormat.FORMAT_MZV;
					loadMZV();
				}
			}
		}
		
		// loadInteractivities runs first and may throw; in that case loadNavScheme and the bitmap
		// manager registration are skipped.
		if (hasIAs)
		{
			loadInteractivities(context);
			loadNavScheme(context);
		}
		
		MozzoBitmapManager.instance.mzFile = this;
	}
	
	// swaps the byte order of an int
	private int convertEndian(int t)
	{
	     return ((t & 0x000000ff) << 24) | // move byte 3 to byte 0
	                    ((t & 0x0000ff00) << 8) | // move byte 1 to byte 2
	                    ((t & 0x00ff0000) >> 8) | // move byte 2 to byte 1
	                    (((t & 0xff000000) >> 24) & 0xff); // byte 0 to byte 3
	}
	
	/**
	 * Reads the .mzvmt file after loadMZV has built pages. Its layout is one skipped int, a flags
	 * int, then up to four tables of one little-endian int per page, in this order: metatile
	 * sizes, tile sizes, metatile offsets, tile offsets. Any exception is swallowed, leaving later
	 * values at their defaults.
	 */
	private void loadBLUE()
	{
		loadMZV();
		// load the tile size table and the metatiles size table from the .mzvmt file
		try
		{
			File file = MozzoFileProxy.getFile(contentId + ".mzvmt", contentId);
			FileInputStream fis = new FileInputStream(file);
			DataInputStream dis = new DataInputStream(fis);
			boolean mtbPresent, tbPresent;
			int flags;
			Iterator<MozzoPage> i;
			MozzoPage current;
			
			// skip the first header value
			dis.readInt();
			
			// read flags. B0 = MTB present. B1 = TB present.
			flags = convertEndian(dis.readInt());
			// Bit 0 marks the metatile tables and bit 1 the tile tables, e.g. flags 3 has both and
			// flags 2 has only the tile size and offset tables.
			mtbPresent = ((flags & (1 << 0)) == (1 << 0));
			tbPresent = ((flags & (1 << 1)) == (1 << 1));
			
			// read metatile size table if present
			if (mtbPresent)
			{
				// Each table holds exactly pages.size() ints, so the page list from loadMZV fixes
				// how many values are read.
				i = pages.iterator();
				while (i.hasNext())
				{
					current = i.next();
					current.mtb_size = dis.readInt();
					current.mtb_size = convertEndian(current.mtb_size);
				}
			}
			
			// read tile size table if present
			if (tbPresent)
			{
				i = pages.iterator();
				while (i.hasNext())
				{
					current = i.next();
					current.tb_size = dis.readInt();
					current.tb_size = convertEndian(current.tb_size);
				}
			}
			
			// read metatile offset table if present
			if (mtbPresent)
			{
				i = pages.iterator();
				while (i.hasNext())
				{
					current = i.next();
					current.mtb_offset = dis.readInt();
					current.mtb_offset = convertEndian(current.mtb_offset);
				}
			}
			
			// read tile offset table if present
			if (tbPresent)
			{
				i = pages.iterator();
				while (i.hasNext())
				{
					current = i.next();
					current.tb_offset = dis.readInt();
					current.tb_offset = convertEndian(current.tb_offset);
				}
			}
			fis.close();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Reads the .mzvi header as big-endian ints, as DataInputStream.readInt does: five skipped
	 * values, then eleven fields, sixteen ints or 64 bytes in all. That is exactly what
	 * decryptMZVI returns for encrypted content. It then creates one page per nbPages with
	 * tilesPerRow * tilesPerColumn tiles, and finally starts the native decoder.
	 */
	private void loadMZV()
	{
		try
		{
			File file = MozzoFileProxy.getFile(contentId + ".mzvi", contentId);
			FileInputStream fis = new FileInputStream(file);
			DataInputStream dis = new DataInputStream(fis);
			if (cryptKey != null)
			{
				File privateKeyFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/RSAKeys/RSA.priv");
				dis = decryptMZVI(dis, privateKeyFile);
			}
			
			// skip the first five header values
			for (int i = 0; i < 5; i++)
				dis.readInt();
			
			// read mz header values
			nbPages = dis.readInt();		// nb_pages
			width = dis.readInt();		// width
			height = dis.readInt();		// height
			tilesPerRow = dis.readInt(); 
			tilesPerColumn = dis.readInt();
			thumbnailWidth = dis.readInt();
			thumbnailHeight = dis.readInt();
			miniThumbnailWidth = dis.readInt();
			miniThumbnailHeight = dis.readInt();
			tileWidth = dis.readInt();
			tileHeight = dis.readInt();
			// For example, 3 tiles per row and 2 per column give 6 tiles for each page.
			int tilesPerPage = tilesPerColumn * tilesPerRow;
			
			pages = new ArrayList<MozzoPage>();
			for (int i = 0; i < nbPages; i++)
			{
				MozzoPage page = new MozzoPage(0, width, height, tilesPerRow, tilesPerColumn, i, MozzoFormat.FORMAT_MZV);
				pages.add(page);
				for (int j = 0; j < tilesPerPage; j++)
				{
					// converts the tile from MZV order to MZ order
					int newOffset = ((j / tilesPerRow) + (tilesPerColumn * (j % tilesPerRow)));
					MozzoTile tile = new MozzoTile(newOffset);
					page.addTile(tile);
				}
			}
			
			// The native init below runs after this block whatever its outcome, with the .mzvh and
			// .blk paths and the key and iv, which are null for unencrypted content.
			fis.close();
		} catch (IOException e) { }
		
		/* init our stagefright manager */
		MozzoNativeInterface.initMozzoStageFright(MozzoFileProxy.getFile(contentId + ".mzvh", contentId),
			MozzoFileProxy.getFile(contentId + ".blk", contentId),
			cryptKey, cryptIv);
	}
	
	/**
	 * Reads a .mz container. It has five header ints (nbPages, width, height, then tilesPerColumn
	 * before tilesPerRow, the reverse of the .mzvi order). For each page follow its tile sizes and
	 * then its thumbnail and mini-thumbnail sizes. The data follows in page order (tiles, then
	 * thumbnail), with all mini-thumbnails at the end. Offsets are computed by summing sizes from
	 * the end of these tables.
	 */
	private void loadMZ(Context context) throws IOException, FileNotFoundException, JSONException
	{			
		try
		{
			openMZFile(context);
			nbPages = dataFileStream.readInt();		// nb_pages
			width = dataFileStream.readInt();		// width
			height = dataFileStream.readInt();		// height
			tilesPerColumn = dataFileStream.readInt(); 
			tilesPerRow = dataFileStream.readInt();
			int tilesPerPage = tilesPerRow * tilesPerColumn;
			// Byte length of the header and tables, 4 bytes per int. With 2 pages of 4 tiles: (5 +
			// 8 + 4) * 4 = 68, where the first tile's data begins.
			int offset = (5 + nbPages * tilesPerPage + 2 * nbPages) << 2;
			
			/* Load Page Table and Tile Table */
			
			pages = new ArrayList<MozzoPage>();
			for (int i = 0; i < nbPages; i++)
			{
				// The page is created at the running offset, which becomes its hd_offset.
				MozzoPage page = new MozzoPage(offset, width, height, tilesPerRow, tilesPerColumn, i, MozzoFormat.FORMAT_MZ);
				for (int j = 0; j < tilesPerPage; j++)
				{
					MozzoTile tile;
					
					// Tile positions are kept relative to the page start. If the page starts at 68
					// with tile sizes 100 and 200, its tiles sit at 0 and 100.
					tile = new MozzoTile(offset - page.hd_offset, dataFileStream.readInt());
					offset += tile.size;
					page.addTile(tile);
				}
				// A page's thumbnail immediately follows its last tile, and the next page starts
				// after the thumbnail.
				page.tb_offset = offset;
				page.tb_size = dataFileStream.readInt();
				offset += page.tb_size;
				page.mtb_size = dataFileStream.readInt();
				pages.add(page);
			}
			
			/* Load Page Thumbnail Table */
			
			for (MozzoPage page : pages)
			{
				// Mini-thumbnails are laid out after all page data, one after another in page
				// order.
				page.mtb_offset = offset;
				offset += page.mtb_size;	
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("MOZZO_READER", "FileNotFoundException caught while loading mz file", e);
			throw e;	
		}
		catch (IOException e)
		{
			Log.e("MOZZO_READER", "IOException caught while loading mz file", e);
			throw e;
		}
	}
	
	/**
	 * Parses pageNav.json, when present, into pageNavScheme, blockedTransitions and button
	 * geometry. With a key set, the file is decrypted by the native library into a buffer the size
	 * of the file, and only when the library reports itself available. Any exception is only
	 * printed. Whatever was parsed before it is kept, including an empty but non-null scheme.
	 */
	private void loadNavScheme(Context context)
	{
		File schemeFile = MozzoFileProxy.getFile("pageNav.json", contentId);
		
		if (schemeFile.exists())
		{
			pageNavScheme = new ArrayList<ArrayList<Integer>>();
			try
			{
				String pageNavString;
				   
				if (cryptKey == null)
				{
					// read schemeFile	
				    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(schemeFile), "ISO-8859-1"));
				    String          line = null;
				    StringBuilder    sbuilder = new StringBuilder();
		
				    while ((line = reader.readLine()) != null)
				    	sbuilder.append(line);
				    
				    reader.close();
				    pageNavString = sbuilder.toString();
				}
				else
				{
					byte[] uncrypted = new byte[(int)schemeFile.length()];
					synchronized (MozzoNativeInterface.NATIVE_LOCK)
					{
						if (MozzoNativeInterface.NATIVE_AVAILABLE)
							MozzoNativeInterface.naUncryptFileAES(cryptKey.getBytes(), cryptIv.getBytes(), uncrypted, schemeFile.getAbsolutePath());
					}
					pageNavString = new String(uncrypted);
				}
			    
			    JSONObject jsonRoot = new JSONObject(pageNavString);
			    JSONArray jsonScheme = jsonRoot.getJSONArray("Scheme");
			    int i;
			    
			    for (i=0; i<jsonScheme.length(); i++)
			    {
			    	JSONArray jsonCurrentColumn = jsonScheme.getJSONArray(i);
			    	ArrayList<Integer> currentColumn = new ArrayList<Integer>();
			    	int j;
			    	
			    	for (j=0; j<jsonCurrentColumn.length(); j++)
			    	{
			    		currentColumn.add(jsonCurrentColumn.getInt(j));
			    	}
			    	
			    	pageNavScheme.add(currentColumn);
			    }
			    
			    // BlockedTransitions, ButtonStyle and ButtonFile are required: a missing key
			    // throws, and everything after it is skipped.
			    JSONArray jsonBlockedTransitions = jsonRoot.getJSONArray("BlockedTransitions");
			    blockedTransitions = null;
			    
			    if (jsonBlockedTransitions != null)
			    {
				    if (jsonBlockedTransitions.length() > 0)
				    {
				    	blockedTransitions = new ArrayList<ArrayList<Integer>>();
				    }
					
					for (i=0; i<jsonBlockedTransitions.length(); i++)
				    {
				    	JSONArray jsonBlockedTransition = jsonBlockedTransitions.getJSONArray(i);
				    	ArrayList<Integer> blockedTransition = new ArrayList<Integer>();
					    
				    	// Each entry must have at least three ints, e.g. [4, 5, 1] blocks moving
				    	// from page 4 to page 5 only.
				    	blockedTransition.add(jsonBlockedTransition.getInt(0));
					    blockedTransition.add(jsonBlockedTransition.getInt(1));
					    blockedTransition.add(jsonBlockedTransition.getInt(2));
					    
					    blockedTransitions.add(blockedTransition);
				    }
			    }
			    
			    buttonStyle = jsonRoot.getInt("ButtonStyle");
			    buttonFile = jsonRoot.getString("ButtonFile");
			    
			    // Only the geometry that belongs to the chosen style is read; the other set of
			    // fields keeps its previous values.
			    if (buttonStyle == 1)
			    {
					navArrowWidth = jsonRoot.getInt("ArrowWidth");
					navArrowHeight = jsonRoot.getInt("ArrowHeight");
					navArrowUpX = jsonRoot.getInt("ArrowUpX");
					navArrowUpY = jsonRoot.getInt("ArrowUpY");
					navArrowDownX = jsonRoot.getInt("ArrowDownX");
					navArrowDownY = jsonRoot.getInt("ArrowDownY");
			    }
			    else
			    if (buttonStyle == 2)
			    {
					navNumberWidth = jsonRoot.getInt("NumberWidth");
					navNumberHeight = jsonRoot.getInt("NumberHeight");
					navNumberX = jsonRoot.getInt("NumberX");
					navNumberY = jsonRoot.getInt("NumberY");
			    }
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads published.json, when present, into the audio settings and jsonPages. With a key set,
	 * the file content is the RSA/AES envelope and is decrypted first with the device private key.
	 * AudioFile, AudioFileLoop and AudioVolume are optional and default to null, false and 100.
	 * "Pages" is required, and JSON or I/O errors are logged and rethrown out of load.
	 */
	private void loadInteractivities(Context context) throws JSONException, IOException
	{
		File	interactivitiesFile = MozzoFileProxy.getFile("published.json", contentId);
		
		if (interactivitiesFile.exists())
		{
			JSONObject	publishedJSONRoot;
			String		publishedContentString;

			try
			{
				// read our interactivities file
			    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(interactivitiesFile), "ISO-8859-1"));
			    String line;
			    StringBuilder sbuilder = new StringBuilder();

			    while ((line = reader.readLine()) != null)
			    	sbuilder.append(line);

			    publishedContentString = sbuilder.toString();
			    // close the streams
			    reader.close();
			    
			    if (cryptKey != null)
			    {
					File privateKeyFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/RSAKeys/RSA.priv");
					publishedContentString = decryptPublished(publishedContentString, privateKeyFile);
			    }
			    
			    try
			    {
				    publishedJSONRoot = new JSONObject(publishedContentString);
				    try
				    {
					    audioFile = publishedJSONRoot.getString("AudioFile");
				    }
				    catch (Exception e)
				    {
				    	audioFile = null;
				    }
				    
				    try
				    {
					    audioFileLoop = publishedJSONRoot.getBoolean("AudioFileLoop");
				    }
				    catch (Exception e)
				    {
				    	audioFileLoop = false;
				    }
				    
				    try
				    {
					    audioFileVolume = publishedJSONRoot.getInt("AudioVolume");
				    }
				    catch (Exception e)
				    {
				    	audioFileVolume = 100;
				    }
				    jsonPages = publishedJSONRoot.getJSONObject("Pages");
			    }
			    catch (JSONException e)
			    {
			    	Log.e("MOZZO_READER", "JSON Exception caught while loading interactivities", e);
			    	throw e;
			    }
			}
			catch (IOException e)
			{
				Log.e("MOZZO_READER", "IOException caught while loading interactivities", e);
				throw e;
			}
		 }
	}
	
	/**
	 * Builds each page's component list from jsonPages through MozzoIAComponentFactory. It then
	 * groups linked diaporamas, links edit groups, adds navigation buttons in slide mode and flags
	 * the targets of buttons. The result replaces each page's components. Because jsonPages is
	 * cleared at the end, a second call leaves pages with navigation buttons only.
	 */
	public void loadAllComponents(Context context, MozzoMagView magView) throws JSONException
	{
		if (pages != null)
		{
			int i;
		
			for (i=0; i<pages.size(); i++)
			{
				ArrayList<MozzoIAComponent> result;
				
				result = new ArrayList<MozzoIAComponent>();
				if (jsonPages != null)
				{
					JSONObject pageJSONObj;
					
					try
					{
						String pageName;
						String	caracters;
						
						// Page keys are zero-padded to three digits, e.g. 7 becomes "007", 42
						// becomes "042" and 123 stays "123".
						if (i<10)
							caracters = "00";
						else if (i < 100)
							caracters = "0";
						else
							caracters = "";
						pageName = (new StringBuilder()).append(caracters).append(Integer.toString(i)).toString();
						// A page with no entry throws here; the exception is swallowed and that
						// page keeps an empty list before navigation buttons are added.
						pageJSONObj = jsonPages.getJSONObject(pageName);
						
						if (pageJSONObj != null)
						{
							JSONArray components = pageJSONObj.getJSONArray("Components");
							
							if (components != null)
							{
								int j;
								for (j = 0; j<components.length(); j++)
								{
									MozzoIAComponent component = MozzoIAComponentFactory.instanciate(context, components.getJSONObject(j), this, pages.get(i), magView, i);
									
									if (component != null)
										result.add(component);
								}
							}
						}
					}
					catch (JSONException e)
					{
						
					}
				}
				
				// link diapositives
				Iterator<MozzoIAComponent> c = result.iterator();
				MozzoIAComponent current;
				ArrayList<MozzoIAC_DiapoGroup> diapoGroups = new ArrayList<MozzoIAC_DiapoGroup>();
						
				while (c.hasNext())
				{
					current = c.next();
					
					if (MozzoIAC_Diapo.class.isInstance(current))
					{
						MozzoIAC_Diapo currentDiapo = (MozzoIAC_Diapo)current;
						
						// A diaporama that lists linked names either joins an existing group that
						// already contains its own name or starts a new group. The new group is
						// made of the first diaporama on this page that matches each listed name.
						// Its name list is then cleared, so it is not grouped again.
						if (currentDiapo.diapoLinkedName != null &&
							currentDiapo.diapoLinkedName.length() > 0)
						{					
							Iterator<MozzoIAC_DiapoGroup> groupIterator = diapoGroups.iterator();
							boolean found = false;
							
							while (groupIterator.hasNext())
							{
								MozzoIAC_DiapoGroup currentGroup = groupIterator.next();
								
								found = currentGroup.hasDiapoWithName(current.name);
								if (found)
								{
									currentDiapo.group = currentGroup;
									break;
								}
							}
							
							if (!found)
							{
								MozzoIAC_DiapoGroup group = new MozzoIAC_DiapoGroup();
								
								for (int j=0; j<currentDiapo.diapoLinkedName.length(); j++)
								{
									Iterator<MozzoIAComponent> cIterator = result.iterator();
									
									while (cIterator.hasNext())
									{
										MozzoIAComponent currentComponent = cIterator.next();
										
										
										if (MozzoIAC_Diapo.class.isInstance(currentComponent))
										{
											if (currentComponent.name.equals(currentDiapo.diapoLinkedName.getString(j)))
											{
												group.diaporamas.add((MozzoIAC_Diapo)currentComponent);
												break;
											}
										}
									}
								}
								currentDiapo.diapoLinkedName = null;
								currentDiapo.group = group;
								diapoGroups.add(group);
							}
						}
						continue;
					}
					else
					if (MozzoIAC_EditGroup.class.isInstance(current))
					{
						// Edit groups resolve their members by searching this page's component
						// list.
						current = (MozzoIAC_EditGroup)current;
						((MozzoIAC_EditGroup)current).linkToComponents(result);
					}
				}
			
				// Navigation buttons are added only in slide mode with a scheme. A page missing
				// from the scheme gets an empty column and therefore no buttons, and so does a
				// column of a single page.
				if (pageNavScheme != null &&
					magView.slideMode == true)
				{
					int columnIndex = getColumnForPage(i);
					ArrayList<Integer> column = (columnIndex != -1) ? pageNavScheme.get(columnIndex) : new ArrayList<Integer>();
					
					int posInColumn = getPageIndexInColumn(i);
					
					if (column.size() > 1)
					{
						if (buttonStyle == 1)
						{
							// For column [3, 8, 9] with the current page 8 at index 1, the up
							// arrow goes to 3 and the down arrow to 9. The top page gets no up
							// arrow and the bottom page gets no down arrow.
							int j = posInColumn;
							{
								/* arrows */
								if (j > 0)
								{
									int dstPageDest = column.get(j - 1);
									String imgName;
									
									// The image path drops the last four characters of buttonFile
									// and appends a file name, e.g. "nav.zip" gives
									// "nav/slide_up.png".
									imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide_up.png";
									result.add(new MozzoIAC_GoToPage(context, dstPageDest, imgName, navArrowUpX, navArrowUpY, navArrowWidth, navArrowHeight, this));
								}
								
								if ((j + 1) < column.size())
								{
									int dstPageDest = column.get(j + 1);
									String imgName;
									
									imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide_down.png";
									result.add(new MozzoIAC_GoToPage(context, dstPageDest, imgName, navArrowDownX, navArrowDownY, navArrowWidth, navArrowHeight, this));
								}
							}
						}
						else
						if (buttonStyle == 2)
						{
							// Buttons are stacked downwards from navNumberY, each navNumberHeight
							// apart. For a column of three with the page at index 1, the images
							// are slide1.png, slide2_s.png and slide3.png at Y, Y+h and Y+2h. The
							// current page's button gets destination -1.
							int currentY = navNumberY;
							
							for (int j=0; j<column.size(); j++)
							{
								int dstPageDest;
								String imgName;
								
								dstPageDest = column.get(j);
								if (posInColumn == j)
								{
									dstPageDest = -1;
									imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide" + (j+1) + "_s.png";
								}
								else
									imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide" + (j+1) +".png";
								
								result.add(new MozzoIAC_GoToPage(context, dstPageDest, imgName, navNumberX, currentY, navNumberWidth, navNumberHeight, this));
								
								currentY += navNumberHeight;
							}
						}
					}
				}
				
				pages.get(i).components = result;
				
				/* mark the components linked to a button as activated with a picto */
				
				if (result.size() != 0)
				{
					Iterator<MozzoIAComponent> k = result.iterator();
					
					while (k.hasNext())
					{
						MozzoIAComponent currentComponent = k.next();
						
						// Only components of exactly the button class qualify, not subclasses.
						// Each name in its linkedComponents marks the first component with that
						// name on the same page.
						if (currentComponent.getClass() == MozzoIAC_Button.class)
						{
							MozzoIAC_Button button = (MozzoIAC_Button)currentComponent;
							Iterator<String> m = button.linkedComponents.iterator();
							
					    	while (m.hasNext())
					    	{
					    		String currentCmpt = m.next();
					    		Iterator<MozzoIAComponent> l = result.iterator();
					    		
					    		while (l.hasNext())
					    		{
					    			MozzoIAComponent destComponent = l.next();
					    			
					    			if (destComponent.name.equals(currentCmpt))
					    			{
					    				destComponent.activateWithPicto = true;
						    			break;
					    			}
					    		}
					    	}
						}
					}
				}
			}
			
			jsonPages = null;
		}
	}
	
	/**
	 * Returns null for an out-of-range page or one whose components were never built. Otherwise it
	 * prepares each component for the view, passing its position in the list as the layer number,
	 * so the navigation buttons added last get the highest numbers.
	 */
	public ArrayList<MozzoIAComponent> loadComponents(int page, Context context, MozzoMagView magView)
	{
		ArrayList <MozzoIAComponent> components;
		
		if (page < 0 || page >= pages.size() || (components = pages.get(page).components) == null)
			return (null);
		{
			Iterator<MozzoIAComponent> i = components.iterator();
			int nLayer = 0;
			
			while (i.hasNext())
			{
				MozzoIAComponent current = i.next();
				current.initializeForView(pages.get(page), magView, nLayer);
				nLayer++;
			}
			return (components);
		}
	}
			
	/**
	 * Out-of-range indices are ignored by these four delegates; each needs pages to have been
	 * built.
	 */
	public void loadHD(int index, MozzoHDLoadedListener listener)
	{
		if (index >= 0 && index < pages.size())
			pages.get(index).loadHD(listener);
	}
	
	public void load(int index) throws IOException
	{
		if (index >= 0 && index < pages.size())
			pages.get(index).load();
	}
	
	public void unload(int index)
	{
		if (index >= 0 && index < pages.size())
			pages.get(index).unload();
	}
	
	public void unloadHD(int index)
	{
		if (index >= 0 && index < pages.size())
			pages.get(index).unloadHD();
	}
	
	/**
	 * Unlike the delegates above, this also tolerates pages still being null, before any load.
	 */
	public MozzoPage getPage(int index)
	{
		if (pages == null)
			return null;
		if (index >= 0 && index < pages.size())
			return pages.get(index);
		return null;
	}
		
	/**
	 * Releases resources in this order: background audio, every page's loaded data, the .mz
	 * stream, the bitmap manager's zip data, and, for MZV and BLUE, the native decoder that
	 * loadMZV started.
	 */
	public void destroy()
	{
		if (audioPlayer != null)
		{
			audioPlayer.reset();
			audioPlayer.release();
			audioPlayer = null;
		}
		
		if (pages != null)
		{
			Iterator<MozzoPage> i = pages.iterator();
			
			while (i.hasNext())
			{
				MozzoPage page = i.next();
				page.unload();
			}
		}
		try
		{
			if (fileStream != null)
				fileStream.close();
		}
		catch (IOException e)
		{
			Log.e("MOZZO_READER", "IOException caught while closing mz file stream", e);
		}
		
		MozzoBitmapManager.instance.purgeMZ_Zip();
			
		if (format == MozzoFormat.FORMAT_MZV ||
		    format == MozzoFormat.FORMAT_BLUE)
		{
			MozzoNativeInterface.mozzoStageFrightDestroy();
		}
	}

	/**
	 * Returns the index of the first column containing the page, or -1 when no column does.
	 * pageNavScheme must be non-null.
	 */
	public int getColumnForPage(int page)
	{
		int result = -1;
		Iterator<ArrayList<Integer>> i = pageNavScheme.iterator();
		
		while (i.hasNext())
		{
			ArrayList<Integer> currentColumn = i.next();
			Iterator<Integer> j = currentColumn.iterator();
			
			/* if one of the column values is the sought page, we look for its index in the page navigation scheme (gives us the column we are in) */
			while (j.hasNext())
			{
				Integer pageNum = j.next();
				
				if (pageNum.intValue() == page)
				{
					result = pageNavScheme.indexOf(currentColumn);
					break;
				}
			}
			if (result != -1)
				break;
		}
		return (result);
	}
	
	public int getPageIndexInColumn(int page)
	{
		int result = -1;
		int columnIndex = getColumnForPage(page);

		if (columnIndex != -1)
		{
			ArrayList<Integer> column = pageNavScheme.get(columnIndex);	
			Iterator<Integer> i = column.iterator();
			
			while (i.hasNext())
			{
				Integer pageNum = i.next();
				
				if (pageNum.intValue() == page)
				{
					// indexOf gives the first position of that page number, e.g. page 9 in column
					// [3, 8, 9] gives 2.
					result = column.indexOf(pageNum);
					break;
				}
			}
		}
		return (result);
	}
	
	/* returns -1 if out of bounds */
	public int getPageInScheme(int row, int col)
	{
		int result = -1;

		if (col >= 0 && col < pageNavScheme.size())
		{
			ArrayList<Integer> column = pageNavScheme.get(col);
			
			if (row >= 0 && row < column.size())
				result = column.get(row);
		}
		return (result);
	}
	
	/**
	 * With entry [4, 5, 1], 4→5 is blocked but 5→4 is not. With way 0 only 5→4 is blocked, and
	 * with way 2 both directions are blocked.
	 */
	public boolean isBlockedTransition(int src, int dst)
	{
		boolean bResult = false;
		
		if (blockedTransitions != null)
		{
			Iterator<ArrayList<Integer>> i = blockedTransitions.iterator();
			
			while (i.hasNext())
			{
				ArrayList<Integer> blockedTransition = i.next();
				int firstPage = blockedTransition.get(0).intValue();
				int secondPage = blockedTransition.get(1).intValue();
				int blockedWay;
				
				/* only the first transition between these two pages is considered */
				if ((firstPage == src && secondPage == dst) ||
					(secondPage == src && firstPage == dst))
				{
					/* 2: both ways, 1: from the first page, 0: from the second page */
					blockedWay = blockedTransition.get(2).intValue();
					bResult = (blockedWay == 2) ||
						(blockedWay == 1 && firstPage == src) ||
						(blockedWay == 0 && secondPage == src);
					break;
				}
			}
		}
		
		return (bResult);
	}

	/**
	 * Direction 3 and 4 move to the top of the next or previous column, swapped by reading
	 * direction; 1 and 2 move down or up within the column. Without a scheme, only 3 and 4 page
	 * linearly. Any target outside 0..nbPages-1, or one blocked from fromPage, gives -1.
	 */
	public int getPageIndexForDirection(int direction, int fromPage, int pagePerScreen, int lastPage)
	{
		int result = -1;
		
		if (pageNavScheme != null)
		{
			/* to determine the index of the page we want to go to, we need to know the column the currently viewed page is in and 
			 * the index of the page we are in this column */ 
			int currentColumn = getColumnForPage(fromPage);
			int pageIndexInColumn = getPageIndexInColumn(fromPage);
		
			if (direction == 3)
			{
				if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
					result = getPageInScheme(0, currentColumn + 1);
				else
				if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
					result = getPageInScheme(0, currentColumn - 1);							
			}
			else
			if (direction == 4)
			{
				if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
					result = getPageInScheme(0, currentColumn - 1);							
				else
				if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
					result = getPageInScheme(0, currentColumn + 1);
			}
			else
			if (direction == 1)
				result = getPageInScheme(pageIndexInColumn + 1, currentColumn);
			else
			if (direction == 2)
				result = getPageInScheme(pageIndexInColumn - 1, currentColumn);
		}
		else
		{
			if (direction == 3)
			{
				if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
				{
					if (pagePerScreen == 1)
						result = fromPage + 1;
					else
						result = fromPage + 1 + ((fromPage & 1) == 1 ? 1 : 0); 
				}
				else
				if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
				{
					if (pagePerScreen == 1)
						result = fromPage - 1;
					else
						result = fromPage - 1 - ((fromPage & 1) == 0 ? 1 : 0); 
				}
			}
			else
			if (direction == 4)
			{
				if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
				{
					if (pagePerScreen == 1)
						result = fromPage - 1;
					else
						result = fromPage - 1 - ((fromPage & 1) == 0 ? 1 : 0);
				}
				else
				if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
				{
					if (pagePerScreen == 1)
						result = fromPage + 1;
					else
						result = fromPage + 1 + ((fromPage & 1) == 1 ? 1 : 0); 
				}
			}
		}
		
		if ((result < 0 || result >= this.nbPages) ||
			(isBlockedTransition(fromPage, result)))
		{
			result = -1;
		}
		
		return result;
	}

	/**
	 * Restarts the background audio from the beginning, since playAudio always creates a new
	 * player.
	 */
	public void resume()
	{		
		playAudio();
	}
	
	/**
	 * Replaces any current player with a new one for the issue's audio file. The volume is scaled
	 * from percent, e.g. 75 gives 0.75 on both channels. Setup and prepare errors are only
	 * printed, and start is called anyway. The method is synchronized with muteBackAudio so the
	 * two never act on a half-replaced player.
	 */
	public synchronized void playAudio()
	{
		if (audioFile != null && audioFile.length() != 0)
		{
			if (audioPlayer != null)
			{
				audioPlayer.stop();
				audioPlayer.reset();
				audioPlayer.release();
				audioPlayer = null;
			}
			
			audioPlayer = new MediaPlayer();
			File file = MozzoFileProxy.getFile(audioFile, contentId);

			try
			{
				audioPlayer.setVolume(audioFileVolume/100.0f, audioFileVolume/100.0f);
				audioPlayer.setDataSource(file.getAbsolutePath());
			}
			catch (Exception e)
			{
			}
		
			audioPlayer.setLooping(audioFileLoop);
			
			try
			{
				audioPlayer.prepare();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			audioPlayer.start();
		}
	}
	
	/**
	 * Toggles between pause and play rather than lowering the volume.
	 */
	public synchronized void muteBackAudio()
	{
		if (audioPlayer != null)
		{
			if (audioPlayer.isPlaying())
				audioPlayer.pause();
			else
				audioPlayer.start();
		}
	}
	
	/**
	 * Decrypts only the first 64 bytes of the stream with the native AES routine. That covers the
	 * sixteen header ints loadMZV reads. The returned stream serves those bytes and nothing after
	 * them. The key and iv strings are turned into bytes with the platform charset. On any
	 * exception it returns null.
	 */
	public DataInputStream decryptMZVI(DataInputStream cryptedStream, File privateKeyFile)
	{
		DataInputStream stream = null;
		
		try
		{
			byte[] cryptedBytes;
			byte[] uncryptedBytes;
			
			cryptedBytes = new byte[64];
			uncryptedBytes = new byte[64];
			cryptedStream.read(cryptedBytes, 0, 64);
			MozzoNativeInterface.uncryptAES(cryptKey.getBytes(), cryptIv.getBytes(), cryptedBytes, uncryptedBytes, 64);
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(uncryptedBytes);
		     stream = new DataInputStream(bytesIn);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return (stream);
		}
		
		return (stream);
	}
	
	/**
	 * The input is JSON with base64 "key", "iv" and "data" fields. The RSA private key unwraps the
	 * AES key and iv, which then decrypt "data" with AES-CBC. The plaintext is returned as a
	 * string in the platform charset. Any failure returns the initial empty result.
	 */
	public static String decryptPublished(String encrypted, File privateKeyFile)
	{
		String s = "";
		
		try
		{
			JSONObject publishedEncryptedJSON = new JSONObject(encrypted);
			Cipher cipher;
			
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			
			// read key
			FileInputStream fis = new FileInputStream(privateKeyFile);
			
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
			int len;
			
			while (fis.available() > 0)
			{
				len = fis.read(buffer);
				keyBytes.write(buffer, 0, len);
			}
			
			// The key file holds base64 text of a PKCS#8 encoding, which is the form
			// generateRSAKeys writes.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(keyBytes.toByteArray(), Base64.DEFAULT));
		    PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
		    cipher.init(Cipher.DECRYPT_MODE, privateKey);
		    
		    byte[] aesKeyBytesCrypted = Base64.decode(publishedEncryptedJSON.getString("key"), Base64.DEFAULT);
		    byte[] aesKeyBytesUncrypted = cipher.doFinal(aesKeyBytesCrypted);
			
		    byte[] aesIvBytesCrypted = Base64.decode(publishedEncryptedJSON.getString("iv"), Base64.DEFAULT);
		    // doFinal returns the cipher to its initialised state, so the same RSA cipher can
		    // decrypt the iv after the key.
		    byte[] aesIvBytesUncrypted = cipher.doFinal(aesIvBytesCrypted);
		   
		    byte[] publishedBytesCrypted = Base64.decode(publishedEncryptedJSON.getString("data"), Base64.DEFAULT);
			Cipher cipherPublished;
			
			cipherPublished = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec aesKeySpec = new SecretKeySpec(aesKeyBytesUncrypted, "AES");
			IvParameterSpec aesIvSpec = new IvParameterSpec(aesIvBytesUncrypted);

			cipherPublished.init(Cipher.DECRYPT_MODE, aesKeySpec, aesIvSpec);
		    byte[] publishedBytesUncrypted = cipherPublished.doFinal(publishedBytesCrypted);
		    
			fis.close();
			
		    s = new String(publishedBytesUncrypted);
		}
		catch (Exception e)
		{
			return (s);
		}
		
		return (s);
	}
	
	/************************************* BLUE methods *************************************/
	
	public static boolean blueDoesNeedPassword(Uri fileURI)
	{
		File file = new File(fileURI.getPath());
		MozzoBlueWrapper blueWrapper = new MozzoBlueWrapper(file);
		
		if (blueWrapper.errorNum == 0)
		{
			return (blueWrapper.isProtected());
		}
		
		return (false);
	}
	
	/**
	 * Results go into caller arrays, each written only when it is non-null and has room. On an
	 * open error both get zero.
	 */
	public static void blueExtractContentId(Uri fileURI, int[] documentId, float[] documentVersion)
	{
		File file = new File(fileURI.getPath());
		MozzoBlueWrapper blueWrapper = new MozzoBlueWrapper(file);
		
		if (blueWrapper.errorNum == 0)
		{
			if (documentId != null && documentId.length >= 1)
				documentId[0] = blueWrapper.internalDocId;
			if (documentVersion != null && documentVersion.length >= 1)
				documentVersion[0] = blueWrapper.internalDocVersion;
		}
		else
		{
			if (documentId != null && documentId.length >= 1)
				documentId[0] = 0;
			if (documentVersion != null && documentVersion.length >= 1)
				documentVersion[0] = 0.0f;
		}
	}
	
	/**
	 * Opens the package, applies an optional password, and builds its index. It then reads
	 * MANIFEST.json from the package into the wrapper's metadata and hands the filled wrapper to
	 * the listener instead of extracting here. Open and index failures pass the wrapper's errorNum
	 * to the listener; manifest failures pass 2.
	 */
	public static void installBlue(Uri fileURI, String password, boolean hasControlFlags, int controlFlags, String destination, String coverPath, String publishedPath, MozzoBlueInstallListener installListener)
	{
		File file = new File(fileURI.getPath());
		MozzoBlueWrapper blueWrapper = new MozzoBlueWrapper(file);
		
		blueWrapper.hasControlFlags = hasControlFlags;
		blueWrapper.controlFlags = controlFlags;
		if (blueWrapper.errorNum != 0)
		{
			installListener.blueInstallationError(blueWrapper.errorNum);
			return;
		}
		
		if (password != null)
			blueWrapper.setPassword(password);
		
		boolean result = blueWrapper.buildIndex();
		
		if (result == false)
			installListener.blueInstallationError(blueWrapper.errorNum);
		else
		{
			try
			{
				InputStream is = blueWrapper.getInputStreamForFile("MANIFEST.json");
				int fileSize = blueWrapper.getFileSize("MANIFEST.json");
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] bytes = new byte[8192];
				int readSize;
				
				// Reads at most 8192 bytes per pass until the manifest's reported size is
				// consumed, e.g. 10,000 bytes take one full chunk and then 1,808.
				while (fileSize > 0)
				{
					int toRead = 8192;
					
					if (toRead > fileSize)
						toRead = fileSize;
					readSize = bis.read(bytes, 0, toRead);
					out.write(bytes, 0, readSize); 
					fileSize -= readSize;
				}
			
				JSONObject jsonRoot;
			
				jsonRoot = new JSONObject(out.toString("UTF-8"));
				blueWrapper.docID = jsonRoot.getString("DocumentID");
				// The ID becomes a directory name under the destination in continueBLUEInstall.
				// Rejecting empty values, slashes, "." and ".." keeps it a single ordinary path
				// component.
				if (blueWrapper.docID.length() == 0 || blueWrapper.docID.contains("/") || blueWrapper.docID.contains("\\") ||
					blueWrapper.docID.equals(".") || blueWrapper.docID.equals(".."))
					throw new JSONException("DocumentID");
				blueWrapper.crypted = jsonRoot.getBoolean("Crypted");
				blueWrapper.documentVersion = jsonRoot.getString("DocumentVersion");
				blueWrapper.blueVersion = (float)jsonRoot.getDouble("FormatVersion");
				blueWrapper.title = jsonRoot.getString("Title");
				
				if (hasControlFlags)
				{
					// Each bit sets one permission, e.g. controlFlags 0x11 turns on geoloc and
					// printable and turns off all the others.
					blueWrapper.geoloc = (controlFlags & 0x1) != 0;
					blueWrapper.network = (controlFlags & 0x2) != 0;
					blueWrapper.enlistment = (controlFlags & 0x4) != 0;
					blueWrapper.period = (controlFlags & 0x8) != 0;
					blueWrapper.printable = (controlFlags & 0x10) != 0;
					blueWrapper.device = (controlFlags & 0x20) != 0;
					blueWrapper.draft = (controlFlags & 0x40) != 0;
					blueWrapper.copyLocal = (controlFlags & 0x80) != 0;
					blueWrapper.enlistmentAddress = (controlFlags & 0x100) != 0;
				}
				else
				{
					// Without control flags the manifest decides. ActivationCode, Geolocalisation
					// and Network are required booleans, Period and Device are true only for the
					// string "1", and copyLocal is always true.
					blueWrapper.enlistment = jsonRoot.getBoolean("ActivationCode");
					blueWrapper.draft = jsonRoot.getBoolean("Draft");
					
					
					
					blueWrapper.geoloc = jsonRoot.getBoolean("Geolocalisation");
					blueWrapper.network = jsonRoot.getBoolean("Network");
					
					if (jsonRoot.has("Period"))
						blueWrapper.period = jsonRoot.getString("Period").equals("1") ;
					else
						blueWrapper.period = false;
					if (jsonRoot.has("Printable"))
						blueWrapper.printable = jsonRoot.getBoolean("Printable");
					else
						blueWrapper.printable = false;
					if (jsonRoot.has("Device"))
						blueWrapper.device = jsonRoot.getString("Device").equals("1");
					else
						blueWrapper.device = false;
					if (jsonRoot.has("Draft"))
						blueWrapper.draft = jsonRoot.getBoolean("Draft");
					else
						blueWrapper.draft = false;
					
					blueWrapper.copyLocal = true;
				}
			}
			catch (JSONException | IOException e)
			{
				/* error reading manifest.json */
				installListener.blueInstallationError(2);
				return ;
			}
			
			installListener.blueDoContinueInstall(blueWrapper);
		}
	}
	
	/**
	 * Clears an existing <destination>/<docID> directory one level deep, removing subdirectories
	 * through MozzoFileProxy.deleteDir, or creates the directory when it is absent. It then
	 * extracts the package there, moves the extracted <docID>.png to the cover directory in place
	 * of any old cover, and reports completion.
	 */
	public static void continueBLUEInstall(MozzoBlueWrapper blueWrapper, String destination, String coverPath, String publishedPath, MozzoBlueInstallListener installListener, boolean alreadyInstalled)
	{
		String destinationDirectory = destination + "/"+ blueWrapper.docID + "//";
		File destinationDirFile = new File(destinationDirectory);
		
		if (destinationDirFile.exists())
		{
			File[] files = destinationDirFile.listFiles();
			
			for (File file : files)
			{
			    if (file.isDirectory())
			    {
			    	MozzoFileProxy.deleteDir(file);
			    	file.delete();
			    }
			    else
			     file.delete();
			}
		}
		else
			destinationDirFile.mkdirs();

		File coverFile = new File(coverPath + "/" + blueWrapper.docID + ".png");
		
		if (coverFile.exists())
			coverFile.delete();
		
		blueWrapper.extract(destinationDirectory);
		
		File orgCoverFile = new File(destinationDirectory + "/" + blueWrapper.docID + ".png");
		
		orgCoverFile.renameTo(coverFile);
		
		installListener.blueInstallationDone(blueWrapper, alreadyInstalled);
	}
	

	/**
	 * Creates the key directory, removing a plain file that has the same name. If either key file
	 * is missing, it writes a new 2048-bit RSA pair as base64 without line breaks, overwriting the
	 * remaining file so the two files always match. Any exception is ignored.
	 */
	public static void generateRSAKeys()
	{
		File keyDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/RSAKeys");
		if (keyDir.exists() && !keyDir.isDirectory())
			keyDir.delete();
		if (!keyDir.exists())
			keyDir.mkdirs();

		File publicKey = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/RSAKeys/RSA.pub");
		File privateKey = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/RSAKeys/RSA.priv");
		
		if (!publicKey.exists() || !privateKey.exists())
		{
			try
			{
				FileOutputStream publicOut = new FileOutputStream(publicKey);
				FileOutputStream privateOut = new FileOutputStream(privateKey);
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				byte[] privateKeyBytes;
				byte[] publicKeyBytes;
				
				keyGen.initialize(2048, new SecureRandom());
				KeyPair keyPair = keyGen.generateKeyPair();
				Key pubKey = keyPair.getPublic();
				Key privKey = keyPair.getPrivate(); 
				privateKeyBytes = Base64.encode(privKey.getEncoded(), Base64.NO_WRAP);
				publicKeyBytes = Base64.encode(pubKey.getEncoded(), Base64.NO_WRAP);
				privateOut.write(privateKeyBytes);
				privateOut.close();
				publicOut.write(publicKeyBytes);
				publicOut.close();
			} catch (Exception ex) {
				;
			}
			
		}
	}
}
