/*
 * VideoUtils picks a video backend code from TVPrefs flags: LibVLC (4) unless ignoreVLC is set,
 * then ExoPlayer (1), otherwise MediaPlayer (0). It also builds a readable label from that backend
 * and the render mode.
 */
package com.ralleren.tvslide4droid.util

import com.ralleren.tvslide4droid.TVPrefs

object VideoUtils {
    @JvmStatic
    @JvmOverloads
    fun getVideoAPI(ignoreVLC: Boolean = false): Int {
        var intRet: Int
        if (!ignoreVLC && TVPrefs.USE_LIBVLC)
            intRet = 4 // LibVLC
        else if (TVPrefs.USE_EXOPLAYER)
            intRet = 1 // ExoPlayer
        else
            intRet = 0 // MediaPlayer

        return intRet
    }

    @JvmStatic
    val videoAPIString: String
        get() {
            var strRet = "Unknown"
            // The label never ignores VLC. An unknown render mode adds no suffix; for example,
            // ExoPlayer with mode 1 gives "ExoPlayer on a TextureView".
            when (getVideoAPI()) {
                0 -> strRet = "MediaPlayer"
                1 -> strRet = "ExoPlayer"
                4 -> strRet = "LibVLC"
            }

            when (TVPrefs.videoRenderMode) {
                0 -> strRet += " on a SurfaceView"
                1 -> strRet += " on a TextureView"
                2 -> strRet += " on an OpenGL Surface"
            }

            return strRet
        }
}
