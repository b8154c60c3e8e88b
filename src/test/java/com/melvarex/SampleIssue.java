/*
 * Writes a small downloaded issue to disk for the tests and returns it as the library lists it.
 * The issue has a binary page file of PNG tiles, thumbnails and mini-thumbnails, a folder of media
 * and JSON component descriptions, an unzipped reflow folder and a JSON description file. png
 * paints every image as one solid colour. writeMz lays out the page file, and component builds
 * each component's JSON on a grid four 256 px cells wide. install writes everything under
 * AppParameters.ISSUE_FILES_PATH and then asks the issue facade to rescan that folder.
 */
package com.melvarex;

import android.graphics.Bitmap;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** A small MZ issue (3 pages of 1024x1280, one component of each kind on page 2, a button on page 3, a page scheme and reflow articles) where the app keeps downloaded issues. */
public final class SampleIssue {

    /**
     * Component names and linked-component references are built from ID, not from the id passed to
     * install, so installing under another id keeps these names.
     */
    public static final String ID = "mag201501"; // a catalogue issue: the server's update check finds it up to date
    public static final int W = 1024, H = 1280;
    /**
     * Opaque ARGB colours. Page p's thumbnail and mini-thumbnail take entry p % 3, so page 4 would
     * share page 1's colour.
     */
    public static final int[] PAGE_COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    /**
     * Both sizes must be positive for Bitmap.createBitmap. PNG is lossless, so the quality value
     * 100 has no effect on the bytes.
     */
    public static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // MZ layout: pages, width, height, columns and rows of 256 px tiles; the sizes of each page's tiles (column by column), thumbnail
    // and mini-thumbnail; then each page's tiles and thumbnail, and last all the mini-thumbnails
    public static void writeMz(File f, int pages, int w, int h) throws Exception {
        // The division rounds up so edge tiles are counted. For 1024x1280 this gives 4 columns and
        // 5 rows, so 20 tiles per page.
        int cols = (w + 255) / 256, rows = (h + 255) / 256;
        byte[][][] data = new byte[pages][][];
        byte[][] minis = new byte[pages][];
        for (int p = 0; p < pages; p++) {
            // One slot more than the tile count: index cols * rows holds the page thumbnail after
            // the tiles.
            data[p] = new byte[cols * rows + 1][];
            // Tile index c * rows + r stores tiles column by column. Edge tiles are cut to what is
            // left, so a 1000 px wide page gets a last column of min(256, 1000 - 768) = 232 px.
            // The colour differs per tile: page 1, column 2, row 3 gives 50 + 20 + 3 = 73 over
            // opaque black.
            for (int c = 0; c < cols; c++)
                for (int r = 0; r < rows; r++)
                    data[p][c * rows + r] = png(Math.min(256, w - 256 * c), Math.min(256, h - 256 * r), 0xFF000000 | (p * 50 + c * 10 + r));
            // The thumbnail is half size, 512x640 for the sample.
            data[p][cols * rows] = png(w / 2, h / 2, PAGE_COLORS[p % 3]);
            // Integer division gives 204x256 for a 1024x1280 page.
            minis[p] = png(w / 5, h / 5, PAGE_COLORS[p % 3]);
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        // DataOutputStream writes each int as four big-endian bytes, so the header is 20 bytes.
        out.writeInt(pages); out.writeInt(w); out.writeInt(h); out.writeInt(cols); out.writeInt(rows);
        for (int p = 0; p < pages; p++) {
            // The sample has 21 sizes per page (20 tiles and the thumbnail) followed by the
            // mini-thumbnail size. That makes 22 ints per page.
            for (byte[] d : data[p]) out.writeInt(d.length);
            out.writeInt(minis[p].length);
        }
        // Bodies follow in the same order as the size table. Each body's offset is therefore the
        // header plus the table plus the sum of the sizes before it.
        for (int p = 0; p < pages; p++)
            for (byte[] d : data[p]) out.write(d);
        for (byte[] m : minis) out.write(m);
        // Closing flushes the buffered bytes to the file.
        out.close();
    }

    /** Component in grid slot n (256 px cells) of a page: a 200 px zone with a 96 px picto at its centre. */
    public static JSONObject component(String type, String name, int slot, Object... properties) throws Exception {
        // Slot 13 gives x = 256 and y = 768. The zone is inset 28 px on each side (28 + 200 + 28 =
        // 256), so it sits at 284,796.
        int x = 256 * (slot % 4), y = 256 * (slot / 4);
        JSONObject props = new JSONObject();
        // Properties come as alternating key and value, and keys must be Strings. Values can be
        // strings, numbers, booleans or nested JSONObject and JSONArray values.
        for (int i = 0; i < properties.length; i += 2) props.put((String) properties[i], properties[i + 1]);
        // The full name has the form issue<ID>_<name>. LinkedComponent and group references use
        // this same form.
        return new JSONObject().put("Type", type).put("Name", "issue" + ID + "_" + name).put("Properties", props)
                .put("MainZone", new JSONObject().put("Type", "rectangle").put("Mask", "").put("X", x + 28).put("Y", y + 28).put("W", 200).put("H", 200))
                .put("PictoName", "picto.png").put("PictoX", x + 128).put("PictoY", y + 128).put("PictoW", 96).put("PictoH", 96)
                .put("PictoAngle", 0).put("PictoMirrorX", false).put("PictoMirrorY", false).put("PictoEffect", "None");
    }

    /**
     * Strings and JSON objects are written as their toString text in UTF-8, so JSON is stored
     * compact. Byte arrays are written as they are.
     */
    private static void put(File dir, String name, Object content) throws Exception {
        File f = new File(dir, name);
        // Creates the folders for nested names such as obj/im-1.png or kit/index.html.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content instanceof byte[] ? (byte[]) content : content.toString().getBytes("UTF-8"));
        out.close();
    }

    /**
     * With no arguments this gives an empty JSON array, as used for an empty page and for
     * BlockedTransitions.
     */
    private static JSONArray array(Object... values) {
        return new JSONArray(java.util.Arrays.asList(values));
    }

    /** Writes the issue as a finished download leaves it and returns it as the library lists it. */
    public static Issue install(String id) throws Exception {
        // The page file lies at the root as <id>.mz, and every other file of the issue goes into
        // the <id> folder.
        File root = new File(AppParameters.ISSUE_FILES_PATH), dir = new File(root, id);
        root.mkdirs();
        writeMz(new File(root, id + ".mz"), 3, W, H);
        // One tiny PNG serves every picto and picture that the components name.
        byte[] small = png(8, 8, 0xFFFFFF00);
        for (String image : new String[] {"picto.png", "a.png", "b.png", "pano.png"})
            put(dir, image, small);
        // Each of the four frames gets its own colour, so the frames are distinct images.
        for (int i = 1; i <= 4; i++)
            put(dir, "obj/im-" + i + ".png", png(8, 8, 0xFF000000 | 0x30 * i)); // the 3D object's frames
        // The media files are eight zero bytes, only so that the named files exist.
        for (String media : new String[] {"bg.mp3", "sound.mp3", "clip.mp4"})
            put(dir, media, new byte[8]);
        put(dir, "web.html", "<p>web</p>");
        put(dir, "kit/index.html", "<p>kit</p>");
        // Full names of the components that others point to by name.
        String edit = "issue" + ID + "_edit", text = "issue" + ID + "_text";
        // The tooltip is never placed on the page itself. It is embedded whole as the
        // LinkedComponent of tipbutton, which shares its slot 11.
        JSONObject tooltip = component("Button to popup", "tooltip", 11, "Body", "<html><body><p>tip</p></body></html>", "Title", "Tip",
                "Link", "", "Credits", "", "Size", "Small", "SocialNetwork", "false");
        // Page 2 carries one component of each kind, in slots 0 to 17. Slot 17 lands at x = 256, y
        // = 1024, so its zone ends at y = 1252, still inside the 1280 px page.
        JSONArray page = array(
                component("Go to page", "goto", 0, "Page", "3"),
                component("Web container", "web", 1, "URL", "web.html"),
                component("Web container", "site", 2, "URL", "http://api.publisher.example/files/site.html"),
                component("Video container", "video", 3, "Platform", "Explicit", "Link", "clip.mp4", "ControlBar", "true"),
                component("Button to container", "button", 4, "Fullscreen", "false", "Fullpage", "false", "LinkedComponent", text, "ButtonImage", "picto.png",
                        "Rules", array(new JSONObject().put("RuleType", 2).put("Destination", "edit").put("Value", "42"))),
                component("Picture container", "diapo", 5, "Pictures", array("a.png", "b.png"), "Credits", array("A", "B"),
                        "ScaleType", "Aspect fit", "AlignType", "Center"),
                component("Popup for articles", "popup", 6),
                component("Audio container", "audio", 7, "URL", "sound.mp3"),
                component("Image 360 container", "pano", 8, "Image", "pano.png"),
                component("3D container", "obj", 9, "Zip", "obj.zip"),
                component("Text region", "text", 10, "Body", "<p>text</p>"),
                component("Button to container", "tipbutton", 11, "Fullscreen", "true", "Fullpage", "false", "LinkedComponent", tooltip),
                component("HTML 5 container", "kit", 12, "Zip", "kit.zip"),
                component("Button to container", "webbutton", 13, "Fullscreen", "true", "Fullpage", "false",
                        "LinkedComponent", component("Web container", "fullweb", 13, "URL", "web.html")),
                component("Page Flip", "flip", 17),
                component("Edit text", "edit", 14, "Key", "answer", "Reference", "42"),
                component("Edit spinner", "spinner", 15, "Key", "count", "Reference", "7", "NumberOfDigit", 1),
                component("Edit group", "group", 16, "Components", array(edit, "issue" + ID + "_spinner"), "HighlightSelection", true));
        // Pages are keyed by zero-based three-digit index. "000" is page 1 with no components.
        // "002" holds a text region and a button that links to it by the same full name.
        put(dir, "published.json", new JSONObject().put("AudioFile", "bg.mp3").put("Pages", new JSONObject()
                .put("000", new JSONObject().put("Components", array())).put("001", new JSONObject().put("Components", page))
                .put("002", new JSONObject().put("Components", array(component("Text region", "text", 10, "Body", "<p>text</p>"),
                        component("Button to container", "button", 4, "Fullscreen", "false", "Fullpage", "false", "LinkedComponent", text))))));
        // The scheme puts each page in a group of its own.
        put(dir, "pageNav.json", new JSONObject().put("Scheme", array(array(0), array(1), array(2)))
                .put("BlockedTransitions", array()).put("ButtonStyle", 0).put("ButtonFile", "nav.zip"));

        // reflow: a zip without folder entries, unzipped as the app installs it
        File zip = new File(root, id + "_reflow.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The entries alternate between a path in the zip and its content. reflow.json lists two
        // articles, a1 on page 1 with one captioned image and a2 spanning pages 2 and 3.
        Object[] entries = {"reflow.json", array(
                new JSONObject().put("id", "a1").put("title", "Edito").put("pages", array(1)).put("images", array(new JSONObject().put("imageName", "g.png").put("imageCaption", "Photo"))),
                new JSONObject().put("id", "a2").put("title", "Dossier").put("pages", array(2, 3))),
                "html/a1.html", "<a href='http://melvarex.fake.launchgallery'>gallery</a>", "html/a2.html", "<p>a2</p>", "img/g.png", small};
        // Each putNextEntry closes the entry before it, so no explicit closeEntry is needed.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : entries[i + 1].toString().getBytes("UTF-8"));
        }
        // Closing writes the zip's central directory, which ZipFile needs before it can open the
        // archive.
        out.close();
        // Unzips into <id>_reflow. The archive is then deleted, leaving only the folder, as an
        // installed issue has it.
        try (ZipFile z = new ZipFile(zip)) {
            FileProxy.unzipInDir(new File(root, id + "_reflow"), z);
        }
        zip.delete();

        long latest = Long.MAX_VALUE / 2; // newer than the server's parts: nothing to update
        // The description file sits at the root as <id>.json. It marks the issue free, with
        // enrichments and reflow, and gives all three parts the far-future timestamp.
        put(root, id + ".json", new JSONObject().put("contentId", id).put("isFree", true).put("hasEnrichments", true).put("hasReflow", true)
                .put("documentTimestamp", latest).put("enrichmentsTimestamp", latest).put("reflowTimestamp", latest));
        // The facade lists issues only after a rescan. The map lookup returns null for an id it
        // did not find.
        IssueAccessFacade.getIssueAccessFacade().refreshIssuesOnDeviceMap();
        return IssueAccessFacade.getIssueAccessFacade().getDownloadedIssuesMap().get(id);
    }
}
