/*
 * Carries one immutable string: either a local file path or a remote URL.
 */
package com.beltenor;

/**
 * What AudioService plays for an AudioItem: a cached file's path or the item's URL.
 */
public class ResolvedItem
{
    final String path;

    ResolvedItem(String path)
    {
        this.path = path;
    }
}
