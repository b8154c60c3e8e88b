/*
 * Reads a packed archive whose header and index use little-endian ints and whose index may be
 * encrypted with a password, then lets callers look up, stream or extract the files it holds. The
 * constructor reads and checks the header and sets errorNum. For protected files setPassword must
 * come before buildIndex. buildIndex decrypts the index if needed, and parseIndex fills rootEntry
 * plus the flat entries and directories lists that getFileSize, getInputStreamForFile and extract
 * rely on. The static enlist methods are separate from the archive: they move between
 * MozzoEnlistUI prompts and HTTP checks built by MozzoEnlistListener until a code is accepted.
 */
package com.melvarex.mozzo.data;

import android.net.http.AndroidHttpClient;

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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoBlueWrapper {
	/**
	 * Values held in errorNum: the constructor sets NONE or INVALID_FILE, and buildIndex sets
	 * INVALID_PASSWORD or UNKNOWN.
	 */
	public static final int BLUE_ERROR_NONE = 0;
	public static final int BLUE_ERROR_INVALID_PASSWORD = 1;
	public static final int BLUE_ERROR_UNKNOWN = 2;
	public static final int BLUE_ERROR_INVALID_FILE = 3;
	
	private File blueFile;
	private int version;
	/**
	 * Bit 0 marks a password-protected index; the constructor rejects any flags value above 1.
	 */
	private int flags;
	/**
	 * Absolute byte positions in the file; the index occupies the bytes from indexOffset up to
	 * dataOffset.
	 */
	private int indexOffset;
	private int dataOffset;
	public int internalDocId;
	/**
	 * Rebuilt from the raw int bits of a version 2 header, and 0 for version 1.
	 */
	public float internalDocVersion;
	
	public String docID = "";
	public boolean geoloc = false;
	public boolean network = false;
	public boolean enlistment = false;
	public boolean copyLocal = true;
	public boolean crypted = false;
	public boolean device = false;
	public boolean printable = false;
	public boolean period = false;
	public String activationCodeStr = "";
	public float blueVersion = 0.f;
	public boolean draft = false;
	
	public boolean hasControlFlags;
	
	public int controlFlags;
	/**
	 * Bit masks for controlFlags; within this class only ENLISTMENT_ASK_MAIL_CONTROL_FLAG is
	 * tested, in enlist.
	 */
	public static final int GEOLOC_CONTROL_FLAG = 1;
	public static final int NETWORK_CONTROL_FLAG = 2;
	public static final int ENLISTMENT_CONTROL_FLAG = 4;
	public static final int PERIOD_CONTROL_FLAG = 8;
	public static final int DEVICE_CONTROL_FLAG = 32;
	public static final int PRINTABLE_CONTROL_FLAG = 16;
	public static final int DRAFT_CONTROL_FLAG = 64;
	public static final int LOCAL_COPY_CONTROL_FLAG = 128;
	public static final int ENLISTMENT_ASK_MAIL_CONTROL_FLAG = 256;
	
	public String title = "";
	public String password;
	
	/**
	 * Filled by decryptIndex with the 16 bytes of the password digest; buildIndex then compares it
	 * with the first 16 decrypted bytes.
	 */
	private byte[] md5PasswordBytes = null;

	private MozzoBlueEntry rootEntry;
	public int errorNum;

	public String documentVersion;

	public boolean enlistmentAddress = false;
	
	/**
	 * Node of the index tree: directories keep their children by name and leave size and offset at
	 * -1, files carry a size and an absolute file offset; a file's dirname is its parent's
	 * slash-terminated path, "" at the root.
	 */
	public class MozzoBlueEntry {
		public String name;
		public boolean isDirectory;
		public int size = -1;
		public int offset = -1;
		public HashMap<String, MozzoBlueEntry> entries;
		public String dirname;
		
		public MozzoBlueEntry() {
			this.entries = new HashMap<String, MozzoBlueEntry>();
		}
	}
	
	/**
	 * entries lists every file in index order, and directories lists every directory except the
	 * root; extract and findFileEntry walk these lists, not the tree.
	 */
	private ArrayList<MozzoBlueEntry> entries = new ArrayList<MozzoBlueEntry>();
	private ArrayList<MozzoBlueEntry> directories = new ArrayList<MozzoBlueEntry>();

	/**
	 * Instantiate and reads the header of a BLUE file.
	 * @param file The File object pointing to the BLUE file to read
	 */
	public MozzoBlueWrapper(File file) {
		blueFile = file;
		try {
			FileInputStream fis = new FileInputStream(blueFile);
			DataInputStream inputStream = new DataInputStream(fis);
			// Header words are stored little-endian while DataInputStream reads big-endian, so
			// each one is byte-swapped.
			version = convertEndian(inputStream.readInt());
			flags = convertEndian(inputStream.readInt());
			// Version 2 inserts a document id and a document version word, which makes the header
			// 24 bytes instead of 16.
			if (version > 1) { // Version 2
				internalDocId = convertEndian(inputStream.readInt());
				int docVersion = convertEndian(inputStream.readInt());
				internalDocVersion = Float.intBitsToFloat(docVersion);
			}
			else { // Version 1
				internalDocId = 0;
				internalDocVersion = 0;
			}
			indexOffset = convertEndian(inputStream.readInt());
			dataOffset = convertEndian(inputStream.readInt());
			// Rejects unknown versions, any flag other than protection, an index starting inside
			// the 16-byte minimum header, an index ending before it starts, or data past the end
			// of the file.
			if (version > 2 || flags > 1 || indexOffset < 16 || dataOffset < indexOffset || dataOffset > file.length()) {
				errorNum = BLUE_ERROR_INVALID_FILE;
			}
			else {
				errorNum = BLUE_ERROR_NONE;
			}
			fis.close();
		}
		catch (IOException exc) {
			exc.printStackTrace();
			errorNum = BLUE_ERROR_INVALID_FILE;
		}
	}
	
	/**
	 * Linear search over all files, matching dirname+name, so "media/auto/file.jpg" matches
	 * dirname "media/auto/" with name "file.jpg"; with duplicates the first in list order wins.
	 */
	private MozzoBlueEntry findFileEntry(String path) {
		for (MozzoBlueEntry fileEntry : this.entries) {
			if ((fileEntry.dirname + fileEntry.name).equals(path)) {
				return fileEntry;
			}
		}
		return null;
	}
	
	/**
	 * Checks if a Mozzo BLUE is password protected or not.
	 * @return True if the document is password protected, false if not.
	 */
	public boolean isProtected() {
		return (flags & 1) == 1;
	}
	
	/**
	 * Sets the password to decrypt a protected Mozzo BLUE file.
	 * @param pwd The password to decrypt the BLUE.
	 */
	public void setPassword(String pwd) {
		password = pwd;
	}
	
	/**
	 * Turns the password's hex digest into 16 raw bytes and uses them as both the AES key and the
	 * IV.
	 */
	private byte[] decryptIndex(byte[] allIndexBytes) {
		String md5Password = MD5.md5(password);
		md5PasswordBytes = new byte[16];
		int len = md5Password.length();
		char ch, digit;
		int acc = 0;
		for (int index = 0; index < len; index+=2) {
			ch = md5Password.charAt(index);
			digit = md5Password.charAt(index + 1);
			acc = 0;
			// A character outside '0'..'9' is read as a lowercase 'a'..'f'; for the pair "3f": (3
			// << 4) + (10 + 5) = 63 = 0x3F.
			if (ch >= 0x30 && ch <= 0x39)
				acc += (ch - 0x30) << 4;
			else
				acc += (10 + (ch - 0x61)) << 4;
			if (digit >= 0x30 && digit <= 0x39)
				acc += (digit - 0x30);
			else
				acc += (10 + (digit - 0x61));
			md5PasswordBytes[index >> 1] = (byte)acc;
		}
		byte[] indexBytes = null;
		try {
			// OFB works as a stream cipher, so NoPadding gives an output exactly as long as the
			// input.
			Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
			SecretKeySpec secretKeySpec = new SecretKeySpec(md5PasswordBytes, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(md5PasswordBytes);
			cipher.init(Cipher.DECRYPT_MODE,secretKeySpec, ivSpec);
			indexBytes = cipher.doFinal(allIndexBytes);
		}
		catch (Exception exc) {
		}
		// Returns null when the cipher cannot be created or run.
		return indexBytes;
	}
	
	/**
	 * Reads a length-prefixed name: a little-endian int count followed by that many bytes, decoded
	 * with the platform default charset.
	 */
	private String readIndexName(DataInputStream indexBytesInputStream) throws IOException {
		int nameLen = convertEndian(indexBytesInputStream.readInt());
		byte[] nameBytes = new byte[nameLen];
		indexBytesInputStream.read(nameBytes, 0, nameLen);
		return new String(nameBytes);
	}
	
	/**
	 * Recursively reads one directory record: name, little-endian child count, then each child,
	 * which is a type byte followed by a nested directory record when the type is 1, or by name,
	 * size and offset for a file.
	 */
	private void parseIndex(DataInputStream indexBytesInputStream, MozzoBlueEntry curDir, String dirName) {
		try {
			MozzoBlueEntry entry = new MozzoBlueEntry();
			if (curDir == null) { // Root dir
				// Only the root record has a leading byte here; for subdirectories the matching
				// type byte has already been consumed by the parent's loop.
				indexBytesInputStream.readByte(); // Skip root path Value = "."
				this.rootEntry = entry;
			}
			else {
				this.directories.add(entry);
			}
			entry.isDirectory = true;
			entry.name = readIndexName(indexBytesInputStream);
			// The root is named "." and gets dirname "", so top-level files resolve to bare names;
			// a subdirectory "media" under it gets "media/".
			if (entry.name.equals(".")) {
				entry.dirname = "";
			}
			else {
				entry.dirname = dirName + entry.name + "/";
			}
			int nbEntries = convertEndian(indexBytesInputStream.readInt());
			while (nbEntries > 0) {
				MozzoBlueEntry subEntry = new MozzoBlueEntry();
				int entryType = indexBytesInputStream.readByte();
				if (entryType == 1) {
					parseIndex(indexBytesInputStream, entry, entry.dirname);
				}
				else {
					subEntry.name = readIndexName(indexBytesInputStream);
					subEntry.dirname = entry.dirname;
					subEntry.isDirectory = false;
					subEntry.size = convertEndian(indexBytesInputStream.readInt());
					subEntry.offset = convertEndian(indexBytesInputStream.readInt());
					entry.entries.put(subEntry.name, subEntry);
					this.entries.add(subEntry);
				}
				--nbEntries;
			}
			// A subdirectory is attached to its parent only after all of its own children have
			// been parsed.
			if (curDir != null) {
				curDir.entries.put(entry.name, entry);
			}
		}
		catch (IOException exc) {
		}
	}
	
	/**
	 * Read header and index of BLUE file. Decrypt it if BLUE is protected. You must call this function before anything else.
	 */
	public boolean buildIndex() {
		boolean noError = false;
		try {
			FileInputStream fis = new FileInputStream(blueFile);
			DataInputStream inputStream = new DataInputStream(fis);
			ByteArrayOutputStream rawIndexBytesOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int totalToRead, readNum;
			if (isProtected()) {
				// A protected index is preceded by a 16-byte check block, so reading starts 16
				// bytes earlier and 16 more bytes are collected.
				inputStream.skipBytes(indexOffset - 16);
				totalToRead = dataOffset - indexOffset + 16;
			}
			else {
				inputStream.skipBytes(indexOffset);
				totalToRead = dataOffset - indexOffset;
			}
			while (totalToRead > 0) {
				readNum = inputStream.read(buffer);
				rawIndexBytesOutputStream.write(buffer, 0, readNum);
				totalToRead -= readNum;
			}
			inputStream.close();
			byte[] realIndexBytes = null;
			if (isProtected()) {
				byte[] unparsedIndexBytes = decryptIndex(rawIndexBytesOutputStream.toByteArray());
				int i = 0;
				// Wrong password check: the decrypted check block must equal the password digest
				// byte for byte; on the first mismatch the method returns false with errorNum set.
				while (i < 16) {
					if (md5PasswordBytes[i] != unparsedIndexBytes[i]) {
						errorNum = BLUE_ERROR_INVALID_PASSWORD;
						return noError;
					}
					++i;
				}
				// Drops the 16-byte check block so that parsing starts at the root record.
				realIndexBytes = new byte[unparsedIndexBytes.length - 16];
				i = 16;
				while (i < unparsedIndexBytes.length) {
					realIndexBytes[i - 16] = unparsedIndexBytes[i];
					++i;
				}	
			}
			else {
				realIndexBytes = rawIndexBytesOutputStream.toByteArray();
			}
			ByteArrayInputStream indexBytesInputStream = new ByteArrayInputStream(realIndexBytes);
			// parseIndex replaces this rootEntry with the node it builds for the root record.
			this.rootEntry = new MozzoBlueEntry();
			this.rootEntry.isDirectory = true;
			this.parseIndex(new DataInputStream(indexBytesInputStream), null, "");
			noError = true;
		}
		catch (IOException exc) {
			errorNum = BLUE_ERROR_UNKNOWN;
		}

		return noError;
	}
	
	/**
	 * Get a specific file size in a decrypted BLUE file. Can be called only after {@link #buildIndex()} has been called.
	 * @param path The path of the file we need to get the size (e.g. media/auto/file.jpg).
	 * @return The size of specified file, in bytes, or -1 if file has not been found.
	 */
	public int getFileSize(String path) {
		MozzoBlueEntry entry = findFileEntry(path);
		if (entry != null) {
			return entry.size;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Extract all files from a decrypted BLUE file. Can be called only after {@link #buildIndex()} has been called.
	 * @param rootPath The path where files will be saved (e.g. /sdcard/files/myblue/).
	 */
	public void extract(String rootPath) {
		// Sorts files by ascending offset so the archive is read front to back during extraction.
		Collections.sort(this.entries, new Comparator<MozzoBlueEntry>() {
			@Override
			public int compare(MozzoBlueEntry leftEntry, MozzoBlueEntry rightEntry) {
				return (leftEntry.offset - rightEntry.offset);
			}
		});
		// Creates all directories first so that each file's parent directory exists before the
		// file is opened.
		Iterator<MozzoBlueEntry> iterator = this.directories.iterator();
		while (iterator.hasNext()) {
			MozzoBlueEntry dir = iterator.next();
			File newDir = new File(rootPath + "/" + dir.dirname);
			if (!newDir.exists()) {
				newDir.mkdirs();
			}
		}
		try {
			iterator = this.entries.iterator();
			FileInputStream fis = new FileInputStream(blueFile);
			FileChannel inChannel = fis.getChannel();
			while (iterator.hasNext()) {
				MozzoBlueEntry entry = iterator.next();
				File outFile = new File(rootPath + "/" + entry.dirname + entry.name);
				// Skips any entry whose resolved path would fall outside rootPath, such as a name
				// containing "../".
				if (!outFile.getCanonicalPath().startsWith(new File(rootPath).getCanonicalPath() + File.separator)) {
					continue;
				}
				FileOutputStream os = new FileOutputStream(outFile);
				FileChannel outChannel = os.getChannel();
				// Offsets are absolute file positions, so the copy is independent of the channel's
				// current position.
				inChannel.transferTo(entry.offset, entry.size, outChannel);
				os.close();
			}
			fis.close();
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Get an input stream on a precise file in a BLUE file.
	 * @param path 	The path of the file we need to get (e.g. media/auto/file.jpg).
	 * @return The FileInputStream pointing to the file, or null if nothing found with this path.
	 */
	public InputStream getInputStreamForFile(String path) {
		MozzoBlueEntry entry = findFileEntry(path);
		// An offset of 0 or less yields null; the returned stream is not limited to the entry, so
		// the caller must stop after getFileSize(path) bytes.
		if (entry != null && entry.offset > 0) {
			try {
				FileInputStream fis = new FileInputStream(blueFile);
				fis.skip(entry.offset);
				return fis;
			}
			catch (IOException exc) {
			}
		}
		return null;
	}

	/**
	 * Reverses byte order, e.g. 0x01000000 becomes 0x00000001; the final mask removes the sign
	 * bits that the arithmetic right shift carries down from the top byte.
	 */
	private int convertEndian(int word) {
		return ((word & 0x000000FF) << 24) |
					  ((word & 0x0000FF00) << 8) |
					  ((word & 0x00FF0000) >> 8) |
					  ((word & 0xFF000000) >> 24) & 0x000000FF;
	}
	
	/**
	 * Starts enlistment: when the ask-mail bit is set the user is first asked for an identifier,
	 * otherwise straight for a code, in both cases with no error message.
	 */
	public static void enlist(String contentId, int controlFlags, MozzoEnlistListener enlistListener, MozzoEnlistUI enlistUI) {
		if ((controlFlags & ENLISTMENT_ASK_MAIL_CONTROL_FLAG) != 0) {
			enlistUI.askForEnlistmentIdentifier(contentId, enlistListener, null);
		}
		else { // Not asking for Mail
			enlistUI.askForEnlistmentCode(contentId, enlistListener, null);
		}
	}
	
	/**
	 * Posts the identifier synchronously, so it blocks the calling thread; on success it moves on
	 * to the code prompt, and otherwise it asks for the identifier again with an error message.
	 */
	public static void enlistVerifyIdentifier(String identifier, String contentId, MozzoEnlistListener enlistListener, MozzoEnlistUI enlistUI) {
		boolean identifierOK = false;
		String errorMsg = null;		
		try {
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
            HttpPost post = enlistListener.getEnlistIdentifyService(contentId, identifier);
            HttpResponse response = httpClient.execute(post);
            // Success requires HTTP 200 and a JSON "status" of 0; a nonzero status shows the
            // server's "error" text.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
            	String xml = EntityUtils.toString(response.getEntity());
            	JSONObject json = new JSONObject(xml);
            	// Read JSON result itself
            	if (json.has("status")) {
            		if (json.getInt("status") != 0) {
            			errorMsg = json.getString("error");
            		}
            		else {
            			identifierOK = true;
            		}
            	}
            	else {
            		// A response without "status", a non-200 reply, or a JSON parse failure,
            		// including a missing "error" key, gives the server error message; an
            		// IOException gives the network one.
            		errorMsg = enlistListener.getServerErrorMsg();
            	}
            }
            else {
            	errorMsg = enlistListener.getServerErrorMsg();
            }
            httpClient.close();
		}
		catch (IOException exc) {
			exc.printStackTrace();
			errorMsg = enlistListener.getNetworkErrorMsg();
		}
		catch (JSONException exc) {
			exc.printStackTrace();
			errorMsg = enlistListener.getServerErrorMsg();
		}
		
		// Identifier has been verified
		if (identifierOK) {
			enlistUI.askForEnlistmentCode(contentId, enlistListener, errorMsg);
		}
		// Error, re-ask for identifier
		else {
			enlistUI.askForEnlistmentIdentifier(contentId, enlistListener, errorMsg);
		}
	}
	
	/**
	 * Same request and error handling as enlistVerifyIdentifier, but success ends the flow with
	 * postEnlist, and any failure asks for the code again.
	 */
	public static void enlistVerifyCode(String code, String contentId, MozzoEnlistListener enlistListener, MozzoEnlistUI enlistUI) {
		boolean codeOK = false;
		String errorMsg = null;
		
		try {
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
            HttpPost post = enlistListener.getEnlistCodeService(contentId, code);
            HttpResponse response = httpClient.execute(post);
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
            	String xml = EntityUtils.toString(response.getEntity());
            	JSONObject json = new JSONObject(xml);
            	// Read JSON result itself
            	if (json.has("status")) {
            		if (json.getInt("status") != 0) {
            			errorMsg = json.getString("error");
            		}
            		else {
            			codeOK = true;
            		}
            	}
            	else {
            		errorMsg = enlistListener.getServerErrorMsg();
            	}
            }
            else {
            	errorMsg = enlistListener.getServerErrorMsg();
            }
            httpClient.close();
		}
		catch (IOException exc) {
			exc.printStackTrace();
			errorMsg = enlistListener.getNetworkErrorMsg();
		}
		catch (JSONException exc) {
			exc.printStackTrace();
			errorMsg = enlistListener.getServerErrorMsg();
		}
		
		// Code verified OK
		if (codeOK) {
			enlistListener.postEnlist();
		}
		// Error, re-ask for code
		else {
			enlistUI.askForEnlistmentCode(contentId, enlistListener, errorMsg);
		}
	}
}
