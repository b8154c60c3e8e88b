/*
 * Writes a two-page 300x400 .mz issue to the emulated external storage, sets up the bitmap manager
 * as the reader does, and checks the issue's metadata, the page thumbnails and the HD tiles loaded
 * in the background. NATIVE graphics mode gives real bitmaps, so pixel values can be read back.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.melvarex.SampleIssue;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class) // the engine needs no app class
/** Pages whose size is not a multiple of the 256 px tiles: the last column and row of tiles are cut to the page. */
public class MozzoMzFileTest {

    @Test
    public void readerLoadsPagesThumbnailsAndTilesOfAnMzIssue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as FCReadActivity.onCreate
        MozzoFileProxy.overloadedDir = "/Android/data/test/issues";
        // 64 << 20 is 67,108,864 bytes (64 MiB). available starts equal to this limit, so the
        // budget is empty of use at the start.
        MozzoBitmapManager.instance.MAX_SIZE = 64 << 20;
        MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
        MozzoBitmapManager.instance.context = context;
        // overloadedDir is relative to external storage; this joins the two to get the folder the
        // engine reads.
        File root = new File(Environment.getExternalStorageDirectory() + MozzoFileProxy.overloadedDir);
        root.mkdirs();
        // Two pages of 300 x 400 px, matching the assertions below; the file name must match the
        // content id "42" given to MozzoMzFile.
        SampleIssue.writeMz(new File(root, "42.mz"), 2, 300, 400);

        MozzoMzFile mz = new MozzoMzFile("42", "", "Issue", "2014", MozzoIssue.ReadingDirection.LEFT_TO_RIGHT);
        mz.load(context);
        assertEquals(MozzoIssue.MozzoFormat.FORMAT_MZ, mz.format);
        assertEquals(2, mz.nbPages);
        assertEquals(300, mz.width);
        assertEquals(400, mz.height);

        mz.load(1);
        MozzoPage page = mz.getPage(1);
        // The thumbnail is half the page size (150 x 200); the mini thumbnail is 60 px wide, one
        // fifth of 300.
        assertEquals(150, page.tb_bitmap.bmp.getWidth());
        assertEquals(200, page.tb_bitmap.bmp.getHeight());
        assertEquals(60, page.getMiniThumb().bmp.getWidth());

        final boolean[] told = new boolean[1];
        mz.loadHD(1, () -> told[0] = true);
        // Polls for at most 200 × 50 ms = 10 s for the listener's flag.
        for (int i = 0; i < 200 && !told[0]; i++) Thread.sleep(50);
        assertTrue(page.hd_loaded && told[0]); // the page's listener is told when its HD tiles are in
        // With 256 px tiles, the last column is 300 − 256 = 44 px wide and the last row 400 − 256
        // = 144 px tall; with two tiles per row, index 3 = row 1 × 2 + column 1.
        MozzoTile lastTile = page.hd_tiles.get(3); // column 1, row 1: 44 x 144
        assertNotNull(lastTile.bmp);
        assertEquals(44, lastTile.bmp.bmp.getWidth());
        assertEquals(144, lastTile.bmp.bmp.getHeight());
        // Expects an opaque pixel (alpha 0xFF) whose low byte is 61, with red and green 0.
        assertEquals(0xFF000000 | (50 + 10 + 1), lastTile.bmp.bmp.getPixel(0, 0));
    }
}
