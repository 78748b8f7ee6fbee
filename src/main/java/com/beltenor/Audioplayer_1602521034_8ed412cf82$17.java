package com.beltenor;

/**
 * Fills the player's track info fields for one item and then shows dialog 2.
 */
final class Audioplayer_1602521034_8ed412cf82$17 implements TrackInfoListener {
    final Audioplayer_1602521034_8ed412cf82 player;
    final AudioItem item;

    Audioplayer_1602521034_8ed412cf82$17(Audioplayer_1602521034_8ed412cf82 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the request stopped before any fields change.
        this.player.removeDialog(3);
        Audioplayer_1602521034_8ed412cf82.stopTrackInfoRequest(this.player);
        // Title and URL always come from the item. A null trackInfo leaves artist, album and genre
        // empty.
        this.player.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        Audioplayer_1602521034_8ed412cf82.refreshTrackInfo(this.player);
        // Set after the refresh and before the dialog is shown.
        this.player.trackInfoAvailable = true;
        Audioplayer_1602521034_8ed412cf82.resetTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
