package com.beltenor;

/**
 * Shows track info built only from the item, with every other field empty.
 */
final class Audioplayer_1602521034_8ed412cf82$18 implements Runnable {
    final Audioplayer_1602521034_8ed412cf82 player;
    final AudioItem item;

    Audioplayer_1602521034_8ed412cf82$18(Audioplayer_1602521034_8ed412cf82 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1602521034_8ed412cf82.stopTrackInfoRequest(this.player);
        // Unlike the callback in $17, the dialog is reset before the fields are filled.
        Audioplayer_1602521034_8ed412cf82.resetTrackInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        Audioplayer_1602521034_8ed412cf82.refreshTrackInfo(this.player);
        this.player.trackInfoAvailable = true;
        this.player.showDialog(2);
    }
}
