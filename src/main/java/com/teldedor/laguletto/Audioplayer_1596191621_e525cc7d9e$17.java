package com.teldedor.laguletto;

/**
 * Fills in the track info fields from the item and the looked-up details, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audioplayer_1596191621_e525cc7d9e$17 implements TrackInfoListener
{
	final Audioplayer_1596191621_e525cc7d9e owner;
    final AudioItem item;

    Audioplayer_1596191621_e525cc7d9e$17(Audioplayer_1596191621_e525cc7d9e audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
	public void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audioplayer_1596191621_e525cc7d9e.access$5300(owner);
        owner.infoTitle = item.title;
        // A null lookup gives empty strings, so the dialog never shows values left from an earlier
        // track.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        Audioplayer_1596191621_e525cc7d9e.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1596191621_e525cc7d9e.access$5500(owner);
        owner.showDialog(2);
    }
}
