/*
 * An Activity with no behaviour beyond what Activity itself provides.
 */
package com.ralleren.tvslide4droid;

import android.app.Activity;

public class FakeHome extends Activity {
	
}
