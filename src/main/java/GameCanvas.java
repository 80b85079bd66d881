/*
 * Full-screen canvas that draws the frame around the current screen, records key state as bit sets
 * and plays the game's MIDI sounds. Key events set or clear bits in keyCodeBits (raw non-negative
 * codes) and in gameActionKeys (mapped game actions), while three negative codes set soft-key
 * flags. Screens poll these through isKeyHeld, isActionHeld and takeSoftKey, and can consume a bit
 * as they read it. Sounds flagged in soundInfo are read into memory and realized once at
 * construction. playSound admits a request by priority and hands it to a SoundThread, which shares
 * currentPlayer, currentPriority and soundBusy with this class.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas
{
    /**
     * Set by the constructor; preloadSounds and SoundThread load resources through it, so it must
     * be assigned before they run.
     */
    public static GameCanvas instance = null;  

    /**
     * Only indexes 0 to 2 are written here, for key codes -21, -22 and -8.
     */
    static boolean[] softKeyPressed = new boolean[5];   // Soft key flags
    /**
     * Fixed seed 0, so the sequence of values repeats on every run.
     */
    public static Random random = new Random( 0 );
    public static boolean soundEnabled = false;
    static boolean vibrateOn = true;
    static boolean vibrateSupported = true;

    static int loadedCount;
    static int loadedSize;

    public static final int GAME_WIDTH = 128;
    public static final int GAME_HEIGHT = 140;
    /**
     * paint fills this many rows at the top with black and shifts the origin down by it.
     */
    public static final int STATUS_HEIGHT = 5;
    /**
     * Black strip painted directly below the GAME_HEIGHT play area.
     */
    public static final int MENU_HEIGHT = 20;

    /**
     * Two longs give 128 bits, one per game action code; bit n lives in word n >> 6 at position n
     * % 64.
     */
    public static long[] gameActionKeys = { 0, 0 };
    /**
     * Four longs give 256 bits for non-negative raw key codes; code 70, for example, maps to word
     * 1, bit 6.
     */
    public static long[] keyCodeBits = { 0, 0, 0, 0 };

    /**
     * Indexed like soundFiles; playSound compares these against currentPriority, so a higher
     * number can interrupt a lower one.
     */
    final static byte[] soundPriority =
        {
            5, 30, 10, 5, 5, 20, 20, 5, 25
        };

    public static String[] soundFiles =
        {
            "/OK.mid",
            "/RaceStart.mid",
            "/Goal2.mid",
            "/Lap.mid",
            "/Crash.mid",
            "/Win2.mid",
            "/Lose.mid",
            "/Back.mid",
            "/Title.mid"
        };

    // Indexed as:
    // 0: Type (2 wav, 3 midi)
    // 1: Size (the resource is loaded in a byte[] buffer of this size)
    // 2: Not read in this class
    // 3: Not read in this class
    // 4: Flags, bit 0 set means the sound is preloaded at start
    public static short soundInfo[][] = new short[][]
        {
            new short[]
            {
                3, 184, 0, 90, 1
            },
            new short[]
            {
                3, 132, 0, 90, 0
            },
            new short[]
            {
                3, 3289, 0, 90, 0
            },
            new short[]
            {
                3, 119, 0, 90, 1
            },
            new short[]
            {
                3, 132, 0, 90, 1
            },
            new short[]
            {
                3, 1051, 0, 90, 0
            },
            new short[]
            {
                3, 1104, 0, 90, 0
            },
            new short[]
            {
                3, 160, 0, 90, 1
            },
            new short[]
            {
                3, 13517, 0, 90, 0
            }
        };

    /**
     * Player last started by a SoundThread, either a preloaded player or one built from a streamed
     * buffer.
     */
    static Player currentPlayer;
    /**
     * Priority of the sound most recently admitted by playSound.
     */
    static byte currentPriority;
    static Player[] preloadedPlayers;

    /**
     * True from playSound until the SoundThread finishes; while set, requests of equal or lower
     * priority are held back.
     */
    static boolean soundBusy;

    static InputStream[] preloadStreams;
    static byte[][] preloadData;

    // Random value below range; a negative range gives a signed result
    static int randomInt( int range )
    {
        // With range -10, nextInt() % 10 keeps the sign of the draw, giving a value from -9 to 9.
        if ( range < 0 )
        {
            return random.nextInt() % -range;
        }
        return Math.abs( random.nextInt() ) % range;
    }

    public GameCanvas()
    {
        // Assigned first because preloadSounds reads resources through instance.
        instance = this;

        setFullScreenMode( true );
        
        SpriteLoader.initSprites();
        
        preloadSounds();
    }

    public final void paint( Graphics g )
    {
        try
        {
            // Blanks the status strip and moves the origin below it, so screens draw in play-area
            // coordinates.
            g.setColor( 0 );
            g.fillRect( 0, 0, GAME_WIDTH, STATUS_HEIGHT );            
            g.translate( 0, STATUS_HEIGHT );

            // *** ATENCION A PARTIR DE AQUI EL 0,0 SON LAS COORDENADAS REALES DE LA PARTE DEL CANVAS SIN STATUS BAR ***
            SpriteLoader.setGraphics(g);
            try
            {
                // Exceptions from the screen are swallowed so the borders below are still painted.
                if ( Main.currentScreen != null ) Main.currentScreen.paint(g);
            }
            catch ( Exception e )
            {}

            // Clipping de instrucciones
            g.setClip( 0, 0, GAME_WIDTH, GAME_HEIGHT + MENU_HEIGHT );
            // The clip is widened first so the menu strip below GAME_HEIGHT can be filled; the
            // final clip leaves only the play area for later drawing.
            g.setColor( 0 );
            g.fillRect( 0, GAME_HEIGHT, GAME_WIDTH, MENU_HEIGHT );
            g.setClip( 0, 0, GAME_WIDTH, GAME_HEIGHT );
            
        }
        catch ( Exception e )
        {}
    }

    public final void keyPressed( int i )
    {
        boolean keyUsed = false;
        // Non-negative codes are recorded raw; negative codes are checked against the three soft
        // keys.
        if ( i >= 0 )
            {
                keyCodeBits[i >> 6] |= 1L << i % 64;
            }
            else
            {
                switch ( i )
                {
                    case -21: softKeyPressed[0] = true; keyUsed = true; break;
                    case -22: softKeyPressed[1] = true; keyUsed = true; break;
                    case -8:  softKeyPressed[2] = true; keyUsed = true; break;                    
                }
            }

        if ( !keyUsed ) // not a soft key
        {
            // Every key that is not a soft key, raw or negative, is also recorded under its game
            // action.
            int gameAction = getGameAction( i );
            gameActionKeys[gameAction >> 6] |= 1L << gameAction % 64;
        }

        try
        {   
            // Screen input handling runs only while Main.stackChanged is set, and its failures are
            // ignored.
            if ( Main.currentScreen != null && Main.stackChanged )                
                Main.currentScreen.handleInput();
            
        }
        catch ( Exception e )
        {}
    }

    public final void keyReleased( int i )
    {
        super.keyReleased( i );
        if ( i >= 0 )
            {
                // -1 - x equals ~x, so this clears just that key's bit.
                keyCodeBits[i >> 6] &= -1 - ( 1L << i % 64 );
            }
            else
            {
                switch ( i )
                {
                    case -21: softKeyPressed[0] = false; break;
                    case -22: softKeyPressed[1] = false; break;
                    case -8:  softKeyPressed[2] = false; break;
                }
            }

        // Unlike keyPressed, this clears the game-action bit for soft keys as well.
        int gameAction = getGameAction( i );
        gameActionKeys[gameAction >> 6] &= -1 - ( 1L << gameAction % 64 );

        // The screen is told of every release, without the stackChanged check used on press.
        if(Main.currentScreen!=null)
            Main.currentScreen.releaseInput();

    }

    /**
     * Clears held keys and actions; the soft-key flags are left as they are.
     */
    static void resetKeys()
    {
        for ( int i = 0; i < gameActionKeys.length; i++ )
        {
            gameActionKeys[i] = 0;
        }

        for ( int i = 0; i < keyCodeBits.length; i++ )
        {
            keyCodeBits[i] = 0;
        }
    }

    /**
     * Reports a soft key press once: the flag is cleared as it is read, so a second call returns
     * false until the key is pressed again.
     */
    public static final boolean takeSoftKey( int index )
    {
        boolean result = softKeyPressed[index];
        softKeyPressed[index] = false;
        return result;
    }

    /**
     * With reset true the action counts once, like takeSoftKey; with false it keeps reporting the
     * action as held until release.
     */
    public static final boolean isActionHeld( int key, boolean reset )
    {
        boolean result = ( gameActionKeys[key >> 6] & ( 1L << ( key % 64 ) ) ) != 0;
        if ( reset )
            {
                gameActionKeys[key >> 6] &= -1 - ( 1L << ( key % 64 ) );
            }
        return result;
    }

    public static final boolean isKeyHeld( int key, boolean reset )
    {
        boolean result = ( keyCodeBits[key >> 6] & ( 1L << ( key % 64 ) ) ) != 0;
        if ( reset )
        {
            keyCodeBits[key >> 6] &= -1 - ( 1L << ( key % 64 ) );
        }

        return result;
    }

    /**
     * When the canvas is hidden the game is paused; showNotify asks Main to resume it.
     */
    protected final void hideNotify()
    {
        Main.handlePause( true );
    }

    protected final void showNotify()
    {
        Main.requestResume();
    }

    /**
     * For each sound with flag bit 0 set, reads exactly soundInfo[i][1] bytes into memory and
     * realizes a player from that buffer, so later playback skips the resource read.
     */
    private static void preloadSounds()
    {
        preloadData = new byte[soundInfo.length][];
        preloadedPlayers = new Player[soundInfo.length];
        preloadStreams = new InputStream[soundInfo.length];

        InputStream stream = null;
        int bytesRead = 0;

        for ( int i = 0; i < preloadData.length; i++ )
        {
            // If loading fails, preloadedPlayers[i] stays null.
            if ( ( soundInfo[i][4] & 1 ) != 0 )
            {
                try
                {
                    stream = GameCanvas.instance.getClass().getResourceAsStream( soundFiles[i] );
                    byte[] buffer = new byte[soundInfo[i][1]];
                    bytesRead = 0;
                    // read may return fewer bytes than asked, so the loop continues until the
                    // declared size is filled.
                    while ( bytesRead < soundInfo[i][1] )
                        {
                            bytesRead += stream.read( buffer, bytesRead, soundInfo[i][1] - bytesRead );
                        }
                    stream.close();
                    preloadStreams[i] = new ByteArrayInputStream( buffer );
                    // Types other than 1 get audio/midi, which covers every entry in soundInfo.
                    preloadedPlayers[i] = Manager.createPlayer( preloadStreams[i], ( soundInfo[i][0] == 1 ) ? "t" : "audio/midi" );
                    preloadedPlayers[i].realize();
                }
                catch ( Exception e )
                {
                    // Closing here keeps the resource stream from staying open after a failed
                    // load.
                    try { stream.close(); } catch ( Exception ee ) {}
                }
            }
            else
            {
                // Do not preload sounds, we will play them streamed.
                preloadData[i] = null;
            }
        }
    }

    /**
     * A request is admitted when its priority beats the current one, or when no thread is busy and
     * no player is started. Example: while Title (25) plays, Crash (5) is dropped but RaceStart
     * (30) interrupts it.
     */
    public static void playSound( int sound, int loop )
    {        
        if ( soundEnabled )
        {
        
            if ( ( GameCanvas.currentPriority < GameCanvas.soundPriority[sound] )
                    || ( !GameCanvas.soundBusy && ( currentPlayer == null || currentPlayer.getState() != Player.STARTED ) ) )
            {
                // Set before the thread starts, so a second call in the same frame is held back by
                // the priority test.
                GameCanvas.soundBusy = true;
                GameCanvas.currentPriority = GameCanvas.soundPriority[sound];
                (new SoundThread((byte) sound, (byte) loop)).start();
            }
        }
    }

    /**
     * Frees the current player's resources unless it is already closed; errors are ignored.
     */
    static void stopSound()
    {
        try
        {
            if( currentPlayer != null && currentPlayer.getState() != Player.CLOSED)
                currentPlayer.deallocate();
            if ( GameCanvas.currentPlayer != null && GameCanvas.currentPlayer.getState() != Player.CLOSED )
            {
                GameCanvas.currentPlayer.deallocate();
            }
        }
        catch ( Exception ex )
        {}
    }

    /**
     * Set by SoundThread from the player it has just started.
     */
    static VolumeControl volumeControl;

//Vibrate
    static void vibrate()
    {
        try
        {
            // Vibrates for 200 ms only when both flags are set; platform errors are ignored.
            if ( vibrateSupported && vibrateOn )
            {
                   Main.display.vibrate( 200 );
            }
        }
        catch ( Exception e )
        {}
    }
}
