package com.teldedor.laguletto;

/**
 * Load callback for one audio item; passes the result back to the owner along with the item it was
 * made for.
 */
final class Audioplayer_1596191621_e525cc7d9e$16 implements AudioItemLoader.Listener
{

    final AudioItem item;
    final Audioplayer_1596191621_e525cc7d9e owner;
    
    Audioplayer_1596191621_e525cc7d9e$16(Audioplayer_1596191621_e525cc7d9e au, AudioItem audioitem)
    {
        owner = au;
        item = audioitem;
    }
    
    @Override
	public void onLoaded(AudioItemResult result)
    {
        Audioplayer_1596191621_e525cc7d9e.access$3300(owner, item, result);
    }

	@Override
	public void onStatus(String s, int i) 
	{
		// Only statuses -3 and -1 are kept as the owner's error message; any others are ignored.
		if (i == -3 || i == -1)
		{
			owner.errorMessage = s;
		}	
	}
}
