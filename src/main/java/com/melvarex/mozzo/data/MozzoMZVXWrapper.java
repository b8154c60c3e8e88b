/*
 * Reads an MZVX archive: the constructor validates a 16-byte little-endian header, and buildIndex
 * reads the index stored between indexOffset and dataOffset. When flag bit 0 is set, the index is
 * AES-decrypted with a key derived from the password's MD5 digest. parseIndex turns the index into
 * a tree rooted at rootEntry, plus flat lists of files and subdirectories. extract, getFileSize
 * and getInputStreamForFile then read file bytes straight from the archive at each entry's offset.
 * Calls go in this order: construct, check errorNum, call setPassword if isProtected, then
 * buildIndex before any lookup or extraction.
 */
package com.melvarex.mozzo.data;

import com.melvarex.mozzo.utils.MD5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MozzoMZVXWrapper {
	
	private File mzvxFile = null;
	
	public String documentVersion;
	
	private int version = 0;
	private int flags = 0;
	/**
	 * These are absolute positions: the index occupies indexOffset up to dataOffset, and in
	 * protected files a 16-byte check block sits just before indexOffset.
	 */
	private int indexOffset = 0;	
	private int dataOffset = 0;
	
	private MozzoMZVXEntry rootEntry;
	/**
	 * Every file entry from all directories; extract sorts this list by offset in place.
	 */
	private ArrayList<MozzoMZVXEntry> entries = new ArrayList<MozzoMZVXWrapper.MozzoMZVXEntry>();
	/**
	 * Every non-root directory in parse order; the root is reachable only through rootEntry.
	 */
	private ArrayList<MozzoMZVXEntry> directories = new ArrayList<MozzoMZVXWrapper.MozzoMZVXEntry>();
	
	private byte[] md5PasswordBytes = null;
	public String password;
	
	public String docID = "";
	public boolean geoloc = false;
	public boolean network = false;
	public boolean enlistment = false;
	public boolean crypted = false;
	public String activationCodeStr = "";
	public float mzvxVersion = 0;
	public boolean draft = false;
	public String title = "";
	
	/**
	 * A node of the index tree; directories keep size and offset at -1 and hold their children
	 * keyed by bare name, not by full path.
	 */
	public class MozzoMZVXEntry{
		public String name;
		public String dirname;
		public boolean isDirectory;
		
		public int size = -1;
		public int offset = -1;
		public HashMap<String,MozzoMZVXEntry> entries = new  HashMap<String,MozzoMZVXWrapper.MozzoMZVXEntry>();
	}
	
	// default return constant
	public static final int MZVX_ERROR_NONE = 0;
	public static final int MZVX_ERROR_INVALID_PASSWORD = 1;
	public static final int MZVX_ERROR_UNKNOWN = 2;
	public static final int MZVX_ERROR_INVALID_FILE = 3;
	public int errorNum;
	
	public MozzoMZVXWrapper(File mzvFile) {
		mzvxFile = mzvFile;
		
		try {
			FileInputStream mzvStream = new FileInputStream(mzvxFile);
			DataInputStream readStream = new DataInputStream(mzvStream);
			
			// Header integers are stored little-endian, so each readInt result is byte-swapped.
			version = convertEndian(readStream.readInt());
			flags = convertEndian(readStream.readInt());
			indexOffset = convertEndian(readStream.readInt());
			dataOffset = convertEndian(readStream.readInt());
			
			// Only version 1 with flags 0 or 1 is accepted, and the index must start after the
			// 16-byte header and end within the file.
			if (version != 1 || flags > 1 || indexOffset < 16 || dataOffset < indexOffset || dataOffset > mzvxFile.length()) {
				errorNum = MZVX_ERROR_INVALID_FILE;
			} else {
				errorNum = MZVX_ERROR_NONE;
			}

			mzvStream.close();

		} catch (IOException e) {
			errorNum = MZVX_ERROR_INVALID_FILE;
		}
	}
	
	public boolean isProtected() {
		return ((flags & 1) == 1);
	}
	
	public void setPassword(String pw) {
		password = pw;
	}

	private byte[] decryptIndex(byte[] data)
	{
		// MD5 hex digest of the password
		String passwordHash = MD5.md5(password); 

		// password hex string to bytes
		md5PasswordBytes = new byte[16];

		// Packs the 32 lowercase hex digits into 16 bytes, two digits per byte; for "a3", byte1 is
		// 10 and byte2 is 3, giving 0xA3.
		int i = 0;
		int len = passwordHash.length();
		while (i < len)
		{
			char c1 = passwordHash.charAt(i);
			char c2 = passwordHash.charAt(i+1);

			byte byte1 = (byte) (c1 >= '0' && c1 <= '9' ? (c1 - '0') : (c1 - 'a' + 10));
			byte byte2 = (byte) (c2 >= '0' && c2 <= '9' ? (c2 - '0') : (c2 - 'a' + 10));

			md5PasswordBytes[i >> 1] = (byte) (byte2 | byte1 << 4);

			i += 2;
		}

		byte[] index = null;
		try
		{
			// AES key
			SecretKeySpec skeySpec = new SecretKeySpec(md5PasswordBytes, "AES");

			// The same 16 digest bytes serve as both key and IV; OFB without padding decrypts
			// input of any length.
			final Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
			final IvParameterSpec ivSpec = new IvParameterSpec(md5PasswordBytes);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

			index = cipher.doFinal(data);
		}
		catch(Exception e)
		{

		}

		// Null when the cipher cannot be set up or fails, since the exception is swallowed.
		return index;
	}

	private String readIndexName (DataInputStream readStream) throws IOException {
		
		// A name is a little-endian byte count followed by that many bytes, decoded with the
		// platform default charset.
		int nameSize = convertEndian(readStream.readInt());
		byte name[] = new byte[nameSize];
		
		readStream.read(name, 0, nameSize);
		
		String retName = new String(name);
				
		return retName;
	}
	
	/**
	 * Reads one directory record and recurses for each subdirectory; for the root it first
	 * consumes the type byte. Layout: name, child count, then per child a type byte (1 for a
	 * directory), and for a file its name, size and offset. An IOException ends the current
	 * directory quietly and keeps what was already read.
	 */
	private void parseIndex(DataInputStream readStream, MozzoMZVXEntry parentEntry, String parentDirectory) {
		try {
			
			MozzoMZVXEntry dirEntry = new MozzoMZVXEntry();
			
			if (parentEntry == null) {
				readStream.readByte();	// skip entry type
				rootEntry = dirEntry;
			} else {
				directories.add(dirEntry);
			}
			
			dirEntry.isDirectory = true;
			dirEntry.name = readIndexName(readStream);

			// "." marks the root and gets an empty prefix; other directories extend their parent's
			// prefix, e.g. "" then "img/" then "img/hd/".
			if (dirEntry.name.equals(".")) {
				dirEntry.dirname = "";
			} else {
				dirEntry.dirname = parentDirectory + dirEntry.name + "/";
			}
			
			int numEntry = convertEndian(readStream.readInt());

			while (numEntry > 0) {

				MozzoMZVXEntry mzvxEntry = new MozzoMZVXEntry();
				
				int entryType = readStream.readByte();
				
				if (entryType == 1) {
					parseIndex(readStream, dirEntry, dirEntry.dirname);
				} else {

					mzvxEntry.name = readIndexName(readStream);
					mzvxEntry.dirname = dirEntry.dirname;
					mzvxEntry.isDirectory = false;
					mzvxEntry.size = convertEndian(readStream.readInt());
					mzvxEntry.offset = convertEndian(readStream.readInt());
					
					// A duplicate name within one directory replaces the earlier map entry, but
					// both stay in the flat list.
					dirEntry.entries.put(mzvxEntry.name, mzvxEntry);
					entries.add(mzvxEntry);
				}
				numEntry--;
			}
			
			if(parentEntry != null) {
				parentEntry.entries.put(dirEntry.name, dirEntry);
			}
			
		} catch (IOException e) {
		}
		
		return;
	}
	
	public boolean buildIndex() {
		// a protected index starts 16 bytes earlier with the password check block
		try {
			FileInputStream mzvStream = new FileInputStream(mzvxFile);
			DataInputStream readStream = new DataInputStream(mzvStream);
			
			int indexLength = 0;

			// The read starts 16 bytes earlier so the password check block is included;
			// indexOffset 100 and dataOffset 500 read 416 bytes from position 84.
			if (isProtected()) {
				readStream.skipBytes(indexOffset-16);
				indexLength = dataOffset - indexOffset + 16;
			} else {
				readStream.skipBytes(indexOffset);
				indexLength = dataOffset - indexOffset;
			}

			// buffering
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream indexOS = new ByteArrayOutputStream();

			int readSize;

			while (indexLength > 0) {
				readSize = readStream.read(buffer);
				indexOS.write(buffer, 0, readSize);
				indexLength -= readSize;
			}
			mzvStream.close();

			DataInputStream indexIS = null;
			
			if (isProtected()) {
				
				byte[] index = decryptIndex(indexOS.toByteArray());
				
				// The decrypted check block must equal the key bytes themselves, so a wrong
				// password fails here before any parsing.
				for (int i=0;i<16;i++){
					if(md5PasswordBytes[i] != index[i]) {
						errorNum = MZVX_ERROR_INVALID_PASSWORD;
						return false;
					}
				}

				ByteArrayInputStream indexBAIS = new ByteArrayInputStream(index, 16, index.length - 16);
				indexIS = new DataInputStream(indexBAIS);				
				
			} else {
				ByteArrayInputStream indexBAIS = new ByteArrayInputStream(indexOS.toByteArray());
				indexIS = new DataInputStream(indexBAIS);
			}
			
			// parsing
			rootEntry = new MozzoMZVXEntry();
			rootEntry.isDirectory = true;
			parseIndex(indexIS, null, "");	// first entry is the root directory
			return true;
		}
		catch (IOException e) {
			errorNum = MZVX_ERROR_UNKNOWN;
		}

		return false;
	}
	
	public int getFileSize(String path) {
		// Looks only at the root directory's map, whose keys are bare names, so a nested path such
		// as "dir/file" returns -1.
		MozzoMZVXEntry fileEntry = rootEntry.entries.get(path);
		if(fileEntry != null) {
			return fileEntry.size;
		}
		return -1;
	}
	
	public void extract(final String outDirPath) {
		
		// sorting entries by offset
		Collections.sort(entries, new Comparator<MozzoMZVXEntry>(){

			public int compare(MozzoMZVXEntry o1,
							   MozzoMZVXEntry o2) {
				// Ascending offsets make the copy loop read the archive front to back.
				return o1.offset - o2.offset;
			}
			
		});
		
		// creates all directories
		Iterator<MozzoMZVXEntry> itDirectories = directories.iterator();
		while (itDirectories.hasNext()) {
			
			MozzoMZVXEntry mzvxDirectory = itDirectories.next();
			
			File tabDir = new File(outDirPath + "/" + mzvxDirectory.dirname);
			// Any directory or file whose resolved path leaves outDirPath is skipped.
			if (!isInsideDir(outDirPath, tabDir)) {
				continue;
			}
			
			if (!tabDir.exists()) {
				tabDir.mkdirs();
			}    		
		}
		
		// creates all file
		
		try {
			Iterator<MozzoMZVXEntry> itEntry = entries.iterator();
			
			FileInputStream mzvxStream = new FileInputStream(mzvxFile);
			FileChannel inChannel = mzvxStream.getChannel();

			while (itEntry.hasNext()) {
				
				MozzoMZVXEntry mzvxEntry = itEntry.next();
				
				File outFile = new File(outDirPath + "/" + mzvxEntry.dirname + mzvxEntry.name);
				if (!isInsideDir(outDirPath, outFile)) {
					continue;
				}
				FileOutputStream oStream = new FileOutputStream(outFile);
				FileChannel outChannel = oStream.getChannel(); 
				
				// Copies exactly size bytes from the entry's absolute offset into the output file,
				// truncating it if it already exists.
				inChannel.transferTo(mzvxEntry.offset, mzvxEntry.size, outChannel);
		
				oStream.close();
			}
			
			mzvxStream.close();
			
		} catch (Exception e) {
			// One failure stops all remaining files and sets errorNum to MZVX_ERROR_UNKNOWN.
			e.printStackTrace();
			errorNum = MZVX_ERROR_UNKNOWN;
		}

	}
	
	public InputStream getInputStreamForFile(String path){
		MozzoMZVXEntry entry = rootEntry.entries.get(path);
		// An offset of 0 counts as missing. The returned stream is not bounded to the entry, so
		// callers must stop after getFileSize bytes and close it.
		if (entry != null && entry.offset > 0) {
			try{
				FileInputStream entryStream = new FileInputStream(mzvxFile);
				entryStream.skip(entry.offset);
				return entryStream;
			}
			catch (IOException e) {
			}
		}
		return null;		
	}
	
	private boolean isInsideDir(String dirPath, File file) {
		try {
			// Both paths get a trailing separator so a sibling like /out2 does not pass for /out;
			// canonical form resolves ".." first.
			String base = new File(dirPath).getCanonicalPath() + File.separator;
			return (file.getCanonicalPath() + File.separator).startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	private int convertEndian (int valeur) {

		// Swaps the byte order: bytes 01 00 00 00 read as 0x01000000 and become 1. The final mask
		// drops the sign bits that >> copies in.
		return (valeur &0xFF) << 24 | (valeur& 0xFF00) << 8 | (valeur&0xFF0000) >> 8 | (valeur&0xFF000000) >> 24 & 0xFF;			
	}
	
}
