/*
 * Static helpers that read and write text files, encrypted files and folders. All reads go through
 * readBytes and copyStream, and all writes go through writeBytes, which first creates the folder.
 * Encrypted saves build the key with secretKey on every call; the asynchronous variant queues them
 * on one background thread, so they run one at a time in call order. Folder deletion and unzipping
 * are handed to MozzoFileProxy, and a move tries a rename first, then falls back to copy and
 * delete.
 */
package com.melvarex.utils;

import com.melvarex.model.AppParameters;
import com.melvarex.mozzo.MozzoFileProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static file helpers: clear (UTF-8) and AES encrypted files, folders and zips.
 * Encrypted files hold a random 16 bytes IV followed by AES/CBC data keyed with the MD5 of the app id.
 */
public class FileProxy {

    /**
     * One thread only, so two queued saves of the same file finish in the order they were
     * requested.
     */
    private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    public static String readClearDataFromLocalFile(String path, String fileName) throws IOException {
        return new String(readBytes(new File(path, fileName)), "UTF-8");
    }

    public static void saveClearDataInLocalFile(String path, String fileName, String data) {
        // Runs on the calling thread, like the Synch variant it calls.
        saveClearDataInLocalFileSynch(path, fileName, data);
    }

    public static void saveClearDataInLocalFileSynch(String path, String fileName, String data) {
        try {
            writeBytes(path, fileName, data.getBytes("UTF-8"));
        } catch (IOException e) {
            // Write failures are only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    public static String readEncryptedDataFromLocalFile(String path, String fileName) throws IOException {
        byte[] data = readBytes(new File(path, fileName));
        // A readable file holds at least the 16-byte IV; a shorter one could never be decrypted.
        if (data.length < 16)
            throw new IOException("Corrupted file " + fileName);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is the first 16 bytes of the file, as written by saveEncyptedDataInLocalFile.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new IvParameterSpec(data, 0, 16));
            // Everything after the IV is ciphertext: a 5-character text pads to 16 bytes, so its
            // file is 32 bytes long and 16 of them are decrypted here.
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (GeneralSecurityException e) {
            // A wrong key or bad padding reaches the caller as an IOException that keeps the
            // cause.
            throw new IOException("Cannot decrypt " + fileName, e);
        }
    }

    public static void saveEncyptedDataInLocalFile(String path, String fileName, String data) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on every save, so saving the same text twice gives different file
            // contents.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
            // The IV is placed ahead of the ciphertext, matching the order the reader expects.
            byte[] content = new byte[16 + encrypted.length];
            System.arraycopy(iv, 0, content, 0, 16);
            System.arraycopy(encrypted, 0, content, 16, encrypted.length);
            writeBytes(path, fileName, content);
        } catch (GeneralSecurityException e) {
            // On any failure nothing is written, and the error is only printed.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveEncyptedDataInLocalFileAsynchronously(final String path, final String fileName, final String data) {
        // The caller returns at once; failures happen later on the writer thread and are only
        // printed.
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveEncyptedDataInLocalFile(path, fileName, data);
            }
        });
    }

    public static void deleteFileIfExists(String path, String fileName) {
        File file = new File(path, fileName);
        // The result of delete is not checked.
        if (file.exists())
            file.delete();
    }

    public static void deleteFolderIfExists(String path) {
        deleteFolderRecursively(new File(path));
    }

    public static void deleteFolderRecursively(File folder) {
        // A folder goes to MozzoFileProxy.deleteDir, a plain file is deleted, and a missing path
        // is left alone.
        if (folder.isDirectory())
            MozzoFileProxy.deleteDir(folder);
        else if (folder.exists())
            folder.delete();
    }

    public static void moveFileToFilePath(String sourceFilePath, String destinationFolderPath) {
        File source = new File(sourceFilePath);
        File destinationFolder = new File(destinationFolderPath);
        destinationFolder.mkdirs();
        File destination = new File(destinationFolder, source.getName());
        // Anything already under the destination name is removed first, so the rename or copy
        // never meets an old file or folder of that name.
        deleteFolderRecursively(destination);
        // renameTo fails for example across file systems; copying and then deleting the source
        // covers that case.
        if (!source.renameTo(destination)) {
            try {
                copy(source, destination);
                // The source is deleted only when the whole copy finished without an exception.
                deleteFolderRecursively(source);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void unzipInDir(File folder, ZipFile zipFile) {
        MozzoFileProxy.unzipInDir(folder, zipFile);
    }

    public static void unzipRecursive(File folder) throws IOException {
        MozzoFileProxy.unzipRecursive(folder);
    }

    private static SecretKeySpec secretKey() throws GeneralSecurityException, IOException {
        // The key is the 16-byte MD5 digest of APP_ID written as text, which makes an AES-128 key.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(AppParameters.APP_ID).getBytes("UTF-8"));
        return new SecretKeySpec(md5, "AES");
    }

    private static byte[] readBytes(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copyStream closes the FileInputStream once it has read the file.
        copyStream(new FileInputStream(file), out);
        return out.toByteArray();
    }

    // copies then closes both streams
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // read returns -1 at end of stream, which ends the loop.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
        } finally {
            in.close();
            out.close();
        }
    }

    private static void writeBytes(String path, String fileName, byte[] content) throws IOException {
        File folder = new File(path);
        folder.mkdirs();
        // An existing file of that name is truncated and overwritten.
        OutputStream out = new FileOutputStream(new File(folder, fileName));
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }

    private static void copy(File source, File destination) throws IOException {
        // Folders are copied recursively; files go through copyStream, which closes both streams.
        if (source.isDirectory()) {
            destination.mkdirs();
            File[] files = source.listFiles();
            // listFiles gives null when the folder cannot be listed; the destination folder is
            // then left empty.
            if (files != null)
                for (File file : files)
                    copy(file, new File(destination, file.getName()));
        } else {
            copyStream(new FileInputStream(source), new FileOutputStream(destination));
        }
    }
}
