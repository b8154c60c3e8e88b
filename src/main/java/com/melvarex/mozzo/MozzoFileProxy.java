package com.melvarex.mozzo;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers for the Mozzo directory on external storage.
 * 
 */
public class MozzoFileProxy {
	/**
	 * When non-null and non-empty, this replaces MOZZO_DIR as the root under external storage. It
	 * is appended directly, so it needs a leading slash. It is read on every call, so changing it
	 * redirects all later lookups.
	 */
	public static String overloadedDir = null;

	/**
	 * This method is used internally by all core classes to retrieve Mozzo file
	 * from Mozzo Files directory.
	 * 
	 * @param fName
	 *            target file name
	 * @return the target file
	 */
	public static File getFile(String fName) {
		// Creating the directory is a side effect of this lookup. The mkdirs result is ignored, so
		// the returned File can point into a directory that does not exist.
		File mozzoDir;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + overloadedDir);
		} else {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR);
		}

		if (!mozzoDir.exists()) {
			mozzoDir.mkdirs();
		}

		return new File(mozzoDir, fName);
	}

	/**
	 * This method is used internally by all core classes to delete Mozzo file
	 * from Mozzo Files directory.
	 * 
	 * @param fName
	 *            target file name
	 */
	public static void deleteFile(String fName) {
		File file = getFile(fName);
		if (file.exists())
			file.delete();
	}

	/**
	 * This method is used internally by all core classes to delete Mozzo files
	 * matching a pattern from Mozzo Files directory.
	 * 
	 * @param pattern
	 *            regular expression matched against file names
	 */
	public static void deleteFileWithPattern(final String pattern) {
		File mozzoDir;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + overloadedDir);
		} else {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR);
		}
		if (mozzoDir.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Pattern.matches must match the whole name, not a part of it. For example,
					// "page.*" matches "page1.jpg", but "1\\.jpg" does not.
					return Pattern.matches(pattern, name.subSequence(0, name.length()));
				}
			};
			File[] files = mozzoDir.listFiles(filter);
			for (File file : files) {
				if (file.exists())
					file.delete();
			}
		}
	}

	/**
	 * This method is used internally by all core classes to retrieve Mozzo file
	 * from the specified directory.
	 * 
	 * @param dirName
	 *            target directory
	 * @param fName
	 *            target file name
	 * @return the target file
	 */
	public static File getFileWithDir(String dirName, String fName) {
		File mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dirName);

		if (!mozzoDir.exists()) {
			mozzoDir.mkdirs();
		}

		return new File(mozzoDir, fName);
	}

	/**
	 * Move all file and subdirectories from one dir to another.
	 * 
	 * @param srcName
	 *            source directory
	 * @param dstName
	 *            destination directory
	 * @throws Exception
	 *             if the destination exists and isn't a directory.
	 */
	public static void moveDirContents(String srcName, String dstName) throws Exception {
		// Both names are relative to the external storage root and need a leading slash.
		File src = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + srcName);
		File dst = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dstName);
		if (src.exists() && src.isDirectory()) {
			if (!dst.exists()) {
				dst.mkdirs();
			} else {
				if (!dst.isDirectory()) {
					throw new Exception("Destination must be a directory");
				}

			}
			// Entries are moved with renameTo, and its result is not checked. File.delete removes
			// only an empty directory, so src remains if any entry stayed behind.
			File[] files = src.listFiles();
			for (File f : files) {
				File dstFile = new File(dst.getAbsolutePath() + "/" + f.getName());
				f.renameTo(dstFile);
			}
			src.delete();
		}
	}

	/**
	 * Overloaded file management methods for contentId-based files.
	 * 
	 */
	public static File getFile(String fName, String contentId) {
		// Content files live one level down, at root/contentId/. The directory is created on
		// lookup, just as in the overload without contentId.
		File mozzoDir;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + overloadedDir + "/" + contentId
					+ "/");
		} else {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/"
					+ contentId + "/");
		}

		if (!mozzoDir.exists()) {
			mozzoDir.mkdirs();
		}

		return new File(mozzoDir, fName);
	}

	public static void deleteFile(String fName, String contentId) {
		File f = getFile(fName, contentId);

		if (f.exists()) {
			f.delete();
		}
	}

	public static void deleteFileWithPattern(final String pattern, final String contentId) {
		File mozzoDir;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + overloadedDir + "/" + contentId
					+ "/");
		} else {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/"
					+ contentId + "/");
		}

		if (mozzoDir.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return Pattern.matches(pattern, name.subSequence(0, name.length()));
				}
			};
			File[] files = mozzoDir.listFiles(filter);
			for (File f : files) {

				if (f.exists()) {
					f.delete();
				}
			}
		}
	}

	public static File getDir() {
		File mozzoDir = null;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + overloadedDir);
		} else {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR);
		}
		if (!mozzoDir.exists()) {
			mozzoDir.mkdirs();
		}

		return mozzoDir;
	}

	public static File getDir(String contentId) {
		File mozzoDir = null;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + overloadedDir + "/" + contentId);
		} else {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/"
					+ contentId);
		}
		if (!mozzoDir.exists()) {
			mozzoDir.mkdirs();
		}

		return mozzoDir;
	}

	/**
	 * Returns (and creates if needed) a sub-directory of the given root
	 * directory on external storage.
	 * 
	 * @param rootDir
	 *            root directory
	 * @param dirName
	 *            target directory
	 * @return the target directory
	 */
	public static File getDirWithDir(String rootDir, String dirName) {
		File mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + rootDir + "/" + dirName);

		if (!mozzoDir.exists()) {
			mozzoDir.mkdirs();
		}

		return mozzoDir;
	}

	/**
	 * This method is used internally by all core classes to retrieve settings or
	 * other generic Mozzo file from a specified Mozzo temporary directory.
	 * 
	 * @param dirName
	 *            subdirectory in Mozzo root
	 * @param fName
	 *            target file name
	 * @return the target file
	 */
	public static File getFileInTempDir(String dirName, String fName) {

		// Make sure Mozzo directory exists
		File mozzoDir = getDir();

		// Create a sub-directory directory within
		File tmpDir = new File(mozzoDir, dirName);
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		// Return a reference to file in it
		return new File(tmpDir, fName);
	}

	/**
	 * Canonical paths resolve "..", so an entry named "../x" lands outside dir and is rejected.
	 * The separator suffix stops a sibling such as "/a/tmpX" from passing as inside base "/a/tmp".
	 */
	private static File resolveZipEntry(File dir, ZipEntry zipEntry) throws IOException {
		File entryFile = new File(dir, zipEntry.getName());
		String basePath = dir.getCanonicalPath();
		String entryPath = entryFile.getCanonicalPath();
		if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
		}
		return entryFile;
	}

	/**
	 * Extracts one entry under root/dirName. Returns null if the entry path is rejected or any I/O
	 * fails.
	 */
	public static File unzipInTempDir(String dirName, ZipFile zipFile, ZipEntry zipEntry) {

		File mozzoDir = getDir();
		// Create a sub-directory directory within
		File tmpDir = new File(mozzoDir, dirName);
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		File outputFile = null;
		if (zipEntry.isDirectory()) {
			try {
				outputFile = resolveZipEntry(tmpDir, zipEntry);
				if (!outputFile.exists()) {
					outputFile.mkdir();
				}
			} catch (IOException e) {
				Log.e("MOZZO_READER", "IOException caught while unzipping file", e);
				outputFile = null;
			}
		} else {
			try {
				outputFile = resolveZipEntry(tmpDir, zipEntry);
				// A file entry can come before, or without, its directory entry, so its parents
				// are created here.
				outputFile.getParentFile().mkdirs();
				InputStream is = zipFile.getInputStream(zipEntry);
				byte[] buffer = new byte[1024];
				int len = 0;

				FileOutputStream fos = new FileOutputStream(outputFile);

				while ((len = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				is.close();
				fos.close();
			} catch (IOException e) {
				Log.e("MOZZO_READER", "IOException caught while unzipping file", e);
				outputFile = null;
			}

		}
		return outputFile;
	}

	/**
	 * Every entry is extracted. A failed entry is logged and skipped, and the loop goes on to the
	 * next one.
	 */
	public static void unzipInDir(File mozzoDir, ZipFile zipFile) {
		if (!mozzoDir.exists()) {
			mozzoDir.mkdirs();
		}

		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
			ZipEntry elem = e.nextElement();
			unzipInDir(mozzoDir, zipFile, elem);

		}

	}

	/**
	 * Only .zip files lying directly in dir are handled, each into a sibling folder. An
	 * IOException from one archive stops the rest, and that archive is not deleted.
	 */
	public static void unzipRecursive(File dir) throws IOException {
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".zip");
				}
			});
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File current = files[i];
					ZipFile zipFile = new ZipFile(current);
					// Drops the four-character ".zip" suffix that the filter guarantees. For
					// example, "issue.zip" goes to "issue/".
					File dstDir = new File(dir.getAbsolutePath() + "/" + current.getName().substring(0, current.getName().length() - 4));
					unzipInDir(dstDir, zipFile);
					zipFile.close();
					current.delete();
				}
			}

		}
	}

	/**
	 * Same as unzipInTempDir but into the given directory, with an 8192-byte buffer. Returns null
	 * on failure.
	 */
	public static File unzipInDir(File mozzoDir, ZipFile zipFile, ZipEntry zipEntry) {
		if (!mozzoDir.exists()) {
			mozzoDir.mkdirs();
		}

		File outputFile = null;
		if (zipEntry.isDirectory()) {
			try {
				outputFile = resolveZipEntry(mozzoDir, zipEntry);
				if (!outputFile.exists()) {
					outputFile.mkdir();
				}
			} catch (IOException e) {
				Log.e("MOZZO_READER", "IOException caught while unzipping file", e);
				outputFile = null;
			}
		} else {
			try {
				outputFile = resolveZipEntry(mozzoDir, zipEntry);
				outputFile.getParentFile().mkdirs();
				InputStream is = zipFile.getInputStream(zipEntry);
				byte[] buffer = new byte[8192];
				int len = 0;

				FileOutputStream fos = new FileOutputStream(outputFile);

				while ((len = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				is.close();
				fos.close();
			} catch (IOException e) {
				Log.e("MOZZO_READER", "IOException caught while unzipping file", e);
				outputFile = null;
			}

		}
		return outputFile;
	}

	/**
	 * This method is used internally by all core classes to delete a Mozzo
	 * temporary directory.
	 * 
	 * @param tmpDirName
	 *            temporary directory name
	 */
	public static void deleteTmpDir(String tmpDirName) {
		File mozzoDir = getDir();

		File tmpDir = new File(mozzoDir.getAbsolutePath() + "/" + tmpDirName);
		File files[] = tmpDir.listFiles();
		// listFiles returns null when the path is missing or is not a directory. In that case
		// nothing is deleted.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// recursive delete
				deleteDir(file);
				file.delete();
				continue;

			}
			file.delete();
		}
		tmpDir.delete();
	}

	/**
	 * This method is used internally by all core classes to delete a Mozzo
	 * temporary directory recursive
	 * 
	 */

	public static void deleteDir(File dir) {

		// Children are deleted first because File.delete only removes a directory once it is
		// empty.
		File files[] = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// recursive delete
				deleteDir(file);
				file.delete();
				continue;

			}
			file.delete();
		}

		dir.delete();
	}

	/**
	 * This method returns a new file, verifying that there is enough space in
	 * root storage
	 * 
	 * @param fName
	 *            String, the filename (without path, relative to root
	 *            directory)
	 * @param size
	 *            long, the size of the file to be stored
	 * @return the new File (of zero size)
	 * @throws MozzoNotEnoughSpaceException
	 *             when there is not enough space in root storage.
	 */
	public static File getFile(String fName, long size) throws MozzoNotEnoughSpaceException {

		File mozzoDir;

		if (overloadedDir != null && overloadedDir.length() > 0) {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + overloadedDir);

		} else {
			mozzoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR);
		}

		if (!mozzoDir.exists()) {
			mozzoDir.mkdirs();
		}

		// StatFs measures the volume that holds the Mozzo directory. The available block count is
		// the space usable by the app.
		StatFs stat = new StatFs(mozzoDir.getAbsolutePath());
		long totalSpace;
		if (Build.VERSION.SDK_INT >= 18) {
			totalSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong(); // NEW
																					// BUILD_VERSION
	
		} else {
			// The cast to long comes before the multiply, so the product of two ints cannot
			// overflow. For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is
			// above Integer.MAX_VALUE.
			totalSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize(); // LEGACY
																					// BUILD_VERSION
		}

		// A size exactly equal to the free space passes. The returned File is not created on disk.
		if (totalSpace < size) {

			throw new MozzoNotEnoughSpaceException(fName, size);

		}
		return new File(mozzoDir, fName);

	}

	public static String getContentOfFile(String filename, String contentID) {
		File in = getFile(filename, contentID);
		return getContentOfFile(in);
	}

	/**
	 * Returns null only when the file does not exist. An IOException is swallowed, and whatever
	 * was read is still returned.
	 */
	public static String getContentOfFile(File in) {
		String result = null;
		if (in.exists()) {
			ByteArrayOutputStream bufferObj = new ByteArrayOutputStream();
			try {
				FileInputStream fis = new FileInputStream(in);
				byte[] buffer = new byte[8192];

				while (fis.available() > 0) {
					int len = fis.read(buffer);
					bufferObj.write(buffer, 0, len);
				}
				fis.close();
			} catch (IOException e) {
			}
			// Decodes the bytes with the platform default charset.
			result = bufferObj.toString();
		}
		return result;
	}
}
