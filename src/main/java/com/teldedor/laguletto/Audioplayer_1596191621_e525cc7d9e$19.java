package com.teldedor.laguletto;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast when track info cannot be fetched.
 */
final class Audioplayer_1596191621_e525cc7d9e$19 implements Runnable
{

    final Audioplayer_1596191621_e525cc7d9e owner;
    
    Audioplayer_1596191621_e525cc7d9e$19(Audioplayer_1596191621_e525cc7d9e au)
    {
        owner = au;
    }
    
    @Override
	public void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
