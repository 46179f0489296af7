/*
 * Shows a YouTube video as a slide element through a TVVLCYouTubePlayer view. createView builds
 * the player, startView plays the watch URL for the stored id, and stopView stops it, so
 * createView must run before the other two.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.View;

public class ELVLCYouTubePlayer extends ELBase {
	private String videoId = null;
	
	private TVVLCYouTubePlayer player = null;
	
	public ELVLCYouTubePlayer(String name, String subtitle, String videoId, long duration, int elementIndex, String fileName) {
		super(name, subtitle, true);
		
		this.videoId = videoId;
		this.duration = duration;
		
		// A null fileName leaves the inherited field unchanged.
		if(fileName != null) this.fileName = TVUtils.fixAndroidFilename(fileName);	
	}
	
	@Override
	public View createView(Context context) {
		player = new TVVLCYouTubePlayer(context);
		return player;
	}	
	
	@Override
	public void startView() {
		super.startView();
		
		player.play("http://www.youtube.com/watch?v="+videoId);
	}
	
	@Override
	public void stopView() {
		super.stopView();
		
		player.stop();
	}
	@Override
	public String getStatus() {
		return "TVVLCYouTubePlayer "+videoId;
	}
	
}
