/*
 * Launches the player through the test host, waits until the track list has items and laid-out
 * rows, then walks the window's view tree and prints the text of every visible text view.
 */
package com.beltenor;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches the launcher activity in Robolectric, runs what it starts
 * and prints what the screen shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Host host = new Host();
        Activity player = host.launch().get();
        RecyclerView tracks = player.findViewById(R.id.tracks);
        // Both conditions are needed: the adapter must have items and the list must have laid out
        // rows, or the printout would show no tracks.
        host.runUntil(() -> tracks.getAdapter().getItemCount() > 0 && tracks.getChildCount() > 0);
        print(player.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        if (view instanceof TextView && view.isShown())
        {
            // A clickable text view that is not a group prints inside brackets, so one reading OK
            // shows as [OK].
            System.out.println((view instanceof ViewGroup ? "" : view.isClickable() ? "[" : "") +
                    ((TextView) view).getText() + (view.isClickable() ? "]" : ""));
        }
        // Children are visited depth first in child order, so the lines follow the view hierarchy
        // from top to bottom.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
