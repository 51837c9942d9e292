// Stand-in for an opaque third-party SDK call whose purpose the code hides: a no-op.
package org.tmal.thu;

import android.content.Context;

public class a {
	public static void b(Context context) {
	}
}
