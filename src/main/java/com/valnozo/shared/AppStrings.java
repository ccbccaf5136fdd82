package com.valnozo.shared;

import android.content.Context;

/**
 * String resources looked up by name.
 */
public class AppStrings {

	public static String getStringResourceByName(String name, Context context) {
		int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (resId == 0) {
			return null;
		}
		return context.getString(resId);
	}

	/**
	 * The label of string itinerary_type_&lt;type&gt; (as on the add-a-trip grid), else the type itself.
	 */
	public static String presentablenameForItineraryItemType(String type, Context context) {
		String name = getStringResourceByName("itinerary_type_" + type, context);
		if (name == null) {
			return type;
		}
		return name;
	}

	/**
	 * The string &lt;key&gt;_&lt;type&gt; when it exists, else &lt;key&gt;.
	 */
	public static String getStringForForItineraryItemType(String type, String key, Context context) {
		String s = getStringResourceByName(key + "_" + type, context);
		if (s == null) {
			s = getStringResourceByName(key, context);
		}
		return s;
	}

}
