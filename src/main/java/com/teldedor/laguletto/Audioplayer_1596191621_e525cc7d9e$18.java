package com.teldedor.laguletto;

/**
 * Shows dialog 2 with only the item's title and description, clearing the artist, album, genre and
 * extra fields.
 */
final class Audioplayer_1596191621_e525cc7d9e$18 implements Runnable
{

    final AudioItem item;
    final Audioplayer_1596191621_e525cc7d9e owner;
    
    Audioplayer_1596191621_e525cc7d9e$18(Audioplayer_1596191621_e525cc7d9e au, AudioItem audioitem)
    {
        owner = au;
        item = audioitem;
    }
    
    @Override
	public void run()
    {
        owner.removeDialog(3);
        Audioplayer_1596191621_e525cc7d9e.access$5300(owner);
        Audioplayer_1596191621_e525cc7d9e.access$5500(owner);
        // Fields are set after the two owner calls here, unlike in the listener version.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        Audioplayer_1596191621_e525cc7d9e.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
