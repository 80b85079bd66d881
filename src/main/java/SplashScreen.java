/*
 * Shows three startup logos in turn, each centred on its own background colour for over two
 * seconds, then starts the game. update loads the next logo when none is loaded or when the
 * current one has been painted and has been up for 2 s. paint draws it, times the last logo from
 * its first paint and sets state to STATE_FINISHED. Once advanceReady is set, update resets
 * championship progress, loads saved progress and pushes a GameScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen
{
    static int state;
    public final static int STATE_WAITING = 1;
    public final static int STATE_FINISHED=2;

    static long startTime;
    static long currentTime;
    static int logoIndex;
    /**
     * Ids passed to SpriteLoader.loadImage; logoBackgroundColors matches them by position.
     */
    final static int[] logoImageIds =
        {
            30,
            31,
            23
        };
    final static int[] logoBackgroundColors =
    {
        0, //negro
        0xFFFFFFFF,
        0
    };

    Image logoImage;
    static int logoHalfWidth;
    static int logoHalfHeight;
    static boolean logoDrawn;
    static boolean advanceReady;

    public final void show()
    {
        logoImage = null;
        logoDrawn=false;
        SpriteLoader.setActiveIds(new short[]{1});
        SpriteLoader.releaseUnused();
        startTime = System.currentTimeMillis();
        // Starts in state 0, which is neither of the named states.
        state = 0;
        GameScreen.titleMusicStarted=false;
    }
    
    public final void update()
    {
        if ( state == STATE_FINISHED )
        {
            // Runs on the first update after paint has marked the splash finished.
            if(advanceReady)
            {
                logoImage = null;
                ChampionshipScreen.championshipInProgress=false;
                ChampionshipScreen.unlockedTracks=1;
                Main.loadProgress();
                Main.pushScreen(new GameScreen());
            }
            return;
        }

        currentTime = System.currentTimeMillis();

        // Example: a logo loaded at t=0 is replaced on the first update after t=2000, provided it
        // has been painted at least once.
        if ( logoImage == null || ( logoDrawn && ( currentTime - startTime ) > 2000 ) )
            {
                if ( logoIndex == logoImageIds.length )  // Para salir si ya ha pintado todos los logos
                {                    
                    // The last logo stays loaded; paint decides when it has been shown long
                    // enough.
                    return;
                }
                startTime = System.currentTimeMillis();
                logoImage = ( Image ) SpriteLoader.loadImage(logoImageIds[logoIndex]);
                // Half sizes centre the image: a 100-pixel-wide logo is drawn at x = 64 - 50 = 14.
                logoHalfWidth = logoImage.getWidth() / 2;
                logoHalfHeight = logoImage.getHeight() / 2;
                logoIndex++;
                logoDrawn = false;
            }

    }
    
    public final void paint(Graphics g)
    {
        if ( logoImage != null )
        {
            // logoIndex was already incremented on load, so logo k is drawn over colour
            // logoIndex - 1.
            if ( logoIndex <= logoBackgroundColors.length )
            {
                g.setColor( logoBackgroundColors[logoIndex - 1] );
                g.fillRect( 0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT );
            }
            g.drawImage( logoImage, GameCanvas.GAME_WIDTH / 2 - ( logoHalfWidth ), GameCanvas.GAME_HEIGHT / 2 - ( logoHalfHeight ), 0 );

            // Until the last logo is first painted, its timer keeps restarting, so its 2 s count
            // from when it is first seen.
            if ( ! ( logoDrawn ) && logoIndex == logoImageIds.length )
            {
                startTime = System.currentTimeMillis();
            }
          
            // The last logo finishes once it has been up for over 2 s since its first paint.
            if ( logoIndex == ( logoImageIds.length ) && logoDrawn && System.currentTimeMillis() - startTime > 2000 )
            {
                state = STATE_FINISHED;
            }
            logoDrawn = true;
            
        }
                        // In STATE_WAITING the prompt blinks: it is drawn when frameCounter % 6 is
                        // 2 to 5, so on 4 of every 6 frames.
                        if(state==STATE_WAITING)
                        {
                            if(Main.frameCounter%6>1)
                                SpriteLoader.drawText(g,0,Main.labels[51], 64, 190, -2, 9);
                            
                        }else{
                            // Any state other than STATE_WAITING sets advanceReady, so once the
                            // last logo has finished the next update moves on.
                            advanceReady=true;
                        }
                        if(state==STATE_FINISHED)
                            advanceReady=true;
    }
}
