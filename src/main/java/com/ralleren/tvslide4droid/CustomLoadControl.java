/*
 * Every LoadControl call is forwarded unchanged to one DefaultLoadControl, so buffering, memory
 * allocation and the moment playback may start are decided entirely by the delegate, which keeps
 * its own state between the player's lifecycle calls (onPrepared, onTracksSelected, onStopped,
 * onReleased). Since the constructor is private, instances come from Builder, whose
 * DefaultLoadControl.Builder is never configured, so the delegate runs with that library's default
 * buffer durations.
 */
package com.ralleren.tvslide4droid;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaPeriodId;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;

/**
 * Load control of the ExoPlayer YouTube player: the buffering decisions of a DefaultLoadControl.
 */
public class CustomLoadControl implements LoadControl
{
	private final DefaultLoadControl delegate;

	private CustomLoadControl(DefaultLoadControl delegate)
	{
		this.delegate = delegate;
	}

	public static class Builder
	{
		/**
		 * No option is set on this builder anywhere in the class, so build() yields a
		 * DefaultLoadControl with its default settings.
		 */
		private final DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();

		public CustomLoadControl build()
		{
			return new CustomLoadControl(builder.build());
		}
	}

	@Override
	public void onPrepared()
	{
		delegate.onPrepared();
	}

	@Override
	public void onTracksSelected(Timeline timeline, MediaPeriodId mediaPeriodId, Renderer[] renderers,
								 TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections)
	{
		delegate.onTracksSelected(timeline, mediaPeriodId, renderers, trackGroups, trackSelections);
	}

	@Override
	public void onStopped()
	{
		delegate.onStopped();
	}

	@Override
	public void onReleased()
	{
		delegate.onReleased();
	}

	@Override
	public Allocator getAllocator()
	{
		return delegate.getAllocator();
	}

	@Override
	public long getBackBufferDurationUs()
	{
		return delegate.getBackBufferDurationUs();
	}

	@Override
	public boolean retainBackBufferFromKeyframe()
	{
		return delegate.retainBackBufferFromKeyframe();
	}

	@Override
	public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed)
	{
		// A false answer lets the player pause loading; the delegate weighs the buffered duration
		// against its thresholds and the playback speed.
		return delegate.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
	}

	@Override
	public boolean shouldStartPlayback(Timeline timeline, MediaPeriodId mediaPeriodId, long bufferedDurationUs,
									   float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs)
	{
		return delegate.shouldStartPlayback(timeline, mediaPeriodId, bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs);
	}
}
