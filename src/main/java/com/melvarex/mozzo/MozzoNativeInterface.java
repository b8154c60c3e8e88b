package com.melvarex.mozzo;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Entry points of the reader's native part: AES decryption of crypted issue files
 * and the device video decoder (StageFright) giving the HD tiles of MZV/BLUE issues.
 */
public class MozzoNativeInterface {

    public static boolean NATIVE_AVAILABLE;
    public static final Object NATIVE_LOCK = new Object();

    /**
     * Decrypts the whole file at path (AES/CBC) into out, which has the file length.
     */
    public static void naUncryptFileAES(byte[] key, byte[] iv, byte[] out, String path) {
        try {
            File f = new File(path);
            byte[] in = new byte[(int) f.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(f));
            try {
                dis.readFully(in);
            } finally {
                dis.close();
            }
            byte[] plain = cipher(key, iv, "AES/CBC/PKCS5Padding").doFinal(in);
            System.arraycopy(plain, 0, out, 0, Math.min(plain.length, out.length));
        } catch (Exception e) {
            Log.e("MOZZO_READER", "Exception caught while uncrypting " + path, e);
        }
    }

    /**
     * Decrypts len bytes of in (AES/CBC, no padding) into out.
     */
    public static void uncryptAES(byte[] key, byte[] iv, byte[] in, byte[] out, int len) {
        try {
            cipher(key, iv, "AES/CBC/NoPadding").doFinal(in, 0, len, out, 0);
        } catch (Exception e) {
            Log.e("MOZZO_READER", "Exception caught while uncrypting", e);
        }
    }

    private static Cipher cipher(byte[] key, byte[] iv, String transformation) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    public static void initMozzoStageFright(File mzvh, File blk, String cryptKey, String cryptIv) {
        StageFrightDecoder.init(mzvh, blk, cryptKey, cryptIv);
    }

    /**
     * Decodes the video frame of the tile into dst (tileWidth x tileHeight, ARGB_8888).
     */
    public static void naMozzoStageFrightGetFrame(Bitmap dst, int frame) {
        StageFrightDecoder.getFrame(dst, frame);
    }

    public static void mozzoStageFrightDestroy() {
        StageFrightDecoder.destroy();
    }
}
