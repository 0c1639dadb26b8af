package com.arthenica.ffmpegkit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FFmpegKit's MediaInformation, over ffprobe's JSON.
 */
public class MediaInformation {
    /**
     * Only the streams are kept, unlike FFmpegKit, which also exposes format data.
     */
    private final List<StreamInformation> streams = new ArrayList<>();

    MediaInformation(JSONObject probe) {
        JSONArray array = probe.getJSONArray("streams");
        for (int i = 0; array != null && i < array.size(); i++) {
            streams.add(new StreamInformation(array.getJSONObject(i)));
        }
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
