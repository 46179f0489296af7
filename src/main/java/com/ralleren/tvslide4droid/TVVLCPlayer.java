/*
 * Wraps a LibVLC media player that draws into either a surface view or a texture view, with an
 * optional separate subtitle view. The constructor builds LibVLC from TVPrefs caching and audio
 * desync settings. The views must be set before the first playVideo, which attaches them and loads
 * the media; later playVideo calls go to changeMedia, which swaps the media and plays at once. A
 * player event listener applies volume or muting, runs an opening watchdog timer, and tells the
 * view when a video ends. On the first position change it picks audio and subtitle tracks from
 * language choices kept in TVPrefs.variables, with track names cleaned and translated into the
 * current UI language.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Acts as the vout callback and the new-video-layout listener; playVideo registers this instance
 * with the vout for both.
 */
public class TVVLCPlayer implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {
	private static final String TAG="TVVLCPlayer";

	/**
	 * Last URI handed to playVideo or changeMedia.
	 */
	Uri uri;
	LibVLC libvlc = null;
	MediaPlayer mMediaPlayer = null;
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener();

    /**
     * The video target is one of mVideoSurface or mVideoTexture; every method checks the surface
     * first, so it wins if both are set.
     */
    TVSurfacePlayer mVideoSurface = null;
    SurfaceView     mSubtitleSurface = null;
    TVTexturePlayer mVideoTexture = null;
    TextureView     mSubtitleTexture = null;

    /**
     * False until the first playVideo has attached the views and set media; releasePlayer resets
     * it. It decides between full setup and a plain changeMedia.
     */
    boolean hasPlayed = false;
    
	/**
	 * Playback volume where 1 is full; forceVolume turns it into the player's percent scale, so
	 * 0.6 becomes 60.
	 */
	float volume=1;

	/**
	 * Builds LibVLC with fixed output and RTSP-over-TCP options plus cache and desync values from
	 * TVPrefs. A construction failure is only logged.
	 */
	public TVVLCPlayer(Context context){
		final ArrayList<String> args = new ArrayList<>();
		args.add("--aout=opensles");
		args.add("--android-display-chroma=RV32");
		args.add("--audio-time-stretch"); // time stretching
		// The one vlcNetworkCache preference feeds network caching, live caching and the UDP
		// buffer.
		args.add("--network-caching=" + TVPrefs.vlcNetworkCache);
		args.add("--live-caching=" + TVPrefs.vlcNetworkCache);
		args.add("--udp-buffer=" + TVPrefs.vlcNetworkCache);
		args.add("--low-delay");
		args.add("--rtsp-tcp");
		args.add("--audio-desync=" + TVPrefs.vlcAudioDesync);
		args.add("--verbose=0");
		try {
			libvlc = new LibVLC(context, args);
		} catch (Exception e) {
			TVLog.w(TAG, e.toString());
		}
		TVLog.i(TAG, "LibVLC version " + LibVLC.majorVersion() + " - " + LibVLC.version() + " - " + LibVLC.compiler() + " - " + LibVLC.changeset());
    	mMediaPlayer = new MediaPlayer(libvlc);
        // The listener is set before any media is loaded so that the first Opening event starts
        // the watchdog.
        mMediaPlayer.setEventListener(mPlayerListener);
	}

	/**
	 * Only stored here; it takes effect at the next Playing event or first position change, when
	 * forceVolume runs.
	 */
	public void setVolume(float volume){
		this.volume=volume;
	}
	
	/**
	 * Any view that is not a TVSurfacePlayer is cast to TVTexturePlayer, so another type throws
	 * ClassCastException. Neither field is cleared, so a surface set earlier keeps priority.
	 */
	public void setVideoSurface(View vw) {
		if (vw instanceof TVSurfacePlayer) {
			mVideoSurface = (TVSurfacePlayer)vw;
		} else {
			mVideoTexture = (TVTexturePlayer)vw;
		}
	}

	/**
	 * Any view that is not a SurfaceView is cast to TextureView; the surface field is checked
	 * first when views are attached.
	 */
	public void setSubtitleSurface(View vw) {
		if (vw instanceof SurfaceView) {
			mSubtitleSurface = (SurfaceView)vw;
		} else {
			mSubtitleTexture = (TextureView)vw;
		}
	}
	
	public void playVideo(Uri uri){
		playVideo(uri, true);
	}
	
	/**
	 * The first call wires the views into the vout and loads the media without calling play. Later
	 * calls defer to changeMedia, which does play.
	 */
	public void playVideo(Uri uri, boolean enableHardwareDecoding) {
		TVLog.i(TAG, "playVideo: " + uri + (enableHardwareDecoding?" (HW)":" (SW)"));
		this.uri = uri;
		if (!this.hasPlayed) {
			final IVLCVout vout = mMediaPlayer.getVLCVout();
	        if (mVideoSurface != null) {
	        	TVLog.i(TAG, "Playing in surface");
	            vout.setVideoView(mVideoSurface);
	        } else if (mVideoTexture != null) {
	        	TVLog.i(TAG, "Playing in texture");
	            vout.setVideoView(mVideoTexture);
	            // A texture gets an explicit window size from its current width and height, and
	            // the video is scaled to fill it.
	            vout.setWindowSize(mVideoTexture.getWidth(), mVideoTexture.getHeight());
	            mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
	        }
	        if (mSubtitleSurface != null) {
	        	vout.setSubtitlesView(mSubtitleSurface);
	        } else if (mSubtitleTexture != null) {
	        	vout.setSubtitlesView(mSubtitleTexture);
	        }
	        // The callback is added before attachViews so that onSurfacesCreated reaches this
	        // object; attachViews(this) also registers this as the layout listener.
	        vout.addCallback(this);
	        vout.attachViews(this);
	        
			Media m=new Media(libvlc, this.uri);
			m.setHWDecoderEnabled(enableHardwareDecoding, true);
			m.addOption(":network-caching=" + TVPrefs.vlcNetworkCache);
			m.addOption(":clock-jitter=200");
			m.addOption(":clock-syncro=0");
			m.addOption(":rtsp-tcp");
			mMediaPlayer.setMedia(m);
			// The player keeps its own reference to the media after setMedia, so the local
			// reference is released straight away.
			m.release();
			this.hasPlayed = true;
		} else {
			changeMedia(uri, enableHardwareDecoding);
		}
	}
	
	/**
	 * Called on Playing and on the first position change. The mute preference wins over volume.
	 * Muting and zero volume both change the audio track selection rather than only the level,
	 * while a non-zero volume maps 0.25 to setVolume(25).
	 */
	private void forceVolume() {
		if (TVPrefs.muteVideos) {
			TVLog.i(TAG, "Muting video");
			mMediaPlayer.selectTracks(TRACK_TYPE_AUDIO, "INVALID TRACK");
			mMediaPlayer.setVolume(0);
		} else {
			if (volume == 0) {
				mMediaPlayer.selectTracks(TRACK_TYPE_AUDIO, "INVALID TRACK");
			} else {
				final int rv = mMediaPlayer.setVolume((int)(volume * 100));
				TVLog.i(TAG, "Setting volume to " + volume + " result: " + rv);
			}
		}
	}
	
	/**
	 * Needed after the first playVideo when onSurfacesCreated or the playlist does not start
	 * playback itself.
	 */
	public void startPlayBack() {
		TVLog.i(TAG, "startPlayBack");
		mMediaPlayer.play();
	}

	public void changeMedia(Uri uri){
		changeMedia(uri, true);
	}

	/**
	 * Unlike the first playVideo, this adds none of the per-media caching or clock options, and it
	 * starts playback immediately.
	 */
	public void changeMedia(Uri uri, boolean enableHardwareDecoding) {
		TVLog.i(TAG, "changeMedia: " + uri);
		this.uri = uri;
        
		Media m = new Media(libvlc, this.uri);
		
		m.setHWDecoderEnabled(enableHardwareDecoding, true);
		mMediaPlayer.setMedia(m);
		m.release();

		mMediaPlayer.play();
	}
	
	/**
	 * Stops playback but keeps the player and views for reuse, unlike stop, which releases
	 * everything.
	 */
	public void stopPlayBack(){
        mMediaPlayer.stop();
	}
	
	public void stop(){
		releasePlayer();
	}
	
	/**
	 * Returns early if LibVLC was never created. The watchdog is cancelled first so its task
	 * cannot end the video during or after teardown. The player then stops, is unhooked from the
	 * vout, and is released before LibVLC. A failure to detach views is logged and teardown goes
	 * on.
	 */
	private void releasePlayer() {
		if (libvlc == null) {
            return;
        }
        TVLog.i(TAG, "Releasing VLC Player");
        synchronized (syncOpeningTimer) {
    		openingTimer.cancel();
        }
       	mMediaPlayer.stop();
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.removeCallback(this);
        try {
        	vout.detachViews();
        } catch (Exception e) {
        	TVLog.w(TAG, "vout.detachViews: " + e.toString());
        }
        mMediaPlayer.release();
        libvlc.release();
        this.hasPlayed = false;
	}

    @Override 
    public void onSurfacesCreated(IVLCVout vout) {
    	TVLog.i(TAG, "onSurfaceCreated");
        if (mVideoSurface != null) {
        	TVLog.i(TAG, "Video Surface Exists");
        	ELBase element = mVideoSurface.element;
        	if (element != null && element.playList != null) {
        		TVLog.i(TAG, "Signaling media ready");
        		element.playList.mediaIsReady();
        	} else {
        		mMediaPlayer.play();
        	}
        }
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    	TVLog.i(TAG, "onSurfaceDestroyed");
    }
    
    /**
     * Set new video size from the video view, or from the display if there is no view.
     */
    private void updateVideoSurfaces() {
        int sw;
        int sh;
    	if (mVideoSurface != null) {
        	TVLog.i(TAG, "Size from video surface");
            sw = mVideoSurface.getWidth();
            sh = mVideoSurface.getHeight();
        } else if (mVideoTexture != null) {
        	TVLog.i(TAG, "Size from video texture");
            sw = mVideoTexture.getWidth();
            sh = mVideoTexture.getHeight();
        } else {
        	TVLog.i(TAG, "Size from display");
        	Point size = TVUtils.getRealDisplaySize();
        	sw = size.x;
            sh = size.y;
        }
    	
    	TVLog.i(TAG, "New video size: " + sw + "x" + sh);
        // force surface buffer size
    	final IVLCVout vout = mMediaPlayer.getVLCVout();
    	vout.setWindowSize(sw, sh);

        mMediaPlayer.setAspectRatio(null);

        if (mVideoSurface != null) mVideoSurface.invalidate();
        else if (mVideoTexture != null) mVideoTexture.invalidate();
    }



    /**
     * Starting at -1 means the first layout call always passes the size check.
     */
    private int oldWidth = -1;
	private int oldHeight = -1;
	
	@Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
    	TVLog.i(TAG, "onNewVideoLayout("+vout.toString()+", "+width+", "+height+", "+visibleWidth+", "+visibleHeight+", "+sarNum+", "+sarDen+")");
        // Only the coded width and height are compared, so a change in visible size or sample
        // aspect ratio alone does not refresh the surfaces.
        if (oldWidth == width && oldHeight == height) return;
        oldWidth = width;
        oldHeight = height;
        updateVideoSurfaces();
    }
    
    
    
    /**
     * Reset on every Opening event and set by the first PositionChanged; hasStarted reports it.
     */
    private boolean firstPosChange = false;

    private class MyPlayerListener implements MediaPlayer.EventListener{

		@Override
		public void onEvent(MediaPlayer.Event event) {
            switch(event.type) {
        	case MediaPlayer.Event.Opening:
        		TVLog.i(TAG, "Event: Opening");
        		firstPosChange = false;
        		// A delay of 0 or less disables the watchdog. A cancelled java.util.Timer cannot
        		// schedule again, so a new one is made each time; a delay of 8 schedules the task
        		// after 8000 ms.
        		if (TVPrefs.vlcOpeningStuckDelay > 0) {
	        		synchronized (syncOpeningTimer) {
	        			openingTimer.cancel();
	        			openingTimer = new Timer("TAG" + openingTimer);
	            		openingTimer.schedule(new openingTimerTask(), TVPrefs.vlcOpeningStuckDelay * 1000L);
	        		}
        		}
        		break;
            
            // Reaching Playing means the opening finished, so the watchdog is stopped and the
            // volume is reapplied.
            case MediaPlayer.Event.Playing:
        		TVLog.i(TAG, "Event: Playing");
        		forceVolume();
        		synchronized (syncOpeningTimer) {
        			openingTimer.cancel();
        		}
            	break;

            case MediaPlayer.Event.Vout:
        		TVLog.i(TAG, "Event: Vout");
        		break;
            
            case MediaPlayer.Event.Paused:
        		TVLog.i(TAG, "Event: Paused");
            	break;

            // Stopped, EndReached and EncounteredError all end the view's video with stopVideo
            // followed by endVideo.
            case MediaPlayer.Event.Stopped:
        		TVLog.i(TAG, "Event: Stopped");
        		synchronized (syncOpeningTimer) {
        			openingTimer.cancel();
        		}
        		if (mVideoSurface != null) {
            		mVideoSurface.stopVideo();
            		mVideoSurface.endVideo();
            	} else if (mVideoTexture != null) {
            		mVideoTexture.stopVideo();
            		mVideoTexture.endVideo();
            	}
            	break;
            
            case MediaPlayer.Event.EndReached:
        		TVLog.i(TAG, "Event: EndReached");
            	if (mVideoSurface != null) {
            		mVideoSurface.stopVideo();
            		mVideoSurface.endVideo();
            	} else if (mVideoTexture != null) {
            		mVideoTexture.stopVideo();
            		mVideoTexture.endVideo();
            	}
            	break;
            
            case MediaPlayer.Event.EncounteredError:
        		TVLog.i(TAG, "Event: EncounteredError");
        		synchronized (syncOpeningTimer) {
        			openingTimer.cancel();
        		}
            	if (mVideoSurface != null) {
            		mVideoSurface.stopVideo();
            		mVideoSurface.endVideo();
            	} else if (mVideoTexture != null) {
            		mVideoTexture.stopVideo();
            		mVideoTexture.endVideo();
            	}
            	break;
            
            // Everything in this block runs once per media, because firstPosChange stays true
            // until the next Opening event.
            case MediaPlayer.Event.PositionChanged:
            	if (!firstPosChange) {
            		forceVolume();
            		synchronized (syncOpeningTimer) {
            			openingTimer.cancel();
            		}
            		TVLog.i(TAG, "Event: First PositionChanged");
            		firstPosChange = true;

            		// The media from getMedia holds its own reference, hence the release after the
            		// tracks are logged.
            		IMedia m = mMediaPlayer.getMedia();
            		if (m != null) {
	            		IMedia.Track[] tracks = m.getTracks();
	            		TVLog.w(TAG, "Tracks in media: " + tracks.length);
	            		for (int i = 0; i < tracks.length; i ++){
	            			IMedia.Track track = tracks[i];
	            			TVLog.i(TAG, i + ": " + track.id + " - " + track.type + " - " + track.codec + " - " + track.language + " - " + track.description);
	            		}
	            		m.release();
            		} else {
            			TVLog.w(TAG, "Can't get MediaPlayer's Media");
            		}
            		// Saved choices are stored as translated names, so they are compared against
            		// translatedName rather than the raw track name.
            		String selectedSubLang = TVPrefs.variables.get("IPTVSELECTEDSUBTITLELANGUAGE");
            		if (selectedSubLang == null) selectedSubLang = "";
            		TrackDescription subTracks[] = getTracks(TRACK_TYPE_SPU);
            		TVLog.w(TAG, "Subtitle tracks: " + subTracks.length);
            		IMedia.Track actualSubTrack = mMediaPlayer.getSelectedTrack(TRACK_TYPE_SPU);
            		if (subTracks != null && subTracks.length > 0) {
            			if (actualSubTrack != null) TVLog.i(TAG, "Actual subtitle track: " + actualSubTrack.id);
            			// The displayed subtitle language defaults to the first track. A track
            			// matching the saved choice is selected and ends the loop; otherwise the
            			// track that is already selected overwrites the default. For example, with
            			// tracks Disable and English, no saved choice and English active,
            			// IPTVSUBTITLELANGUAGE ends up as English.
            			TVPrefs.variables.put("IPTVSUBTITLELANGUAGE", subTracks[0].translatedName);
						for (int i = 0; i < subTracks.length; i ++){
                			TVLog.i(TAG, i + ": " + subTracks[i].name + " id:" + subTracks[i].id);
                			if (selectedSubLang.equals(subTracks[i].translatedName)) {
                				mMediaPlayer.selectTrack(subTracks[i].id);
               	                TVPrefs.variables.put("IPTVSUBTITLELANGUAGE", subTracks[i].translatedName);
            					break;
            				} else if (actualSubTrack != null && subTracks[i].id.equals(actualSubTrack.id)) {
           	                	TVPrefs.variables.put("IPTVSUBTITLELANGUAGE", subTracks[i].translatedName);
            				}
            			}
               		} else {
            			TVLog.w(TAG, "No subtitle tracks found");
               		}

            		String selectedAudLang = TVPrefs.variables.get("IPTVSELECTEDAUDIOLANGUAGE");
            		if (selectedAudLang == null) selectedAudLang = "";
               		TrackDescription audTracks[] = getTracks(TRACK_TYPE_AUDIO);
            		TVLog.w(TAG, "Audio tracks: " + audTracks.length);
               		IMedia.Track actualAudTrack = mMediaPlayer.getSelectedTrack(TRACK_TYPE_AUDIO);
            		if (audTracks != null && audTracks.length > 0) {
            			if (actualAudTrack != null) TVLog.i(TAG, "Actual audio track: " + actualAudTrack.id);
            			// Same default and match rules as for subtitles, applied to the audio
            			// tracks.
            			TVPrefs.variables.put("IPTVAUDIOLANGUAGE", audTracks[0].translatedName);
						for (int i = 0; i < audTracks.length; i ++){
                			TVLog.i(TAG, i + ": " + audTracks[i].name + " id:" + audTracks[i].id);
                			if (selectedAudLang.equals(audTracks[i].translatedName)) {
                				TVLog.i(TAG, "Selecting audio language track");
                				// The track is selected only when volume is above zero, so a
                				// zero-volume deselection done by forceVolume just above is not
                				// undone. The displayed language is still recorded.
                				if (volume > 0) mMediaPlayer.selectTrack(audTracks[i].id);
               	                TVPrefs.variables.put("IPTVAUDIOLANGUAGE", audTracks[i].translatedName);
            					break;
            				} else if (actualAudTrack != null && audTracks[i].id.equals(actualAudTrack.id)) {
           	                	TVPrefs.variables.put("IPTVAUDIOLANGUAGE", audTracks[i].translatedName);
            				}
            			}
               		} else {
            			TVLog.w(TAG, "No audio tracks found");
               		}
            		TVLog.i(TAG, "Variables - Audio: " + TVPrefs.variables.get("IPTVAUDIOLANGUAGE") + " - Subtitles: " + TVPrefs.variables.get("IPTVSUBTITLELANGUAGE"));
            		IMedia.Track t = mMediaPlayer.getSelectedTrack(TRACK_TYPE_AUDIO);
            		IMedia.Track v = mMediaPlayer.getSelectedTrack(TRACK_TYPE_VIDEO);
            		TVLog.i(TAG, "Audio Track: " + (t != null ? t.codec : "") + " - Video Track: " + (v != null ? v.codec : ""));
            	}
            	// Every position change, including the first, passes the 0..1 position and the
            	// length to the active view.
            	if (mVideoSurface != null) {
            		mVideoSurface.onProgress(mMediaPlayer.getPosition(), mMediaPlayer.getLength());
            	} else if(mVideoTexture != null){
            		mVideoTexture.onProgress(mMediaPlayer.getPosition(), mMediaPlayer.getLength());
            	}
            	break;
        	case MediaPlayer.Event.ESAdded:
        		TVLog.i(TAG, "Event: ESAdded");
        		break;
        	case MediaPlayer.Event.ESDeleted:
        		TVLog.i(TAG, "Event: ESDeleted");
        		break;
            }
		}
    }
    
    /**
     * These codes select the branch in getTracks and are also passed straight to the player's
     * track calls.
     */
    private static final int TRACK_TYPE_AUDIO = 0;
    private static final int TRACK_TYPE_VIDEO = 1;
    private static final int TRACK_TYPE_SPU = 2;

    private static final String deinterlaceMode = "blend";
    
    /**
     * translatedName is computed once, using the UI language at construction, and is the key that
     * every language lookup and selection matches on.
     */
    public class TrackDescription {

        final String id;
        final String name;
        final String translatedName;
        final int type;

        public TrackDescription(String id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.translatedName = translateLangFromEnglish(name);
        }

        /**
         * Strips a leading "Track N" label, then each trim prefix in table order, then the square
         * brackets, then applies the current language's replacements. For example, "Track 1 -
         * [English]" becomes " - [English]", then "[English]", then "English", which is "Anglais"
         * when the language is fr. Languages not in the list keep the cleaned name.
         */
        private String translateLangFromEnglish(String iname) {
        	String currentLang = TVPrefs.getLanguage();
    		String name = iname;
    		if (iname.toLowerCase().startsWith("track ") && iname.length() >= 7) name = iname.substring(7);
    		for (int i = 0; i < SUB_AUD_TRIM_STRINGS.length; i ++) {
    			if (name.toLowerCase().startsWith(SUB_AUD_TRIM_STRINGS[i])) { 
    				name = name.substring(SUB_AUD_TRIM_STRINGS[i].length());
    			}
    		}
        	name = name.replaceAll("[\\[\\]]", "");
        	for (int i = 0; i < SUB_AUD_LANGUAGES.length; i ++) {
        		if (SUB_AUD_LANGUAGES[i].equals(currentLang)) {
        			for (int j = 0; j < SUB_AUD_TRANSLATION_STRINGS[i].length; j ++) {
        				// Each key is used as a case-insensitive regex that replaces every
        				// occurrence, in table order. This is why the long visually-impaired
        				// phrase comes before shorter keys.
        				name = name.replaceAll("(?i)" + SUB_AUD_TRANSLATION_STRINGS[i][j][0], SUB_AUD_TRANSLATION_STRINGS[i][j][1]);
        			}
        			break;
        		}
        	}
        	return name;
        }
    }

    /**
     * These are checked in order and each is removed at most once, so "dvb subtitles - " is cut
     * before the generic " - " is tested.
     */
    private static final String[] SUB_AUD_TRIM_STRINGS = { "dvb subtitles - ", "dvb subtitles: ", " - " };
    
    /**
     * Index i here selects row i of SUB_AUD_TRANSLATION_STRINGS, so both arrays must keep the same
     * order when a language is added.
     */
    private static final String[] SUB_AUD_LANGUAGES = { "fr", "de", "en" };
    private static final String[][][] SUB_AUD_TRANSLATION_STRINGS = 
    	{// French 0
    	 { { "Disable", "Desactivé" }, { "French", "Français" }, { "German", "Allemand" }, { "English", "Anglais" }, { "hearing impaired", "Malentendants" }, 
          { "Audio description for the visually impaired", "Audio Description" }, { "qad", "Audio Description" }, { "Original audio", "Version Originale" }, 
          { "qaa", "Version Originale" } }, 
         // German 1
    	 { { "Disable", "Deaktivieren" }, { "French", "Französisch" }, { "German", "Deustsch" }, { "English", "Englisch" }, { "hearing impaired", "Hörgeschädigte" },
    	   { "Audio description for the visually impaired", "Audiodeskription" }, { "qad", "Audiodeskription" }, { "Original audio", "Original-Audio" },
    	   { "qaa", "Original-Audio" } },
    	 // English 2
    	 { { "qad", "Audio description" }, { "qaa", "Original audio" } }
    	};

    /**
     * Only audio and subtitle types are fetched; any other type, including video, and a null
     * result from the player both give an empty array.
     */
    private TrackDescription[] getTracks(final int type) {
    	IMedia.Track schts[] = null;
    	TrackDescription[] descriptions = new TrackDescription[0];
    	switch (type) {
        case TRACK_TYPE_AUDIO:
        	schts = mMediaPlayer.getTracks(TRACK_TYPE_AUDIO);
            break;
        case TRACK_TYPE_SPU:
        	schts = mMediaPlayer.getTracks(TRACK_TYPE_SPU);
            break;
        default:
            return descriptions;
    	}

        if (schts != null){
        	descriptions = new TrackDescription[schts.length];
        	for (int i = 0; i < schts.length; i ++){
            	descriptions[i] = new TrackDescription(schts[i].id, schts[i].name, type);
            }
        }
        
        return descriptions;
    }

    /**
     * Joins the translated names with "|", for example "English|Français". It returns an empty
     * string when there are no tracks, and these strings are what setAudioLanguage expects.
     */
    public String getAudioLanguages() {
        TrackDescription tracks[] = getTracks(TRACK_TYPE_AUDIO);
        String s = "";
        if (tracks != null && tracks.length > 0) {
            for (int i = 0; i < tracks.length; i ++){
                if (!s.isEmpty()) s = s + "|";
                s = s + tracks[i].translatedName;
            }
        } else {
        	TVLog.w(TAG, "No audio tracks found");
        }
        return s;
    }
    
    /**
     * The first track whose translated name equals lang is selected. Storing it as the selected
     * language too makes the first position change of later media pick it again. With no match,
     * nothing changes.
     */
    public void setAudioLanguage(String lang) {
        TrackDescription tracks[] = getTracks(TRACK_TYPE_AUDIO);
        if (tracks != null && tracks.length > 0) {
			for (int i = 0; i < tracks.length; i ++){
				if (tracks[i].translatedName.equals(lang)) {
					mMediaPlayer.selectTrack(tracks[i].id);
   	                TVPrefs.variables.put("IPTVAUDIOLANGUAGE", lang);
   	                TVPrefs.variables.put("IPTVSELECTEDAUDIOLANGUAGE", lang);
					break;
				}
			}
		} else {
        	TVLog.w(TAG, "No audio tracks found");
		}
    }
    
    public String getSubtitleLanguages() {
        TrackDescription tracks[] = getTracks(TRACK_TYPE_SPU);
        String s = "";
        if (tracks != null && tracks.length > 0) {
            for (int i = 0; i < tracks.length; i ++){
                if (!s.isEmpty()) s = s + "|";
                s = s + tracks[i].translatedName;
            }
        } else {
        	TVLog.w(TAG, "No subtitle tracks found");
        }
        return s;
    }
    
    /**
     * Same as setAudioLanguage for subtitles, except that an empty track list is not logged.
     */
    public void setSubtitleLanguage(String lang) {
        TrackDescription tracks[] = getTracks(TRACK_TYPE_SPU);
        if (tracks != null && tracks.length > 0) {
			for (int i = 0; i < tracks.length; i ++){
				if (tracks[i].translatedName.equals(lang)) {
					mMediaPlayer.selectTrack(tracks[i].id);
   	                TVPrefs.variables.put("IPTVSUBTITLELANGUAGE", lang);
   	                TVPrefs.variables.put("IPTVSELECTEDSUBTITLELANGUAGE", lang);
					break;
				}
			}
        }
    }

 
    /**
     * True from the first position change of the current media until the next Opening event.
     */
    public boolean hasStarted(){
    	return firstPosChange;
    }

 
    /**
     * Fraction from 0 to 1 as reported by the player, or -1 when no player exists.
     */
    public float getPosition(){
    	if (mMediaPlayer != null) return mMediaPlayer.getPosition();
    	return -1;
    }

 
    /**
     * Current playback time in milliseconds from the player, or -1 without a player.
     */
    public long getTime(){
    	if (mMediaPlayer != null) return mMediaPlayer.getTime();
    	return -1;
    }

    /**
     * Replaced on each Opening event and cancelled on Playing, Stopped, error, the first position
     * change and release; all access goes through syncOpeningTimer.
     */
    private Timer openingTimer = new Timer(TAG + " Timer");
    private final Object syncOpeningTimer = new Object();
    
    /**
     * Runs on the timer's own thread when no Playing event or first position change arrived in
     * time. It ends the video through the view as an error would, without stopping the player
     * here.
     */
    private class openingTimerTask extends TimerTask {
	    public void run() {
	    	TVLog.w(TAG, "Player seems to be stuck at opening, terminating");
    		if (mVideoSurface != null) {
	    		mVideoSurface.stopVideo();
	    		mVideoSurface.endVideo();
	    	} else if (mVideoTexture != null) {
	    		mVideoTexture.stopVideo();
	    		mVideoTexture.endVideo();
	    	}

	    }
    }
}
