package com.caldelor.freemusic2019;

/**
 * Tags read from a file or asset.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
