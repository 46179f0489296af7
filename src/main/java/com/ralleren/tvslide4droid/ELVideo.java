/*
 * Plays a video element, or a chain of videos merged into it, through one of three player views
 * picked when the view is created. addVideo copies other elements' file details into fileList.
 * downloadFiles fetches those files after the base file. startView joins the main file and each
 * list entry into one semicolon-separated URL for the player. createView must run before
 * startView, startMedia and stopView, because those reach the video only through the player field
 * it sets; without a player they touch no video. The render mode starts from
 * TVPrefs.videoRenderMode, but DRM or 4K rendering forces the surface player.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.View;

import com.ralleren.tvslide4droid.util.VideoUtils;

import java.util.ArrayList;

public class ELVideo extends ELBase {
    public static final String TAG = "ELVideo";
    /**
     * Render mode copied from the preferences when the element is built: 0 surface, 1 texture, 2
     * GL player. createView may overwrite it with 0, and it then stays 0 for later calls.
     */
    private int mode = TVPrefs.videoRenderMode;

    /**
     * Holds the same object as elementView after createView. removeView clears only elementView,
     * so stopView can still reach the running player through this field.
     */
    View player = null;
    DRMParams drmParams = null;

    boolean keepVideoRatio = false;
    int backgroundColor = 0;
    /**
     * Extra videos that play after this element's own file, in the order addVideo received them.
     */
    ArrayList<VideoFile> fileList = new ArrayList<VideoFile>();

    /**
     * Copy of another video element's identity and file fields, taken at merge time; later changes
     * to that element are not seen here.
     */
    private class VideoFile {
        String name;
        String md5;
        String fileName;
        String mediaTitle;
        String mediaComment;

        VideoFile(ELVideo video) {
            name = video.name;
            md5 = video.MD5;
            fileName = video.fileName;
            mediaTitle = video.mediaTitle;
            mediaComment = video.mediaComment;
        }
    }

    /**
     * Autosync is turned off. The stored duration is later passed to the player as the start time
     * by startView, unless addVideo has reset it to 0.
     */
    ELVideo(String filename, String thename, long duration, String MD5) {
        super(filename, thename, true);
        autoSync = false;
        this.duration = duration;
        this.MD5 = MD5;
    }

    public void setKeepVideoRatio(boolean keep) {
        keepVideoRatio = keep;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setDRMParams(DRMParams params) {
        drmParams = params;
    }

    /**
     * A file is protected when it matches, ignoring case, this element's own fileName or any
     * merged video's fileName. A null argument or a null own fileName gives false without checking
     * the list. Example: with own file "a.mp4" and a merged "B.MP4", "b.mp4" is protected and
     * "c.mp4" is not.
     */
    @Override
    public boolean isFileProtected(String filename) {
        boolean yes = false;
        if (filename != null && fileName != null) {
            if (filename.equalsIgnoreCase(fileName)) {
                yes = true;
            } else {
                for (int i=0; i < fileList.size(); i++) {
                    if (filename.equalsIgnoreCase(fileList.get(i).fileName)) {
                        yes = true;
                        break;
                    }
                }
            }
        }
        return yes;
    }

    /**
     * Appends the video's details to the chain, with no duplicate check, and zeroes duration so
     * the chain starts playing at time 0. Returns false in every case.
     */
    public boolean addVideo(ELVideo video) {
        boolean already = false;
        fileList.add(new VideoFile(video));
        duration = 0;
        TVLog.i(TAG, "ELVideo with "+(fileList.size()+1)+" videos");
        return already;
    }

    /**
     * Gives one line per merged video name, indented by four spaces; flags is ignored, and an
     * empty chain gives an empty string.
     */
    @Override
    public String getMedias(int flags) {
        String str = "";
        for(int i=0; i<fileList.size(); i++) {
            VideoFile vf = fileList.get(i);
            str += "    "+vf.name+"\n";
        }
        return str;
    }

    /**
     * The base call fetches this element's own file first. Each merged video is then fetched from
     * a remote root adjusted for its name, written to localRoot plus its fileName with a ".tmp"
     * suffix, and checked against its md5. The per-file counts are added to the total.
     */
    @Override
    public int downloadFiles(String remoteURLRoot, boolean forceDownload) {
        int fileCount = super.downloadFiles(remoteURLRoot, forceDownload);
        String remoteFileRoot;
        for(int i=0; i<fileList.size(); i++) {
            VideoFile vf = fileList.get(i);
            remoteFileRoot = TVUtils.fixRemoteRoot(vf.name, remoteURLRoot);
            String localFileName = localRoot+vf.fileName;
            fileCount += TVUtils.downloadFile(localFileName+".tmp", remoteFileRoot, vf.md5,false);
        }
        return fileCount;
    }

    @Override
    public View createView(Context context) {
        // DRM playback and 4K rendering both override the preferred mode with the surface player.
        if (drmParams != null) {
            TVLog.i(TAG, "Video uses DRM, forcing surface player");
            mode = 0;
        } else if (TVPrefs.render4K) {
            mode = 0;
        }

        // 0: surface player, 1: texture player, 2: GL player
        switch (mode) {
            case 0:
                // The surface player gets neither DRM params nor the keep-ratio flag here;
                // playVideo hands it drmParams when playback starts.
                elementView = new TVSurfacePlayer(context, this, VideoUtils.getVideoAPI());
                elementView.setBackgroundColor(backgroundColor);
                break;

            case 1:
                elementView = new TVTexturePlayer(context, this, VideoUtils.getVideoAPI());
                ((TVTexturePlayer)elementView).setDrmParams(drmParams);
                ((TVTexturePlayer)elementView).setKeepVideoRatio(keepVideoRatio);
                elementView.setBackgroundColor(backgroundColor);
                break;

            case 2:
                elementView = new TVGLPlayer(context, this, drmParams);
                ((TVGLPlayer)elementView).setKeepVideoRatio(keepVideoRatio);
                elementView.setBackgroundColor(backgroundColor);
                break;

            default:
                TVLog.e(TAG, "Unsupported video playback mode "+mode);
                break;
        }

        player = elementView;
        return elementView;
    }

    /**
     * Only elementView is dropped; player keeps its reference so the video can still be stopped
     * afterwards.
     */
    @Override
    public void removeView() {
        elementView = null;
    }

    /**
     * Sets the element volume on whichever player was created and then starts url at startTime.
     * Only the surface player handles looping and gets drmParams at this point; the texture player
     * received them in createView, and the GL player received them in its constructor.
     */
    private void playVideo(String url, long startTime) {
        TVLog.i(TAG, "playVideo("+url+", "+startTime+")");
        if (player instanceof TVSurfacePlayer) {
            // Case-insensitive prefix test: a comment such as "#LOOP forever" turns looping on.
            if (mediaComment.toLowerCase().startsWith("#loop")) {
                TVLog.i(TAG, "Video "+url+" is looping");
                ((TVSurfacePlayer)player).setLoop(true);
            }
            ((TVSurfacePlayer)player).setVolume(volume);
            ((TVSurfacePlayer)player).playVideo(url, null, startTime, drmParams);
        } else if (player instanceof TVTexturePlayer) {
            ((TVTexturePlayer)player).setVolume(volume);
            ((TVTexturePlayer)player).playVideo(url, startTime);
        } else if (player instanceof TVGLPlayer) {
            ((TVGLPlayer)player).setVolume(volume);
            ((TVGLPlayer)player).playVideo(url, startTime);
        }
    }

    /**
     * After the base start, tells the created player to start. With no player, only the base start
     * runs.
     */
    @Override
    public void startMedia() {
        super.startMedia();
        if (player instanceof TVTexturePlayer) {
            ((TVTexturePlayer)player).startVideo();
        } else if (player instanceof TVSurfacePlayer) {
            ((TVSurfacePlayer)player).startVideo();
        } else if (player instanceof TVGLPlayer) {
            ((TVGLPlayer)player).startVideo();
        }
    }

    private void stopVideo() {
        if (player instanceof TVSurfacePlayer) {
            ((TVSurfacePlayer)player).stopVideo();
        } else if (player instanceof TVTexturePlayer) {
            ((TVTexturePlayer)player).stopVideo();
        } else if (player instanceof TVGLPlayer) {
            ((TVGLPlayer)player).stopVideo();
        }
    }

    @Override
    public void startView() {
        super.startView();
        if (player != null) {
            String realName;
            // A stream plays from its name as given. A downloaded file plays from its local copy.
            // A video stream element is never downloaded (downloadList leaves it out).
            if ((this instanceof ELVideoStream) || TVUtils.isStream(name)) {
                TVLog.i(TAG, "Video is a stream");
                realName = name;
            } else {
                realName = fileName;
            }
            TVLog.i(TAG, "startView("+localRoot+", "+realName+")");
            // Any string containing "://" counts as a complete URL and is left unchanged.
            if (!realName.contains("://")) {
                realName = "file://"+localRoot+realName;
            }

            for(int i=0; i<fileList.size(); i++) {
                VideoFile vf = fileList.get(i);
                String fName = vf.fileName;
                if (!fName.contains("://")) {
                    fName = "file://"+localRoot+fName;
                }
                realName += ";"+fName;
            }

            // When the playlist has an aircast overlay, the player's listener forwards progress to
            // it and clears it when playback finishes. The listener is attached before playVideo
            // is called.
            if (playList != null) {
                final ELAircast aircast = playList.getAircast();
                TVLog.i(TAG, "Aircast overlay for playlist "+playList.getName()+": "+aircast);
                if (aircast != null) {
                    if (player instanceof TVSurfacePlayer) {
                        ((TVSurfacePlayer)player).setTVVideoListener(new TVProgressListener() {
                            @Override
                            public void onFinished(int reason) {
                                aircast.clear();
                            }
                            @Override
                            public void onProgress(float percent, long currTime) {
                                aircast.onProgress(percent,currTime);
                            }
                        });
                    } else if (player instanceof TVTexturePlayer) {
                        ((TVTexturePlayer)player).setTVVideoListener(new TVProgressListener() {
                            @Override
                            public void onFinished(int reason) {
                                aircast.clear();
                            }
                            @Override
                            public void onProgress(float percent, long currTime) {
                                aircast.onProgress(percent,currTime);
                            }
                        });
                    } else if (player instanceof TVGLPlayer) {
                        ((TVGLPlayer)player).setTVVideoListener(new TVProgressListener() {
                            @Override
                            public void onFinished(int reason) {
                                aircast.clear();
                            }
                            @Override
                            public void onProgress(float percent, long currTime) {
                                aircast.onProgress(percent,currTime);
                            }
                        });
                    }
                } else {
                    TVLog.i(TAG, "No aircast overlay");
                }
            } else {
                TVLog.w(TAG, "No playlist!");
            }

            // duration is passed as the start time; it is 0 once other videos have been merged in.
            playVideo(realName, duration);
            TVLog.i(TAG, "startView done.");
        }
    }

    @Override
    public void stopView() {
        super.stopView();
        TVLog.i(TAG, "stopView("+localRoot+", "+name+")");
        stopVideo();
    }

    /**
     * Names the player kind, or "Unknown Player" when no player view has been created; the text
     * always ends with a newline.
     */
    @Override
    public String getStatus() {
        String status = "Video "+name;
        if (player instanceof TVSurfacePlayer) {
            status += " (Surface Player)";
        } else if (player instanceof TVTexturePlayer) {
            status += " (Texture Player)";
        } else if (player instanceof TVGLPlayer) {
            status += " (GL Player)";
        } else {
            status += " (Unknown Player)";
        }
        return status+"\n";
    }
}
