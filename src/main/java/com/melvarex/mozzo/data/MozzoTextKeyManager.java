/*
 * Keeps a process-wide string key-value store in a JSON object, saved with writeUTF as one string
 * in Mozzo_KeyValues.json under the working directory. Call setWorkingDirectory first: it loads
 * the file or starts empty, and it sets the path that later saves use.
 */
package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoFileProxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoTextKeyManager {

	public static MozzoTextKeyManager instance = new MozzoTextKeyManager();

	private String filePath = "";
	private JSONObject keyValues = null;

	private MozzoTextKeyManager() {

	}

	public void setWorkingDirectory(String workingDir) {

		filePath = workingDir;

		File storageFile = MozzoFileProxy.getFile("Mozzo_KeyValues.json",
				filePath);

		if (storageFile.exists()) {

			try {
				DataInputStream dIS = new DataInputStream(new FileInputStream(
						storageFile));

				// readUTF expects writeUTF's length-prefixed format; an unreadable or corrupt file
				// yields an empty store.
				String keyValuesString = dIS.readUTF();

				keyValues = new JSONObject(keyValuesString);

				dIS.close();

			} catch (Exception e) {
				keyValues = new JSONObject();
			}
		} else {
			keyValues = new JSONObject();
		}

	}

	public void resetData() {
		File storageFile = MozzoFileProxy.getFile("Mozzo_KeyValues.json",
				filePath);
		if (storageFile.exists()) {
			storageFile.delete();
		}

		keyValues = new JSONObject();
	}

	public String getValueForKey(String key) {

		String value = null;

		try {
			if (keyValues != null && key != null) {
				// getString throws JSONException for a missing key, so a missing key returns null.
				value = keyValues.getString(key);
			}
		} catch (JSONException e) {
		}

		return value;
	}

	public void setValueForKey(String key, String value, boolean saveNow) {

		try {
			keyValues.put(key, value);
		} catch (JSONException e) {
		}

		if (saveNow)
			saveKeyValues();

	}

	public void saveKeyValues() {

		File storageFile = MozzoFileProxy.getFile("Mozzo_KeyValues.json",
				filePath);

		if (storageFile.exists()) {
			storageFile.delete();
		}

		try {

			DataOutputStream dOS = new DataOutputStream(new FileOutputStream(
					storageFile));

			// writeUTF rejects strings over 65535 encoded bytes, and that error is ignored like
			// any other.
			dOS.writeUTF(keyValues.toString());

			dOS.close();

		} catch (Exception e) {
			// do nothing
		}

	}

}
