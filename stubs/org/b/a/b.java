// Stand-in for an obfuscated app-store helper (org.b.a.b): gives the address of this app's store page (not the original library).
package org.b.a;

import android.content.Context;
import android.net.Uri;

public final class b {
	private static final b INSTANCE = new b();

	private b() {
	}

	public static b a() {
		return INSTANCE;
	}

	/** The store page of the app that owns the context. */
	public Uri a(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}
}
