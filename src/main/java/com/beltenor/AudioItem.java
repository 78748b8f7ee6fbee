/*
 * Holds one track's title, URL, description and type, all fixed at construction; being
 * Serializable, it can be written with object streams along with whatever holds it.
 */
package com.beltenor;

import java.io.Serializable;

/**
 * One track of a playlist, as the player lists it.
 */
public class AudioItem implements Serializable
{
    final String title;
    final String url;
    final String description;
    final String trackType;

    AudioItem(String title, String url, String description, String trackType)
    {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }
}
