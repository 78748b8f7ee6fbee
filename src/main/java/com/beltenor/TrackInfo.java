/*
 * Immutable holder of artist, album and genre; the constructor turns each null into "" so readers
 * never meet null.
 */
package com.beltenor;

/**
 * What a track's metadata tells of it; a missing value is empty.
 */
public class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre)
    {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
