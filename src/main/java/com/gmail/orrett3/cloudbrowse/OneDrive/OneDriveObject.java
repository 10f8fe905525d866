package com.gmail.orrett3.cloudbrowse.OneDrive;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One OneDrive item as the Live API describes it in JSON.
 */
public class OneDriveObject {

	private JSONObject object;

	public OneDriveObject(JSONObject object) {
		this.object = object;
	}

	public String getName() {
		return object.optString("name");
	}

	public String getId() {
		return object.optString("id");
	}

	public String getParentId() {
		return object.optString("parent_id", null);
	}

	/**
	 * updated_time, such as "2011-04-22T19:31:00+0000", in milliseconds; 0 when missing or unreadable.
	 */
	public long getUpdatedTime() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(object.optString("updated_time")).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public int getCount() {
		return object.optInt("count");
	}

	public long getSize() {
		return object.optLong("size");
	}

	public String getLink() {
		return object.optString("link", null);
	}

	public String getType() {
		return object.optString("type");
	}
}
