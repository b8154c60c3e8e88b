/*
 * Picks the concrete interactive component subclass from the JSON "Type" string and builds it,
 * passing that same literal on as the component's type. Only the button also receives the page and
 * the mag view. A type that matches no branch gives null, and so does a popup the screen-size
 * checks reject; a missing "Type" key throws JSONException to the caller.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAComponentFactory {

	public static MozzoIAComponent instanciate(Context context, JSONObject jsonComponent, MozzoMzFile mzFile, MozzoPage page,
									   MozzoMagView mag, int pageNum) throws JSONException {

		String type = jsonComponent.getString("Type");
		MozzoIAComponent iac = null;

		if(type.equals("Go to page")){
			iac = new MozzoIAC_GoToPage(context, jsonComponent, mzFile, pageNum, "Go to page");
		}else if(type.equals("Web container")){
			iac = new MozzoIAC_Web(context, jsonComponent, mzFile, pageNum, "Web container");
		}else if(type.equals("Video container")){
			iac = new MozzoIAC_Video(context, jsonComponent, mzFile, pageNum, "Video container");
		}else if(type.equals("Button to container")){
			iac = new MozzoIAC_Button(context, jsonComponent, mzFile, page, mag, pageNum, "Button to container");
		}else if(type.equals("Picture container")){
			iac = new MozzoIAC_Diapo(context, jsonComponent, mzFile, pageNum, "Picture container");
		} else if(type.equals("Popup for articles")){
			// In slide mode a popup is built only when the display is smaller than the file on
			// either axis, e.g. display 800x1280 with file 1024x768 passes since 800 < 1024.
			if (mag.slideMode) {
				if (MozzoUtils.dm.widthPixels < mzFile.width || MozzoUtils.dm.heightPixels < mzFile.height) {
					iac = new MozzoIAC_Popup(context, jsonComponent, mzFile, pageNum, "Popup for articles");
				}
			} else {
				// Otherwise the file size is compared with the display's long and short sides, so
				// the result does not depend on orientation.
				int longest = Math.max(MozzoUtils.dm.widthPixels, MozzoUtils.dm.heightPixels);
				int smallest = Math.min(MozzoUtils.dm.widthPixels, MozzoUtils.dm.heightPixels);
				// Example: display 1280x800 gives longest 1280 and smallest 800; file 768x1024
				// passes the first test (768 >= 640) but fails the second (768 < 800, 1024 <
				// 1280), so no popup is made.
				if ((mzFile.width >= longest / 2 || mzFile.height >= smallest) && (mzFile.width >= smallest || mzFile.height >= longest)) {
					iac = new MozzoIAC_Popup(context, jsonComponent, mzFile, pageNum, "Popup for articles");
				}
			}
		}else if(type.equals("Audio container")){
			iac = new MozzoIAC_Audio(context, jsonComponent, mzFile, pageNum, "Audio container");
		} else if(type.equals("Image 360 container")){
			iac = new MozzoIAC_Panorama(context, jsonComponent, mzFile, pageNum, "Image 360 container");
		} else if (type.equals("3D container")) {
			iac = new MozzoIAC_3DObj(context, jsonComponent, mzFile, pageNum, "3D container");
		}
		else if(type.equals("Text region")){
			iac = new MozzoIAC_Text(context, jsonComponent, mzFile, pageNum, "Text region");
		}else if(type.equals("Button to popup")){
			iac = new MozzoIAC_Tooltip(context, jsonComponent, mzFile, pageNum, "Button to popup");
		}else if(type.equals("HTML 5 container")){
			iac = new MozzoIAC_HTML5(context, jsonComponent, mzFile, pageNum, "HTML 5 container");
		}else if(type.equals("Page Flip")){
			iac = new MozzoIAC_PageFlip(context, jsonComponent, mzFile, pageNum, "Page Flip");
		}else if(type.equals("Edit text")){
			iac = new MozzoIAC_EditText(context, jsonComponent, mzFile, pageNum, "Edit text");
		}else if(type.equals("Edit group")){
			iac = new MozzoIAC_EditGroup(context, jsonComponent, mzFile, pageNum, "Edit group");
		}else if(type.equals("Edit spinner")){
			iac = new MozzoIAC_EditSpinner(context, jsonComponent, mzFile, pageNum, "Edit spinner");
		}

		// Callers must handle null here, for unknown types and for rejected popups.
		return iac;

	}

}
