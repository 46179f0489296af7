/*
 * Video element for a stream, which ELVideo.startView plays from its name, not from a local copy.
 * It passes on optional DRM parameters and, when given, a media format that replaces fileName.
 */
package com.ralleren.tvslide4droid;

public class ELVideoStream extends ELVideo {

    /**
     * Stream without DRM parameters.
     */
    ELVideoStream(String filename, String thename, long duration, String MD5, String mediaFormat) {
        this(filename, thename, duration, MD5, mediaFormat, null);
    }

    ELVideoStream(String filename, String thename, long duration, String MD5, String mediaFormat, DRMParams params) {
        super(filename, thename, duration, MD5);

        setDRMParams(params);
        if (mediaFormat != null) {
            fileName = TVUtils.fixAndroidFilename(mediaFormat);
        }
    }

}
