package com.ralleren.tvslide4droid;

import android.content.Context;
import android.widget.EditText;

/**
 * Only a Context constructor exists, so layout XML cannot inflate this view.
 */
public class TVEditText extends EditText {
	private final static String TAG = "TVEditText";

	private Context context;

	public TVEditText(final Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {

	}
}
