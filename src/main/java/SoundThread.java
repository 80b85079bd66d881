/*
 * Plays one sound on its own thread so that loading and starting a player do not block the caller.
 * run stops whatever GameCanvas.currentPlayer holds, starts the requested sound, waits 200 ms,
 * closes any buffer it created and then clears GameCanvas.soundBusy, which lets playSound admit
 * lower-priority sounds again. Preloaded sounds reuse the player made at startup; the others are
 * first read from their resource into memory.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public final class SoundThread extends Thread
{
    byte soundIndex;
    byte loopCount;
    /**
     * Buffer for a streamed sound; stays null for preloaded sounds.
     */
    ByteArrayInputStream dataStream;

    public SoundThread( byte sound, byte loop )
    {
        this.soundIndex = sound;
        this.loopCount = loop;
    }

    public final void run()
    {
        GameCanvas.stopSound();
        
        play(soundIndex, loopCount);
        try
        {
            Thread.sleep( 200 );
            if ( dataStream != null )
                {
                    dataStream.close();
                }
        }
        catch ( Exception e )
        {}
        // Cleared even when playback failed, since play catches every error.
        GameCanvas.soundBusy = false;
    }

    private void play(byte sound, byte loop)
    {
        if(GameCanvas.soundEnabled)
        {
            try
            {
                // Types 1 to 3 all load the same way; the second switch picks the content type for
                // the player.
                switch ( GameCanvas.soundInfo[sound][0] )
                {
                    case 1: loadStream(sound); break;
                    case 2: loadStream(sound); break;
                    case 3: loadStream(sound); break;
                }
                
                switch ( GameCanvas.soundInfo[sound][0] )
                {
                    case 1: startPlayer(sound, loop, "t"); break;
                    case 2: startPlayer(sound, loop, "audio/x-wav"); break;
                    case 3: startPlayer(sound, loop, "audio/midi"); break;
                }
            

            }
            catch ( Exception e )
            {
            }
        }
    }

    /**
     * Returns false on any read error; preloaded sounds (flag bit 0 set) need no loading and
     * return true.
     */
    private boolean loadStream(int sound)
    {
        boolean result = true;

        try
        {

            // Do not use a preloaded stream.
            if ( ( GameCanvas.soundInfo[sound][4] & 1 ) == 0 )
                {
                    // Read the whole stream in a byte array.
                    byte[] buffer = new byte[GameCanvas.soundInfo[sound][1]];

                    InputStream stream = GameCanvas.instance.getClass().getResourceAsStream( GameCanvas.soundFiles[sound] );
                    int offset = 0;

                    while ( offset < GameCanvas.soundInfo[sound][1] )
                        {
                            offset += stream.read( buffer, offset, GameCanvas.soundInfo[sound][1] - offset );
                        }
                    stream.close();

                    dataStream = new ByteArrayInputStream( buffer );
                }
        }
        catch ( Exception e )
        {
            result = false;
        }

        return result;
    }

    /**
     * Preloaded sounds take the player realized in preloadSounds, which is null if that load
     * failed, so the calls below throw and false is returned.
     */
    private boolean startPlayer(int sound, int loop, String playerName)
    {
        boolean result = true;
        try
        {
            // Preloaded player
            if ( ( GameCanvas.soundInfo[sound][4] & 1 ) != 0 )
                {
                    GameCanvas.currentPlayer = GameCanvas.preloadedPlayers[sound];
                }
                else
                {
                    GameCanvas.currentPlayer = Manager.createPlayer( dataStream, playerName );
                }

            GameCanvas.currentPlayer.realize();
            GameCanvas.volumeControl =(VolumeControl)GameCanvas.currentPlayer.getControl("VolumeControl");
            // Half volume on the 0 to 100 VolumeControl scale, applied each time a sound starts.
            GameCanvas.volumeControl.setLevel(50);
            // Taken straight from playSound; in the media API -1 loops without end and 0 is
            // rejected with an exception.
            GameCanvas.currentPlayer.setLoopCount( loop );
            GameCanvas.currentPlayer.start();
        }
        catch ( Exception e )
        {
            result = false;
        }
        return result;
    }
}
