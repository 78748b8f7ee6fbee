package com.beltenor;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1602521034_8ed412cf82$19 implements Runnable {
    final Audioplayer_1602521034_8ed412cf82 player;

    Audioplayer_1602521034_8ed412cf82$19(Audioplayer_1602521034_8ed412cf82 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
