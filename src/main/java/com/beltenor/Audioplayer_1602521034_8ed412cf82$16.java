package com.beltenor;

/**
 * Resolver callback for one item of this player.
 */
final class Audioplayer_1602521034_8ed412cf82$16 implements ItemResolver.Callback {
    final Audioplayer_1602521034_8ed412cf82 player;
    final AudioItem item;

    Audioplayer_1602521034_8ed412cf82$16(Audioplayer_1602521034_8ed412cf82 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedItem audioItem) {
        Audioplayer_1602521034_8ed412cf82.handleResolvedItem(this.player, this.item, audioItem);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only these two reasons keep the URL
        if (reason == -3 || reason == -1) {
            this.player.failedUrl = url;
        }
    }
}
