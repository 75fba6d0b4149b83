/*
 * Wraps a MIDP Player for one sound loaded as a class resource. The constructor creates, realizes
 * and prefetches it and registers itself as listener. start() plays only when the player exists
 * and the enabled and ready flags are set. playerUpdate clears both flags while the audio device
 * is unavailable and sets them again when it returns.
 */
package player;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    
    private Player player;
    private VolumeControl volume;
    
    private String url;
    private String type;
    
    public boolean enabled;
    private boolean ready;
    
    
    // SoundPlayer( String, String ) - Constructor del player
    public SoundPlayer( String url, String type ) {
        this.url = url;
        this.type = type;
	    // Any failure while loading leaves player null, and start and stop then do nothing.
	    InputStream inputSound = this.getClass().getResourceAsStream(url);
        try { 
            player = Manager.createPlayer( inputSound, type );// Creo player
            if( player != null )    { //Si se cargo el audio...
                player.realize();
                player.prefetch();
                player.setLoopCount( 1 ); //play once
            }
        } catch( Exception e ) { }
        if( player != null )   { //Si se cargo el audio...
            player.addPlayerListener( this );
        }
        try {
        	// With no player this throws and volume stays null, so setVolume returns 0.
        	volume = (VolumeControl)player.getControl("VolumeControl");
        } catch (Exception e) { }
        enabled = true;
        ready = true;
    }
    
    // setVolume( int )
    public final int setVolume( int v )   {
        try {
        	return volume.setLevel(v);

        } catch (Exception e)   {  }
        return 0;
    }
    
    
    // stop() 
    public final void stop()  {
        if( player != null )
            if( player.getState() == Player.STARTED )
                try {
                    // Rewinding first makes the next start play from the beginning; if rewinding
                    // fails, stop is still tried.
                    player.setMediaTime(0);
            	    player.stop();
                } catch( Exception mex ) {
            	    try {
                        player.stop();
            	    } catch (Exception e) {
            	    }
                }
    }
    
    // replay( int )
    public final void replay( int loops ) {
        try {
        	stop();
        	// stop() runs first because it only acts on a started player; the loop count is then
        	// set on a stopped player.
        	player.setLoopCount(loops);
            start();
        } catch ( Exception err ) {  }
    }
    
    
    // stops playback and flips the enabled flag
    public final void toggleMute()    {
        stop();
        enabled = !enabled;
    }
    
    // start()
    public final void start() {
        if (player != null && enabled && ready) {
            try {
                // A player that is already STARTED is left running, so calling start again does
                // not restart it.
                if (player.getState() == Player.PREFETCHED || 
                		player.getState() == Player.REALIZED)
                    player.start();
            }   catch (MediaException e) { }
        }
    }
    
    public final void playerUpdate(Player player, String event, Object data)  {
        // Events are compared by reference (==), so only the exact PlayerListener constant strings
        // match.
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
                    enabled = false;
                    ready = false;
        } else if (event == PlayerListener.DEVICE_AVAILABLE) {
                    enabled = true;
                    ready = true;
        }
    }

}
