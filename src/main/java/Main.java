/*
 * Runs the MIDlet. On its first call startApp shows the canvas, queues the splash screen and
 * starts a game loop thread; later calls only request a resume. Each frame, the loop applies pause
 * and resume requests, shows any queued screens, updates and repaints the current screen, and
 * paces itself to 50 ms ticks, reporting the elapsed ticks in timeStep. Screens are queued with
 * pushScreen and shown by the loop, both under stackLock. The class also loads length-prefixed
 * strings from resources through a shared byte buffer, and saves and loads game progress as one
 * fixed 173-byte record in a record store.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// =====================================================================================================================
// MAIN CLASS ==========================================================================================================
// =====================================================================================================================
public class Main extends MIDlet implements Runnable {

/**
 * Counts frames run while not suspended; CarSelector uses its low bits for blinking.
 */
public static int frameCounter;
/**
 * Whole 50 ms ticks elapsed since the previous frame, never below 1.
 */
public static int timeStep;
static long frameTime;
static long lastFrameTime;
static Display display;
public static boolean suspended;
public static boolean pauseRequested;
public static boolean resumeRequested;
public static boolean started;
static boolean finished = false;
static String[] languageFiles = {"/lng.png"};
/**
 * Label text indexed by id; CarSelector indexes it with label ids from its option tables.
 */
static String[] labels = {"Main Menu", "Championship", "Quick Race", "Time Trial", "Options", "Help", "About", "Exit",
        "OPTIONS", "Language", "Sound ON", "Sound OFF", "Back to Main Menu", "English", "Francais", "Italiano",
        "Deutsch", "Espa\u00f1ol"};
public static Main instance;
/**
 * Holds at most 4 screens pushed between two flushes; a fifth push overflows the array.
 */
static Screen[] screenStack = new Screen[4];
static byte stackSize = 0;
/**
 * False after a push, true after a flush has shown the queue.
 */
static boolean stackChanged;
static Screen currentScreen;
static Object stackLock = new Object();

/**
 * Filled by loadNextStreamBlock and read by readStringsFromBuffer; one load holds at most 3400
 * bytes.
 */
static byte[] textBuffer = new byte[3400];
/**
 * Sized exactly for saveProgress: 2 + 6*4 + 30*4 + 1 + 2 + 6*4 = 173 bytes.
 */
static byte[] recordBuffer = new byte[173];
/**
 * Shared handle reused by every database method and reset to null before each use.
 */
private static RecordStore db = null;


// =====================================================================================================================
// CONSTRUCTOR =========================================================================================================
// =====================================================================================================================
public Main() {
        instance = this;
        suspended = false;
        pauseRequested = false;
        frameCounter = 0;
        SpriteLoader.repaintEnabled = false;
        started = false;
        new GameCanvas();
}


// =====================================================================================================================
// LIFE CYCLE ==========================================================================================================
// =====================================================================================================================


public void startApp() {
        // The first call sets up the display and the loop; a later call, after a pause, only asks
        // the loop to resume.
        if (!started) {
                started = true;
                display = Display.getDisplay(this);
                display.setCurrent(GameCanvas.instance);
                // The splash screen is only queued here; the loop thread shows it on its first
                // flush.
                Main.pushScreen(new SplashScreen());
                (new Thread(this)).start();
                return;
        }
        requestResume();
}


public void pauseApp() {
        // A platform pause suspends the loop at the start of its next frame and, during a race,
        // opens the pause menu.
        handlePause(true);
}


public void destroyApp(boolean unconditional) {}


/**
 * Saves progress before notifyDestroyed; any exception is swallowed, so a failing step skips the
 * steps after it.
 */
final void quit() {
        try {
                GameCanvas.stopSound();
                Main.saveProgress();
                destroyApp(true);
                notifyDestroyed();
                instance = null;

        } catch (Exception ignored) {}
}


// =====================================================================================================================
// SCREEN CHANGER ======================================================================================================
// =====================================================================================================================

// Shows every queued screen in order; the last one shown becomes the current screen.
public static void flushScreenStack() {
    // Holding stackLock keeps a pushScreen from another thread from changing the queue while it is
    // shown.
    synchronized (stackLock) {
        if (stackSize > 0) {
            for (int i = 0; i < stackSize; i++) {
                currentScreen = null;
                currentScreen = screenStack[i];
                currentScreen.show();
            }
            // Emptying the queue after showing it means each pushed screen is shown once.
            stackSize = 0;
            stackChanged = true;
        }
    }
}

public static void pushScreen(Screen s) {
    synchronized (stackLock) {
        stackChanged = false;
        screenStack[stackSize] = s;
        stackSize++;
    }
}



// =====================================================================================================================
// EXECUTION THREAD ====================================================================================================
// =====================================================================================================================
public void run() {
    timeStep = 1;
    lastFrameTime = System.currentTimeMillis();
    try {
        while (!finished) {
            // Pause and resume requests from platform callbacks take effect only here, at the
            // start of a frame; resume is checked second, so if both arrive in one frame the loop
            // keeps running.
            if (pauseRequested) {
                suspended = true;
                pauseRequested = false;
            }
            if (resumeRequested) {
                suspended = false;
                resumeRequested = false;
            }

            flushScreenStack();

            if (!suspended) {
                if (currentScreen != null) {
                    // An exception from update is swallowed so one bad frame does not stop the
                    // loop.
                    try {
                        currentScreen.update();
                    } catch (Exception ex) {}
                }
                frameCounter++;
                GameCanvas.instance.repaint();
                // serviceRepaints waits for the paint, so each frame's drawing ends before the
                // next update.
                GameCanvas.instance.serviceRepaints();
            }

            frameTime = System.currentTimeMillis();
            // Elapsed time is counted in whole 50 ms ticks: after 130 ms, timeStep is 2 and
            // lastFrameTime moves on by 100 ms, carrying 30 ms into the next frame.
            timeStep = (int)((frameTime - lastFrameTime) / 50L);

            // at least one tick per frame, waiting out the rest of the 50 ms frame
            if (timeStep <= 0) {
                timeStep = 1;
                while (System.currentTimeMillis() - lastFrameTime < 50L) {}
            }
            lastFrameTime += timeStep * 50;
        }
    } catch (Exception ex) {}
    // Leaving the loop, through finished or an escaped exception, ends the app through quit, which
    // saves progress.
    instance.quit();
}


/**
 * fromSystem is true when the platform paused the MIDlet, and only then is the game loop
 * suspended. During race phase 1 it also opens the race's pause menu, always for a system
 * pause and otherwise only while it is not up, and forces a full redraw.
 */
static void handlePause(boolean fromSystem) {
    try {
        if (fromSystem) {
            pauseRequested = true;
        }
        if (currentScreen != null) {
            if (currentScreen instanceof RoadRaceScreen) {
                if (RoadRaceScreen.phase == 1) {
                    if (fromSystem || !RoadRaceScreen.pauseMenuShown) {
                        RoadRaceScreen.openPauseMenu();
                    }
                    RoadRaceScreen.fullRedraw = true;
                }
            }
        }
    } catch (Exception ignored) {}
}


static void requestResume() {
        // Read and cleared by the loop thread at the start of its next frame.
        resumeRequested = true;
}


// =====================================================================================================================
// GENERAL LOADERS =====================================================================================================
// =====================================================================================================================
static boolean loadNextStreamBlock(String filename, int offset, int blockSize) {
        // Reads the resource from offset into textBuffer starting at index 0. With blockSize -1 it
        // reads to end of stream; otherwise it stops once at least blockSize bytes are in. It
        // also stops when textBuffer is full. Any exception gives false.
        DataInputStream din = null;
        boolean success = true;
        int bytesRead;
        int totalBytesRead = 0;

        try {
                // A missing resource gives a null stream; the skip then throws and the method
                // returns false.
                din = new DataInputStream(instance.getClass().getResourceAsStream(filename));
                // SKIP FIRST N BYTES OF STREAM, UNTIL FIRST DESIRED CHUNK
                din.skip(offset);

                // The loop may overshoot blockSize by up to one read; bytes past the new data keep
                // whatever earlier loads left there.
                while (totalBytesRead < textBuffer.length
                       && (bytesRead = din.read(textBuffer, totalBytesRead, textBuffer.length - totalBytesRead)) >= 0) {
                        totalBytesRead += bytesRead;
                        if (blockSize != -1 && totalBytesRead >= blockSize)
                                break;
                }
                din.close();
                return success;
        }
        catch (Exception ex) {
                try {
                        if (din != null)  din.close();
                }
                catch (Exception e1) { }
                success = false;
        }
        return success;
}

// Reads length-prefixed (2-byte big-endian) strings from the text buffer.
static String[] readStringsFromBuffer(int amount) {
  String strings[] = null;
  int bytesread = 0;

  try {

    // Always parses from index 0, where loadNextStreamBlock writes; an overrun is swallowed and
    // leaves the remaining entries null.
    strings = new String[amount];
    for (int i = 0; i < amount; i++) {
        // Example: bytes 00 03 then three text bytes give a 3-char string, and the next length
        // starts at index 5.
        int ln = ((textBuffer[bytesread] & 0xff) << 8) + (textBuffer[bytesread + 1] & 0xff);
        bytesread += 2;
        StringBuffer strbuffer = new StringBuffer(ln);

        for (int j = 0; j < ln; j++) {
            // Each byte becomes the char with its unsigned value, 0..255, one char per byte.
            strbuffer.append((char) (textBuffer[bytesread] >= 0 ? textBuffer[bytesread] : 256 + textBuffer[bytesread]));
            bytesread++;
        }
        strings[i] = new String(strbuffer);
    }

  } catch (Exception ex) {}

  return strings;
}

public static String[] loadStringsBBuffer(String filename, int amount, int offset, int blockSize) {

  // Null means the resource could not be read; a parse that fails later still returns an array.
  if(loadNextStreamBlock(filename, offset,blockSize))
      return readStringsFromBuffer(amount);
  return null;

}

static int readInt(byte[] buffer, int pos) {
    // Big-endian: bytes 01 02 03 04 give 0x01020304, and a first byte above 127 makes the result
    // negative.
    return ((buffer[pos] & 0xff) << 24) +
           ((buffer[pos + 1] & 0xff) << 16) +
           ((buffer[pos + 2] & 0xff) << 8) +
           (buffer[pos + 3] & 0xff);
}

static int writeInt(int val, byte[] buffer, int pos) {
    buffer[pos++] = (byte)( ( val >> 24 ) & 0xff );
    buffer[pos++] = (byte)( ( val >> 16 ) & 0xff );
    buffer[pos++] = (byte)( ( val >> 8 ) & 0xff );
    buffer[pos] = (byte)( ( val ) & 0xff );

    // Returns the byte count written so callers can add it to their position.
    return 4;
}

static boolean deleteDatabase(String n) {

  db = null;
  boolean success = true;
  try {
    // Opening with create true gives a store to delete; a RecordStoreException keeps success true,
    // while other exceptions make it false.
    db = RecordStore.openRecordStore(n, true);
    if (db != null) {
        db.closeRecordStore();
        RecordStore.deleteRecordStore(n);
        db = null;
    }
  } catch (RecordStoreException ex) {} catch (Exception ex) {
      success = false;}

  return success;
}

static byte[] readDatabase(String n) {
  byte ret[] = null;
  db = null;
  try {

    // create false makes a missing store throw, which lands in the catch and returns null.
    db = RecordStore.openRecordStore(n, false);

    int ln = db.getNumRecords();
    if (ln== 0) {
        db.closeRecordStore();
        deleteDatabase(n);
        return null;
      }

    // Record ids start at 1; ret keeps the last record read, which is the single one writeDatabase
    // adds.
    for (int i = 0; i < ln; i++) {
      ret = db.getRecord(i + 1);
    }
    db.closeRecordStore();

  } catch (Exception ex) {
      deleteDatabase(n);
      }
  return ret;
}

static void writeDatabase(String n, int len) {
  // Clearing the store first makes the new record the only one, as readDatabase expects.
  if(!deleteDatabase(n))
      return;

  db = null;
  try {
    db = RecordStore.openRecordStore(n, true);
    // If the record does not fit, the store is left empty, and readDatabase treats that as no
    // save.
    if (len > db.getSizeAvailable()) {
        db.closeRecordStore();
        return;
      }
    db.addRecord(recordBuffer, 0, len);
    db.closeRecordStore();

  } catch (Exception ex) {
      deleteDatabase(n);
    }
}

/**
 * Layout written by saveProgress: byte 0 vibration (0 means on), byte 1 unlockedTracks, 6 team ints,
 * 6x5 slot ints, then the knockout flag. The 26 bytes after the flag are read only when it is 1.
 */
static void loadProgress() {
  byte data[] = null;
  int pos = 0;
  if ((data = readDatabase("JB")) != null) {
    GameCanvas.vibrateOn = data[pos++]==0;
    ChampionshipScreen.unlockedTracks = data[pos++];

    for (int i = 0; i < 6; i++) {
      // Offsets: times at bytes 2..25, lap times at 26..145, then the flag at 146.
      ChampionshipScreen.bestRaceTimes[i] = readInt(data, pos);
      pos += 4;
    }

    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < 5; j++) {
        ChampionshipScreen.bestLapTimes[i][j] = readInt(data, pos);
        pos += 4;
      }
    }
    ChampionshipScreen.championshipInProgress = data[pos++] == 1;
    if (ChampionshipScreen.championshipInProgress) {
      // round and matchSlot sit at bytes 147 and 148, then four bytes per entry from 149 to 172.
      ChampionshipScreen.round = data[pos++];
      ChampionshipScreen.matchSlot = data[pos++];
      for (int i = 0; i < 6; i++) {
        ChampionshipScreen.score[i] = data[pos++];
        ChampionshipScreen.driverOrder[i] = data[pos++];
        ChampionshipScreen.carFrames[i] = data[pos++];
        ChampionshipScreen.gridSlots[i] = data[pos++];
      }

    }
  }

}

static void saveProgress() {
  int pos = 0;

  // Mirrors loadProgress byte for byte; round, slot and entry bytes are written even when no
  // championship is in progress, so the length is always 173.
  recordBuffer[pos++] = (byte)(GameCanvas.vibrateOn  ? 0 : 1);
  recordBuffer[pos++] = (byte)ChampionshipScreen.unlockedTracks;

  for (int i = 0; i < 6; i++)  pos += writeInt(ChampionshipScreen.bestRaceTimes[i], recordBuffer, pos);

  for (int i = 0; i < 6; i++) {
    for (int j = 0; j < 5; j++) {
      pos += writeInt(ChampionshipScreen.bestLapTimes[i][j], recordBuffer, pos);
    }
  }
  recordBuffer[pos++] = (byte)(ChampionshipScreen.championshipInProgress ? 1 : 0);
  recordBuffer[pos++] = (byte)ChampionshipScreen.round;
  recordBuffer[pos++] = (byte)ChampionshipScreen.matchSlot;

  for (int i = 0; i < 6; i++) {
    recordBuffer[pos++] = (byte) ChampionshipScreen.score[i];
    recordBuffer[pos++] = (byte) ChampionshipScreen.driverOrder[i];
    recordBuffer[pos++] = (byte) ChampionshipScreen.carFrames[i];
    recordBuffer[pos++] = (byte) ChampionshipScreen.gridSlots[i];
  }

  // pos is 173 here, which is all of recordBuffer.
  writeDatabase("JB", pos);
}

}
