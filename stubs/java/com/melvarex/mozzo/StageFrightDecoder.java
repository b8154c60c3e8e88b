// Stand-in for the device's native StageFright video decoder (a C library shipped with the
// Mozzo reader, no Java package) that decodes HD tiles of MZV/BLUE issues from .mzvh/.blk.
// It cannot decode: getFrame throws, so MozzoBitmapManager.getFromMzvHD returns null and the
// reader skips the tile (MZ issues do not use it).
package com.melvarex.mozzo;

import android.graphics.Bitmap;

import java.io.File;

class StageFrightDecoder {

    static void init(File mzvh, File blk, String cryptKey, String cryptIv) {
    }

    static void getFrame(Bitmap dst, int frame) {
        throw new UnsupportedOperationException("no StageFright decoder on this build");
    }

    static void destroy() {
    }
}
