package com.ralleren.tvslide4droid;

import android.app.Activity;

import org.mozilla.geckoview.GeckoSession;

/**
 * Prompt delegate of the Gecko sessions of TVGeckoView. TVGeckoView keeps actualURL up to date
 * with the page shown, so that prompts can tell which page asks.
 */
public class TVGeckoViewPrompt implements GeckoSession.PromptDelegate
{
	private final Activity activity;
	public String actualURL = null;

	public TVGeckoViewPrompt(Activity activity)
	{
		this.activity = activity;
	}
}
