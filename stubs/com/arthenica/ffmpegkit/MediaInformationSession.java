package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit's probe session: null media information when ffprobe failed.
 */
public class MediaInformationSession {
    private final MediaInformation mediaInformation;

    MediaInformationSession(MediaInformation mediaInformation) {
        this.mediaInformation = mediaInformation;
    }

    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
