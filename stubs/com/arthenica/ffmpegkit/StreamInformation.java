package com.arthenica.ffmpegkit;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for FFmpegKit's StreamInformation: one stream of ffprobe's JSON.
 */
public class StreamInformation {
    private final JSONObject stream;

    StreamInformation(JSONObject stream) {
        this.stream = stream;
    }

    public String getType() {
        return stream.getString("codec_type");
    }

    public Long getWidth() {
        return stream.getLong("width");
    }

    public Long getHeight() {
        return stream.getLong("height");
    }

    public String getSampleRate() {
        return stream.getString("sample_rate");
    }
}
