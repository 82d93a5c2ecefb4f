/*
 * Plain holder for four text tags of one track, filled by StreamInfoTask.read.
 */
package com.welmebex.Anasheed_Atfal_mp3;

/** The tags read from a track; any field may be null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
