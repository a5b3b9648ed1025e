package a.b.f.h;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Stand-in for an obfuscated support-library class that MainActivity calls as
 * a.b.f.h.r.a(View, float) on the resources submenu. It hands on to the real
 * support library's ViewCompat.setElevation.
 */
public class r {

	public static void a(View view, float elevation) {
		ViewCompat.setElevation(view, elevation);
	}

}
