package com.zenririx.android.zenririx.ui.audio;

/**
 * Holds the EventBus event that tells the Android Auto browser to refresh its bookmarks list.
 */
public class AndroidAutoBrowserService {

    /**
     * Posted after the audio bookmarks changed. It carries no data.
     */
    public static class AudioAndroidAutoBookmarksListRefresh {
        public AudioAndroidAutoBookmarksListRefresh() {
        }
    }
}
