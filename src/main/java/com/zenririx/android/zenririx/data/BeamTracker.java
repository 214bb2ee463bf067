package com.zenririx.android.zenririx.data;

/**
 * Beam tracker settings from the setup's "tracker" object; fields carry the JSON keys.
 */
public class BeamTracker {

    private String url;
    private boolean pageviews;
    private boolean timespent;
    private boolean progress;
    private boolean audio;
    private String read_later_url;

    public String getUrl() {
        return url;
    }

    public boolean shouldTrackPageViews() {
        return pageviews;
    }

    public boolean shouldTrackTimeSpent() {
        return timespent;
    }

    public boolean shouldTrackProgress() {
        return progress;
    }

    /**
     * Beam events are the audio events.
     */
    public boolean shouldTrackBeamEvents() {
        return audio;
    }

    public String getBookmarkBeamUrl() {
        return read_later_url;
    }
}
