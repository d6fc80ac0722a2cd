package com.instagram.direct;

import java.util.Map;

/** Test stand-in for a voice message's audio info, and the host's mapper that lists its fields. */
public class TestAudio {
    public final String url;

    public TestAudio(String url) {
        this.url = url;
    }

    public static Map<String, Object> fields(TestAudio audio) {
        return Map.of("audio_src", audio.url, "waveform_sampling_frequency_hz", 10);
    }
}
