/*
 * Resolves resource ids from their names at run time instead of from compiled R fields; each kind
 * of resource has a getter over one shared lookup.
 */
package com.zaltetro.lib.utils;

import android.content.Context;

/**
 * Looks resources up by name in the context's package, so they resolve in the host app that
 * merges the library's resources.
 */
public class KFResUtil {
	private Context context;

	private KFResUtil(Context context) {
		this.context = context;
	}

	public static KFResUtil getResofR(Context context) {
		return new KFResUtil(context);
	}

	public int getLayout(String name) {
		return getIdentifier(name, "layout");
	}

	public int getId(String name) {
		return getIdentifier(name, "id");
	}

	public int getDrawable(String name) {
		return getIdentifier(name, "drawable");
	}

	public int getString(String name) {
		return getIdentifier(name, "string");
	}

	public int getArray(String name) {
		return getIdentifier(name, "array");
	}

	private int getIdentifier(String name, String type) {
		// getIdentifier returns 0 when nothing of that name and type exists, which callers such as
		// getExpressionString test for.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
