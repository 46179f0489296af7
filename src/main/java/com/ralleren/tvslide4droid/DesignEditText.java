/*
 * Subclasses EditText, keeping the Context passed at construction and calling a private init step
 * once the superclass constructor returns.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.widget.EditText;

public class DesignEditText extends EditText {
	private final static String TAG = "DesignEditText";

	private Context context;

	public DesignEditText(final Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {

	}
}
