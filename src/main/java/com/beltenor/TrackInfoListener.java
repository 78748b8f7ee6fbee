/*
 * A single callback method that receives the TrackInfo built for a request.
 */
package com.beltenor;

/**
 * Takes the answer to a track info request, on the main thread.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
