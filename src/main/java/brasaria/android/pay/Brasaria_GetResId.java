package brasaria.android.pay;

import android.content.Context;

/**
 * Resources looked up by name in the package of the context, so the SDK needs no R class.
 */
public class Brasaria_GetResId {

	public static int GetId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String GetString(Context context, String name) {
		return context.getString(GetId(context, name, "string"));
	}

	public static String GetString(String name) {
		return GetString(Brasaria_Entry_Model.mActivity, name);
	}
}
