package com.mivorio.dev647204.app656641;

/**
 * The tags read from a track file.
 */
public class TrackInfo {
    /** The title tag; null when the file has none. */
    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
}
