/*
 * A full-screen MIDP game canvas that runs every screen of the game as a state machine on its own
 * thread and leaves the game itself to subclass hooks. The constructor finds the language files,
 * loads images, calls initGame and starts the thread that runs run(). run() times the logo and
 * splash screens and pushes gameplay frames, while paint draws whichever screen `state` names.
 * keyPressed and pointerPressed change state, menuIndex, scrollOffset and the flags paused,
 * suspended and showPauseMenu, which paint and run() read, so these fields are shared between the
 * event thread and the game thread. The four media players share one volumeLevel, which is scaled
 * by 20 onto the 0–100 VolumeControl range.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Abstract game canvas base class.
 * 
 * Provides the game loop, menu system, input handling, sound/media
 * management, localization string loading, and state machine shared
 * by the concrete game implementation.
 * 
 * Game states:
 *   8 = Logo, 10 = Splash screen, 9 = Main menu,
 *   11 = Language select, 1 = Resume, 2 = Gameplay, 3 = Instructions,
 *   4 = High scores, 5 = Sound settings, 6 = Credits,
 *   22 = Level select, 7 = Exit
 * 
 * Subclasses must implement: initGame(), drawGame(), handleKey(),
 * handlePointer(), handleKeyRelease(), handlePointerRelease(),
 * handleKeyRepeat(), resumeGame(), resetGame(), saveState(),
 * saveProgress(), onLevelEnd().
 */
public abstract class GameView extends GameCanvas implements Runnable {

    /**
     * Cached once in the constructor after full-screen mode is set; the text wrapping and layout
     * code uses these while other drawing calls getWidth()/getHeight() again.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Localized string table, filled in file order by loadStrings and read by fixed index: 0–6 are
     * the main menu rows, and others serve as screen titles, overlay messages and long texts (14
     * instructions, 15 credits).
     */
    private static String[] strings = new String[31];

    /**
     * Maps a display row of the language screen to a position in langFiles and in the language
     * name list; it has a single slot.
     */
    private int[] langIndexes = {-1};

    /**
     * Resource paths probed by detectLanguages; a file's position here also picks its display name
     * in drawLanguageMenu.
     */
    private static String[] langFiles = {"/lan/lang.en"};

    /**
     * Number of language files found; exactly one means the strings are loaded at once and the
     * game starts at the logo, otherwise it starts at language select.
     */
    private int langCount = 0;

    /**
     * Current screen code (see the class comment); it also equals the main menu row that was
     * chosen, because selection copies menuIndex into it.
     */
    public int state;

    /**
     * The effects player is looped and is started or stopped by the main menu paint; the other
     * players are started by the resume methods.
     */
    private Player sfxPlayer = null;
    private Player midiPlayer = null;
    private Player midiAltPlayer = null;
    Player voicePlayer = null;

    /**
     * Highlighted row on the language screen; a tap outside every row sets it to 9, which the
     * range check in pointerPressed rejects.
     */
    private int langSelected;

    Timer frameTimer;
    Timer tickTimer;

    TimerTask frameTask;

    TimerTask tickTask;

    /**
     * The full bar is drawn through a clip over the empty bar to show the current volume.
     */
    private Image volEmptyImage;
    private Image volFullImage;

    /**
     * Lower bound for unlockedLevel, applied when the game is left.
     */
    int minLevel;
    /**
     * Level shown on the level select screen; it is set to 1 when that screen is entered and
     * compared with unlockedLevel to pick the lock icon.
     */
    private int levelIndex;
    /**
     * Highest level drawn as unlocked; leaveGame raises it to minLevel when it is lower.
     */
    private int unlockedLevel = 1;

    /**
     * Main menu selection, one more than the highlighted row index: menuIndex 3 highlights row 2,
     * and choosing it sets state 3 (Instructions). Zero means nothing is selected and is
     * normalised on the next menu paint.
     */
    int menuIndex;
    /**
     * Progress is saved on suspend only while this is above zero.
     */
    int gameTick;

    /**
     * Top, left edge and width of the main menu rows; paint and pointerPressed recompute them from
     * the font before use.
     */
    private int menuTop = 140;
    private int menuX = this.getWidth() / 4;
    private int menuWidth = this.getWidth() - menuX / 2;
    /**
     * Whether the last main menu paint drew the Resume row; taps use it so that they match the
     * drawn layout.
     */
    private boolean resumeRowShown = false;

    /**
     * Main menu row pitch, reset to medium font height plus 5; the language screen's tap rows also
     * use this value.
     */
    private int rowHeight = 25;

    /**
     * Gameplay frames are drawn by run() only while this is above zero.
     */
    int loadedCount;
    /**
     * Volume step from 0 to 5; each player gets volumeLevel * 20, so step 3 gives 60.
     */
    private int volumeLevel = 5;
    /**
     * Number of main menu rows, 7 once the menu has been painted; 0 before that.
     */
    private int menuItemCount = 0;
    /**
     * Cleared on game over, which hides the Resume row until something sets it again.
     */
    int resumable = 1;
    /**
     * Cleared when the volume is lowered to 0 and set again when it is raised; the resume methods
     * stop rather than start a player while it is false.
     */
    private boolean soundOn = true;

    /**
     * paused is the star-key pause, suspended means the game is halted (paused, left for the menu,
     * hidden or being reset), showPauseMenu shows the overlay after the app was hidden, running
     * keeps run() looping, and gameOver shows the game-over box and blocks leaving with the pound
     * key.
     */
    boolean paused;
    boolean suspended = false;
    boolean showPauseMenu;
    private boolean running = true;
    boolean gameOver = false;

    public Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private VolumeControl sfxVolume;
    private VolumeControl midiVolume;
    private VolumeControl midiAltVolume;
    private VolumeControl voiceVolume;

    /**
     * Zero tells the next main menu paint to apply the sound setting to the effects player once;
     * it then becomes 1, and the stop methods and most screen changes set it back to 0.
     */
    private int stateInitFlag;

    /**
     * Opened and closed on every paint of the high score screen.
     */
    ScoreStore recordStore;

    /**
     * Number of text lines scrolled off the top on the instructions and credits screens; it is
     * reset to 0 when a screen is entered from the menu.
     */
    private int scrollOffset;

    /**
     * Records read from the store; only the first element is shown, parsed as the top score.
     */
    Vector scoreList;
    /**
     * Lines that fit in the text band, computed by each drawWrappedText call and used to bound
     * scrolling.
     */
    private int visibleLines;

    /**
     * Painted beneath the game-over box; it is assigned outside this class's shown code.
     */
    Sprite sprite;

    /**
     * The arrow and menu images are also used to size the tap areas in pointerPressed.
     */
    private Image upArrowImage = null;

    private Image leftArrowImage = null;

    private Image rightArrowImage = null;

    Image menuImage = null;

    Image pauseImage = null;

    Image playImage = null;

    Image leftArrowHiImage = null;

    Image rightArrowHiImage = null;

    /**
     * Result of the last wrap; drawScrollArrows and the scrolling keys use lineCount as the bound.
     */
    private String[] wrappedLines;
    private int lineCount;

    public GameView() {
        // With false, key events still reach keyPressed and the other handlers rather than being
        // suppressed by GameCanvas.
        super(false);
        // Full-screen mode is set first so that the sizes read next cover the whole display.
        this.setFullScreenMode(true);
        
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        

        // Must run before the start state is chosen, since langCount decides it and a single
        // language loads its strings here.
        detectLanguages();
        
        if (langCount == 1) {
            state = 8;
        } else {
            state = 11;    
        }
        
        this.recordStore = new ScoreStore();
        this.scoreList = new Vector();
        this.minLevel = 1;

        // All images share one try, so a failed load leaves that image and every later one in this
        // list null.
        try {
            volEmptyImage = Image.createImage("/vol0.png");
            volFullImage = Image.createImage("/vol1.png");
            upArrowImage = Image.createImage("/up.png");
            leftArrowImage = Image.createImage("/left.png");
            menuImage = Image.createImage("/menu.png");
            rightArrowImage = Image.createImage("/right.png");
            rightArrowHiImage = Image.createImage("/right1.png");
            leftArrowHiImage = Image.createImage("/left1.png");
            pauseImage = Image.createImage("/pause.png");
            playImage = Image.createImage("/play.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
       
        // The subclass sets up its game before the loop thread exists, so run() never sees a
        // half-built game.
        initGame();
        
        	try {
        	// The two bitmap fonts are built from the resource images with their character sets;
        	// the instances are not stored here, and any exception is swallowed.
        	new BitmapFont(Image.createImage("/lan/font_small.png"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:-/\";\'!\\.#*()",0);
			new BitmapFont(Image.createImage("/lan/font_big1.png"), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!\"#$%&\'()*+,-.^:;<>=?@[]\\/`_{}~|",0);	
        	
        	}catch (Exception e) {}	
        
        // Preselects the new-game row, since there is no game to resume at start.
        menuIndex = 2;

        // The loop thread starts last, after every field above has its value.
        Thread gameThread = new Thread(this);
        gameThread.start();

    }

    /**
     * Load localized strings from a language resource file.
     */
    private void loadStrings(String fileName) {
        // Reads exactly strings.length modified-UTF entries in order; an exception ends the loop
        // silently, so entries past the failure keep their earlier value or null.
        DataInputStream dis = null;
        try {
            InputStream is = this.getClass().getResourceAsStream(fileName);
            dis = new DataInputStream(is);

            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
        } catch (Exception e) {

        } finally {
            try {
                // Closing is guarded because a missing resource gives a null stream, and any close
                // failure is ignored.
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Scan for available language files and record their indexes.
     */
    private void detectLanguages() {


        // Probes five positions by opening each resource and reading one byte; a null stream or a
        // position past the end of langFiles throws and is skipped by the continue, so only files
        // that can be read are counted.
        for (int i = 0; i < 5; i++) {
            try {
                InputStream is = this.getClass().getResourceAsStream(langFiles[i]);

                is.read();

            } catch (Exception e) {
                // ignore
                continue;
            }
            // Reached only when the probe succeeded; the position goes into the next free slot.
            langIndexes[langCount] = i;
            
            langCount++;

        }


        // With one language the selection screen is skipped, so the strings must be ready before
        // the logo appears.
        if (langCount == 1) {
            loadStrings(langFiles[langIndexes[0]]);
        }
    }

    /**
     * Draw the language selection screen.
     */
    private void drawLanguageMenu(Graphics g) {
        try {
            // Display names are indexed by langFiles position through langIndexes, not by row, so
            // row 0 can name any language.
            String[] languages = {
            	"English", 
            	"Deutsch", 
            	"Español", 
            	"Italiano", 
            	"Français"
            	};

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.setColor(0xFFFFFF);


            for (int i = 0; i < langCount; i++) {
                // Rows are 31 px apart starting at a quarter of the height, with the row's icon
                // right-aligned 5 px left of the text.
                g.drawString(languages[langIndexes[i]] + "", screenWidth / 3, (this.getHeight() / 4) + (i * 31), Graphics.TOP | Graphics.LEFT);
                g.drawImage(Image.createImage("/langIcons/icon" + i + ".png"), (screenWidth / 3) - 5, (this.getHeight() / 4) + (i * 31), Graphics.TOP | Graphics.RIGHT);
            }

            // The highlight bar sits 6 px above the selected row: at 320 px height rows start at
            // 80, so langSelected 1 puts the bar at 80 + 31 - 6 = 105.
            g.drawImage(Image.createImage("/menuRect.png"), 0, (this.getHeight() / 4) + 31 * langSelected - 6, Graphics.TOP | Graphics.LEFT);

        } catch (Exception e) {
        }
    }

    /**
     * Prepare a looping AMR player from /sound/<fileName>.
     */
    public final void loadSfx(String fileName) {
        // The player is realized so its VolumeControl exists, set to loop without end and given
        // the current volume, but not started; the main menu paint starts it.
        InputStream is = this.getClass().getResourceAsStream("/sound/" + fileName);

        try {
            sfxPlayer = Manager.createPlayer(is, "audio/amr");
            sfxPlayer.realize();
            sfxPlayer.setLoopCount(-1);
            sfxVolume = (VolumeControl) sfxPlayer.getControl("VolumeControl");
            sfxVolume.setLevel(volumeLevel * 20);
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadSfx but MIDI and without looping; resumeMidi starts it. A later call replaces
     * the reference.
     */
    public final void loadMidi(String fileName) {
        InputStream is = this.getClass().getResourceAsStream("/sound/" + fileName);

        try {
            midiPlayer = Manager.createPlayer(is, "audio/midi");
            midiPlayer.realize();
            midiVolume = (VolumeControl) midiPlayer.getControl("VolumeControl");
            midiVolume.setLevel(volumeLevel * 20);
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second MIDI slot with its own volume control, started by resumeMidiAlt.
     */
    public final void loadMidiAlt(String fileName) {
        InputStream is = this.getClass().getResourceAsStream("/sound/" + fileName);

        try {
            midiAltPlayer = Manager.createPlayer(is, "audio/midi");
            midiAltPlayer.realize();
            midiAltVolume = (VolumeControl) midiAltPlayer.getControl("VolumeControl");
            midiAltVolume.setLevel(volumeLevel * 20);
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AMR clip slot for voice, started by resumeVoice.
     */
    public final void loadVoice(String fileName) {
        InputStream is = this.getClass().getResourceAsStream("/sound/" + fileName);

        try {
            voicePlayer = Manager.createPlayer(is, "audio/amr");
            voicePlayer.realize();
            voiceVolume = (VolumeControl) voicePlayer.getControl("VolumeControl");
            voiceVolume.setLevel(volumeLevel * 20);
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wrap the text to the screen width minus the margin, breaking at spaces
     * and at '&' characters, then draw the visible lines.
     */
    private void drawWrappedText(Graphics g, String textStr, Font textFont, int x, int top,
            int margin, int color, int textAlign) {
        String[] lines;


        // Lines are wrapped to screen width minus margin, without x: margin 30 on a 240 px screen
        // gives 210 px lines.
        int textWidth = screenWidth - margin;
        int textLength = textStr.length();
        // Starting line capacity is three times the number of full lines the text would fill, at
        // least 5; the array doubles when full.
        int capacity = (textFont.stringWidth(textStr) / textWidth) * 3;
        
        if (capacity < 5) {
        	capacity = 5;
        }   
        String[] tmp = new String[capacity];
        boolean forceBreak = false;
        int k = 0;
        int i = 0;
        int lastBreak = 0;
        int nextBreak = 0;

        // '&' marks a forced line break; paragraphStart holds the next one, or textLength as a
        // sentinel when there is none.
        int paragraphStart = textStr.indexOf('&');
        if (-1 == paragraphStart) {
            paragraphStart = textLength;
        }

        // Each pass takes the next space as the candidate break and looks ahead to the space after
        // it (or an earlier '&'); if the text from the line start i to that look-ahead overflows,
        // the line ends at the candidate. Searching from lastBreak + 1 means character 0 is never
        // a break.
        do {

            lastBreak = textStr.indexOf(' ', lastBreak + 1);
            // Past the last space the candidate is the end of text, and nextBreak keeps its
            // previous value.
            if (-1 == lastBreak) {
                lastBreak = textLength;
            } else {

                nextBreak = textStr.indexOf(' ', lastBreak + 1);
                if (-1 == nextBreak) {
                    nextBreak = textLength;
                }
                int nextAmp;
                if (textLength != paragraphStart && (nextAmp = textStr.indexOf('&', lastBreak + 1)) < nextBreak) {
                    nextBreak = nextAmp;
                }
            }

            // A pending '&' at or before the candidate cuts the line there. The textLength
            // sentinel also ends the last line: for "a b" the second pass has lastBreak = 3 =
            // paragraphStart, which forces "a b" out.
            if (paragraphStart <= lastBreak) {
                forceBreak = true;
                lastBreak = paragraphStart;
                paragraphStart = textStr.indexOf('&', paragraphStart + 1);
                if (-1 == paragraphStart) {
                    paragraphStart = textLength;
                }
            }

            // A line is emitted when forced or when adding the next word would make it wider than
            // textWidth.
            if (forceBreak || textWidth < textFont.substringWidth(textStr, i, nextBreak - i)) {
                forceBreak = false;
                // If the text up to the candidate alone overflows, it is one word too long:
                // characters are dropped until the piece fits in textWidth - 10, leaving room for
                // the hyphen. The decrement at the end and the increment after this block make the
                // next line start at the first dropped character.
                if (textWidth < textFont.substringWidth(textStr, i, lastBreak - i)) {

                    // Word too long for the line: cut it and hyphenate.
                    do {
                        lastBreak--;
                    } while (textWidth - 10 < textFont.substringWidth(textStr, i, lastBreak - i));
                    tmp[k] = (new StringBuffer().append(textStr.substring(i, lastBreak))).append("-").toString();
                    lastBreak--;
                } else {
                    // Normal case: the line ends before the space or '&', and the increment below
                    // skips that separator.
                    tmp[k] = textStr.substring(i, lastBreak);
                }

                // Growth keeps all k lines: capacity 5 becomes 10 with the five lines copied.
                if (++k >= capacity) {

                    lines = new String[capacity];
                    System.arraycopy(tmp, 0, lines, 0, capacity);
                    capacity <<= 1;
                    tmp = new String[capacity];
                    System.arraycopy(lines, 0, tmp, 0, lines.length);
                }

                lastBreak++;
                i = lastBreak;
            }
        } while (lastBreak < textLength);

        // Trims the buffer to the k lines actually produced.
        lines = new String[k];
        System.arraycopy(tmp, 0, lines, 0, k);

        this.wrappedLines = lines;
        this.lineCount = this.wrappedLines.length;
        // Text band runs from top to 50 px above the bottom: 320 px height, top 50 and a 15 px
        // font give (320 - 50 - 50) / 15 = 14 lines.
        visibleLines = (this.screenHeight - top - 50) / textFont.getHeight();
        // Adjust the offset based on the scroll offset of the view.
        int offset = scrollOffset * (textFont.getHeight() + 1);
        g.setFont(textFont);
        g.setColor(16777215);
        // The offset matches drawTextLines' pitch of font height + 1, so scrolling by one step
        // moves exactly one line.
        drawTextLines(g, top, this.screenHeight - 50, textFont, this.wrappedLines, x, top - offset, textAlign);
    }

    /**
     * Draw an array of strings, one per line, skipping lines outside the visible band.
     *
     * @param top        top of the visible band
     * @param bottom     bottom of the visible band
     * @param f          font
     * @param textLines  lines to draw
     * @param x          string x coordinate
     * @param y          y coordinate of the first line
     * @param stringAnchor string anchor
     * @return final y coordinate
     */
    private static int drawTextLines(Graphics g, int top, int bottom, Font f, String[] textLines, int x, int y,
            int stringAnchor) {
        // One pixel of leading is added per line; y still advances for lines outside the band, so
        // hidden lines keep their positions and the return value is the y below the last line.
        int fontHeight = f.getHeight() + 1;
        g.setFont(f);
        for (int i = 0; i < textLines.length; i++) {
            // Only draw lines that fall inside the visible band.
            if (top <= y && y < bottom) {
                g.drawString(textLines[i] + "", x, y, stringAnchor);
            }
            y += fontHeight;
        }

        return y;
    }

    /**
     * The arrows depend only on scrollOffset, lineCount and visibleLines: with 20 lines and 14
     * visible, the down arrow shows for offsets 0 to 5 and the up arrow from offset 1.
     */
    private void drawScrollArrows(Graphics g, int yMin, int yCurrent, int yMax, int yOffset) {
        try {
            // Show the up arrow if more text is scrolled off the top.
            if (scrollOffset > 0) {
                g.drawImage(Image.createImage("/up.png"), this.getWidth() / 2, 50,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Show the down arrow if we need to scroll for more text.
            if (scrollOffset < lineCount - visibleLines) {
                g.drawImage(Image.createImage("/down.png"), this.getWidth() / 2, this.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            }
        } catch (Exception e) {
        }
    }

    /**
     * While sound is off the player is stopped instead of started; since stop pauses a Player, a
     * later start continues from the same point.
     */
    public final void resumeMidi() {
        try {
            if (!soundOn) {
                if (midiPlayer != null) {
                    midiPlayer.stop();
                }
                return;
            }

            if (midiPlayer == null) {
                return;
            }
            midiPlayer.start();
        } catch (MediaException e) {
            System.out.println("************2**************" + e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as resumeMidi for the second MIDI player.
     */
    public final void resumeMidiAlt() {
        try {
            if (!soundOn) {
                if (midiAltPlayer != null) {
                    midiAltPlayer.stop();
                }
                return;
            }

            if (midiAltPlayer == null) {
                return;
            }
            midiAltPlayer.start();
        } catch (MediaException e) {
            System.out.println("************2**************" + e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as resumeMidi for the voice player.
     */
    public final void resumeVoice() {
        try {
            if (!soundOn) {
                if (voicePlayer != null) {
                    voicePlayer.stop();
                }
                return;
            }

            if (voicePlayer == null) {
                return;
            }
            voicePlayer.start();
        } catch (MediaException e) {
            System.out.println("************2**************" + e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing stateInitFlag makes the next main menu paint decide again whether the effects
     * should play.
     */
    private void stopSfx() {
        try {
            if (sfxPlayer != null) {
                sfxPlayer.stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stateInitFlag = 0;
    }

    /**
     * Also clears stateInitFlag, so the menu applies the sound setting when it is next shown.
     */
    private void stopMidi() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stateInitFlag = 0;
    }

    abstract void resetGame();

    /**
     * Each case draws its whole screen; states 1 and 7 act instead of drawing (resume and leave),
     * and the sound settings case asks for another paint each time.
     */
    public void paint(Graphics g) {

        switch (state) {

            // Level select is on white with the title at the top and a hint at the bottom.
            case 22:                    // Level select screen
                try {
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());


                    g.setFont(mediumFont);
                    g.setColor(0);
                    g.drawString("" + strings[26], this.getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("" + strings[30], this.getWidth() / 2, this.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                    g.setColor(0, 255, 0);
                    g.setFont(smallFont);

                    g.setColor(16777215);

                    // A level above unlockedLevel shows the lock: with unlockedLevel 1, level 2 is
                    // locked.
                    if (levelIndex > unlockedLevel) {
                        g.drawImage(Image.createImage("/levellock.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        g.drawImage(Image.createImage("/unlock.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    g.drawImage(Image.createImage("/left.png"), this.getWidth() / 2 - 90, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(Image.createImage("/right.png"), this.getWidth() / 2 + 90, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawString(strings[16] + "" + levelIndex, this.getWidth() / 2, this.getHeight() / 2 - 65, Graphics.TOP | Graphics.HCENTER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;


            // Sound settings: title, menu button at the bottom right, arrows at the side edges,
            // and the volume bar in the middle.
            case 5:                     // Sound settings

                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());

                try {
                    g.setColor(16777215);
                    g.setFont(mediumFont);
                    g.setColor(16777215);
                    g.drawString("" + strings[4], screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(menuImage, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(rightArrowImage, this.getWidth(), this.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                    g.drawImage(leftArrowImage, 0, this.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                    g.drawImage(Image.createImage("/vol.png"), this.getWidth() / 2 - volEmptyImage.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(volEmptyImage, this.getWidth() / 2 + volEmptyImage.getWidth() / 3, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    // The clip shows volFullImage over 16 px per level, so level 0 shows none of it
                    // and level 5 shows 80 px.
                    g.setClip(this.getWidth() / 2 - volEmptyImage.getWidth() / 5, this.getHeight() / 2 - 25, 16 * volumeLevel, 55);
                    g.drawImage(volFullImage, this.getWidth() / 2 + volEmptyImage.getWidth() / 3, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    // Asking for another paint keeps this screen redrawing while it is shown.
                    repaint();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            // Credits text is wrapped with a 10 px indent from y 50; the wrap fills lineCount and
            // visibleLines, which the scroll arrows and keys use.
            case 6:     // Credits screen
                try {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g.setColor(0);
                    g.setFont(mediumFont);
                    g.setColor(16777215);
                    g.drawString("" + strings[5], screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
                    g.setFont(smallFont);
                    drawWrappedText(g, strings[15], smallFont, 10, 50, 30, 16777215, Graphics.TOP | Graphics.LEFT);
                    drawScrollArrows(g, this.screenHeight - 100, visibleLines * scrollOffset, visibleLines * scrollOffset + visibleLines - 1, lineCount);
                    g.drawImage(menuImage, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                } catch (Exception e) {
                    break;
                }
                break;

            // The store is read on every paint; an empty list shows 0, and any open or parse
            // failure skips the score and the menu button.
            case 4:     // High scores screen
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(16777215);
                g.setFont(mediumFont);
                g.drawString("" + strings[3], screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);

                try {
                    recordStore.open("ganeshHS");
                    scoreList = recordStore.readRecords();
                    recordStore.close();
                    int topScore = 0;
                    if (scoreList.size() > 0) {
                        topScore = Integer.parseInt(scoreList.elementAt(0).toString());
                    }
                    g.setFont(mediumFont);
                    g.setColor(0, 255, 0);
                    g.drawString("" + topScore, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(menuImage, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
                break;

            // Instructions text starts at x 0; the title is drawn after the text so scrolled lines
            // never cover it.
            case 3:     // Instructions screen
                
                try {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g.setFont(smallFont);
                    g.setColor(0);
                    drawWrappedText(g, strings[14], smallFont, 0, 50, 30, 16777215, Graphics.TOP | Graphics.LEFT);
                    drawScrollArrows(g, (this.screenHeight - 100), (visibleLines * scrollOffset), ((visibleLines * scrollOffset) + visibleLines) - 1, lineCount);
                    g.setColor(16777215);
                    g.drawString(strings[2], screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(menuImage, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                } catch (Exception e) {
                    break;
                }
                break;

            // Resume draws nothing: if a game is suspended it clears the pause flags, restarts the
            // game and switches to gameplay, otherwise state stays 1.
            case 1:
                if (suspended) {

                    stateInitFlag = 0;
                    showPauseMenu = false;
                    paused = false;
                    suspended = false;
                    resumeGame();
                    state = 2;
                }
                break;

            // Up to three overlays can follow the frame: the paused box, the pause menu and the
            // game-over box, each drawing the game again beneath itself.
            case 2:     // Gameplay
                if (!suspended) {
                    drawGame(g);
                }

                if (paused && suspended) {
                    System.out.println("Game Paused ");
                    try {
                        drawGame(g);
                        g.drawImage(Image.createImage("/box4.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        g.setColor(255, 255, 255);
                        g.setFont(mediumFont);
                        g.drawString("" + strings[8], this.getWidth() / 2, this.getHeight() / 2 - mediumFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // The bottom-left and bottom-right labels sit over the tap areas that resume and
                // leave in pointerPressed.
                if (showPauseMenu) {
                    try {
                        drawGame(g);
                        g.setColor(0x07975E);
                        g.fillRect(0, this.getHeight() - mediumFont.getHeight(), this.getWidth(), mediumFont.getHeight());
                        g.setColor(255, 255, 255);
                        g.setFont(mediumFont);
                        g.drawImage(Image.createImage("/box4.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawString("" + strings[7], this.getWidth() / 2, this.getHeight() / 2 - mediumFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("" + strings[17], this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawString("" + strings[18], 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // After game over, clearing resumable removes the Resume row from the main
                // menu, and the selection goes back to the new-game row.
                if (suspended && gameOver) {
                    resumable = 0;
                    menuIndex = 2;
                    drawGame(g);
                    drawGameOverBox(g);
                }
                break;

            // Leaving runs from paint: it saves and clears running, so the loop ends.
            case 7:
                leaveGame();
                break;

            // Logo on white; run() switches to the splash screen after 2 s.
            case 8:  // Logo screen
                
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                
                try {
                    g.drawImage(Image.createImage("/logo.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                break;

            // menuIndex 0 (a tap that hit no row) is normalised to the first row that can be
            // chosen: 1 with Resume shown, else 2.
            case 9:     // Main menu
                try {
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    String menuItems[] = {
                        strings[0],
                        strings[1],
                        strings[2],
                        strings[3],
                        strings[4],
                        strings[5],
                        strings[6]
                    };


                    if (resumeRowShown == true) {
                        if (menuIndex == 0) {
                            menuIndex = 1;
                        }
                    } else if (menuIndex == 0) {
                        menuIndex = 2;
                    }

                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g.drawImage(Image.createImage("/bg2.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    // The menu is anchored to the bottom: a 16 px font gives 21 px rows, so at 320
                    // px height menuTop is 320 - 7 * 21 = 173. Without Resume, row 0's space stays
                    // empty because rows keep their index-based y.
                    menuItemCount = menuItems.length;
                    rowHeight = mediumFont.getHeight() + 5;
                    menuTop = this.getHeight() - menuItemCount * rowHeight;
                    menuX = 30;
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0xffffff);

                    // Row 0 (Resume) is drawn only while a game is suspended and not over.
                    // resumeRowShown records which layout was drawn so that taps and key wrapping use
                    // the same set of rows.
                    if (suspended && resumable > 0) {
                        resumeRowShown = true;
                        for (int i = 0; i < menuItems.length; i++) {
                            if (i == menuIndex - 1) {
                                g.setColor(0x80DE00);
                            } else {
                                g.setColor(0xffffff);
                            }

                            g.drawImage(Image.createImage("/icon/icon" + i + ".png"), 25, menuTop + rowHeight * i, Graphics.TOP | Graphics.RIGHT);
                            g.drawString("" + menuItems[i], (menuX), menuTop + rowHeight * i + 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        resumeRowShown = false;
                        for (int i = 1; i < menuItems.length; i++) {
                            if (i == menuIndex - 1) {
                                g.setColor(0x80DE00);
                            } else {
                                g.setColor(0xffffff);
                            }

                            g.drawImage(Image.createImage("/icon/icon" + i + ".png"), 25, menuTop + rowHeight * i, Graphics.TOP | Graphics.RIGHT);
                            g.drawString("" + menuItems[i], (menuX), menuTop + rowHeight * i + 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The sound setting is applied once per visit: the looping effects start when
                // sound is on and stop when it is off.
                if (stateInitFlag == 0) {
                    try {
                        if (soundOn == true) {
                            if (sfxPlayer != null) {
                                sfxPlayer.start();
                            }
                        } else if (sfxPlayer != null) {
                            sfxPlayer.stop();
                        }
                    } catch (MediaException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    stateInitFlag = 1;
                }
                break;

            // Splash image at the origin; run() moves to the main menu after 3 s.
            case 10:    // Splash screen
                
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                
                try {
                    g.drawImage(Image.createImage("/splash_bg.png"), 0, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Ensures the menu applies the sound setting on its first paint.
                stateInitFlag = 0;
                break;

            case 11:                    // Language select
                drawLanguageMenu(g);
                break;
        }
    }

    abstract void resumeGame();

    /**
     * Draw the sprite and the message box shown when the game is over.
     */
    public final void drawGameOverBox(Graphics g) {
        try {
            sprite.paint(g);
            g.drawImage(Image.createImage("/box4.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(255, 255, 255);
            g.setFont(mediumFont);
            drawWrappedText(g, strings[10], smallFont, this.getWidth() / 2, (this.getHeight() / 2) - (smallFont.getHeight() * 3) / 2, 50, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {
            // ignore
        }
    }

    abstract void initGame();

    abstract void saveState();

    /**
     * Called each game tick — draw the current game frame.
     */
    abstract void drawGame(Graphics g);

    /**
     * Called when leaving the game.
     * Stops the menu audio, saves state and ends the game loop.
     */
    private void leaveGame() {
        stopSfx();
        if (unlockedLevel < minLevel) {
            unlockedLevel = minLevel;
        }
        try {
            saveState();
            running = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        onLevelEnd();
    }

    abstract void onLevelEnd();

    abstract void saveProgress();

    /**
     * Only a running game that is not over is suspended with the pause menu overlay (paused stays
     * false); progress is saved only after at least one tick, the music is stopped and state
     * saved.
     */
    public void hideNotify()  // App minimized — auto-pause
    {
        try {
            if (state == 2 && !gameOver) {
                suspended = true;
                showPauseMenu = true;
                if (gameTick > 0) {
                    saveProgress();
                }
                stopMidi();
                saveState();
            }
            if (state == 9) {
                stopSfx();
            }
            // Reset so the menu, if that is where the user returns, applies the sound setting
            // again.
            stateInitFlag = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Touch-screen pointer input handler. Maps touch regions to
     * pause menu, menu navigation, scrolling, etc.
     */
    public void pointerPressed(int x, int y) {
        switch (state) {
            case 2:

                // The subclass receives every gameplay tap first, including taps on the overlay
                // buttons.
                handlePointer(x, y);

                // Bottom-left resume area, 1.5 menu images wide and 3 tall, active only with the
                // pause menu: a 32 px icon gives x below 48 and y within 96 px of the bottom.
                if (x < 3 * menuImage.getWidth() / 2 && x > 0 && y > this.getHeight() - 3 * menuImage.getHeight() && y < this.getHeight() && showPauseMenu) {
                    resumeGame();
                    stateInitFlag = 0;
                    suspended = false;
                    paused = false;
                    showPauseMenu = false;
                    repaint();
                }

                // Bottom-right area of the same size leaves the game while the pause menu is
                // shown.
                if (x > this.getWidth() - 3 * menuImage.getWidth() / 2 && x < this.getWidth() && y > this.getHeight() - 3 * menuImage.getHeight() && y < this.getHeight() && showPauseMenu) {
                    leaveGame();
                    repaint();
                }

                // Top left toggles pause. Top right leaves for the main menu with suspended set,
                // which makes the Resume row appear there.
                if (x < 3 * menuImage.getWidth() / 2 && x > 0 && y < 2 * menuImage.getHeight() && y > 0) {
                    // Pausing stops the music and saves; the second branch resumes only a
                    // star-style pause, not a suspend for the menu.
                    if (!suspended && !paused && state == 2) {
                        paused = true;
                        suspended = true;
                        stopMidi();
                        saveState();
                        repaint();
                    } else if (paused && state == 2) {
                        resumeGame();
                        paused = false;
                        suspended = false;
                        stateInitFlag = 0;
                        repaint();
                    }
                }
                if (x > this.getWidth() - 3 * menuImage.getWidth() / 2 && x < this.getWidth() && y < 2 * menuImage.getHeight() && y > 0) {
                    // Same steps as the pound key in keyPressed: suspend, save, save progress
                    // after the first tick, stop the music, then show the menu.
                    if (state == 2) {
                        suspended = true;
                        saveState();
                        if (gameTick > 0) {
                            saveProgress();
                        }
                        stopMidi();
                    }
                    showPauseMenu = false;
                    stateInitFlag = 0;
                    state = 9;
                    repaint();
                }
                break;

            case 3:

                // The down area is a 40 px strip centred at the bottom, the up area the same strip
                // between 2 and 4 small-font heights from the top, and the menu button area at the
                // bottom right.
                if (x > this.getWidth() / 2 - 20 && x < this.getWidth() / 2 + 20 && y > this.getHeight() - 10 - upArrowImage.getHeight() && y < this.getHeight()) {
                    // Taps become key codes and go through keyPressed. Scrolling works only where
                    // getGameAction maps -2 to DOWN and -1 to UP. The '5' key returns to the menu.
                    keyPressed(-2);
                }
                if (x > (this.getWidth() / 2) - 20 && x < (this.getWidth() / 2) + 20 && y > (2 * smallFont.getHeight()) && y < (smallFont.getHeight() * 4)) {
                    keyPressed(-1);
                }

                if (x > this.getWidth() - 3 * menuImage.getWidth() / 2 && x < this.getWidth() && y > this.getHeight() - 2 * menuImage.getHeight() && y < this.getHeight()) {
                    keyPressed(KEY_NUM5);
                }

                break;

            case 4:

                // Bottom-right area twice the menu image in each direction returns to the menu
                // through the '5' key path.
                if (x > this.getWidth() - 2 * menuImage.getWidth() && x < this.getWidth() && y > this.getHeight() - 2 * menuImage.getHeight() && y < this.getHeight()) {
                    keyPressed(KEY_NUM5);
                }
                break;

            case 5:

                // The '4' and '6' keys lower and raise the volume. The return keeps a right-arrow
                // tap from also reaching the menu-button check.
                if (x > 0 && x < leftArrowImage.getWidth() + 40 && y > (this.getHeight() / 2) - 40 && y < (this.getHeight() / 2) + 40) {
                    keyPressed(KEY_NUM4);
                }
                if (x > this.getWidth() - rightArrowImage.getWidth() - 40 && x < this.getWidth() && y > (this.getHeight() / 2) - 40 && y < (this.getHeight() / 2) + 40) {
                    keyPressed(KEY_NUM6);
                    return;
                }
                // The menu button here returns directly by setting the state rather than through
                // keyPressed.
                if (x > this.getWidth() - 2 * menuImage.getWidth() && x < this.getWidth() && y > this.getHeight() - 2 * menuImage.getHeight() && y < this.getHeight()) {
                    stateInitFlag = 0;
                    state = 9;
                }
                break;

            case 6:

                // Same tap areas and key mapping as the instructions screen.
                if (x > this.getWidth() / 2 - 20 && x < this.getWidth() / 2 + 20 && y > this.getHeight() - 10 - upArrowImage.getHeight() && y < this.getHeight()) {
                    keyPressed(-2);
                }
                if (x > (this.getWidth() / 2) - 20 && x < (this.getWidth() / 2) + 20 && y > (2 * smallFont.getHeight()) && y < (smallFont.getHeight() * 4)) {
                    keyPressed(-1);
                }
                if (x > this.getWidth() - 3 * menuImage.getWidth() / 2 && x < this.getWidth() && y > this.getHeight() - 2 * menuImage.getHeight() && y < this.getHeight()) {
                    keyPressed(KEY_NUM5);
                }
                break;

            case 9:
            	// The layout is recomputed as in paint so taps land on the drawn rows; the hit
            	// width is half the screen from x 30.
            	rowHeight = mediumFont.getHeight() + 5;
                menuTop = this.getHeight() - menuItemCount * rowHeight;
                menuX = 30;
                menuWidth = this.getWidth() / 2;

            	
                if (resumeRowShown == true) {
	                // A tap on row 0 while Resume is shown selects state 1 right away; any other
	                // tap clears menuIndex before the row checks below.
	                if (x >= menuX && x < menuX + menuWidth && y >= menuTop && y < menuTop + rowHeight) {
	                    menuIndex = 1;
	                    state = menuIndex;
	                    System.out.println("menu count=======" + menuIndex);
	
	                } else {
	                    menuIndex = 0;
	                }
                }
                // Row n spans menuTop + n * rowHeight up to the next row and sets menuIndex n + 1;
                // a tap outside every row leaves 0, or the Resume choice, unchanged.
                if (x >= menuX && x < menuX + menuWidth && y >= menuTop + rowHeight && y < menuTop + 2 * rowHeight) {
                    menuIndex = 2;
                } else if (x >= menuX && x < menuX + menuWidth && y >= menuTop + 2 * rowHeight && y < menuTop + 3 * rowHeight) {
                    menuIndex = 3;
                } else if (x >= menuX && x < menuX + menuWidth && y >= menuTop + 3 * rowHeight && y < menuTop + 4 * rowHeight) {
                    menuIndex = 4;
                } else if (x >= menuX && x < menuX + menuWidth && y >= menuTop + 4 * rowHeight && y < menuTop + 5 * rowHeight) {
                    menuIndex = 5;
                } else if (x >= menuX && x < menuX + menuWidth && y >= menuTop + 5 * rowHeight && y < menuTop + 6 * rowHeight) {
                    menuIndex = 6;
                
                } else if (x >= menuX && x < menuX + menuWidth && y >= menuTop + 6 * rowHeight && y < menuTop + 7 * rowHeight) {
                    menuIndex = 7;
                } else { 
                	
                    if (!resumeRowShown) {
                        menuIndex = 0;
                    }
                	
                	System.out.println("menu count in else===========" + menuIndex);
                }

                // New game goes through keyPressed('5') so the reset sequence there runs; other
                // rows switch state directly with the scroll position reset.
                if (menuIndex > 0) {
                    stopSfx();
                    if (menuIndex == 2) {
                        keyPressed(KEY_NUM5);
                    } else {
                        scrollOffset = 0;
                        state = menuIndex;
                        repaint();
                    }
                }
                break;

            case 11:                // Language select
                
                // Tap rows begin at a quarter of the height and are rowHeight tall, starting 20 px
                // from the left edge.
                if (x >= 20 && x < this.getWidth() && y >= this.getHeight() / 4 && y < this.getHeight() / 4 + 1 * rowHeight) {
                    langSelected = 0;
                } else if (x >= 20 && x < this.getWidth() && y >= this.getHeight() / 4 + 1 * rowHeight && y < this.getHeight() / 4 + 2 * rowHeight) {
                    langSelected = 1;
                } else if (x >= 20 && x < this.getWidth() && y >= this.getHeight() / 4 + 2 * rowHeight && y < this.getHeight() / 4 + 3 * rowHeight) {
                    langSelected = 2;
                } else if (x >= 20 && x < this.getWidth() && y >= this.getHeight() / 4 + 3 * rowHeight && y < this.getHeight() / 4 + 4 * rowHeight) {
                    langSelected = 3;
                } else if (x >= 20 && x < this.getWidth() && y >= this.getHeight() / 4 + 4 * rowHeight && y < this.getHeight() / 4 + 5 * rowHeight) {
                    langSelected = 4;
                } else {
                    langSelected = 9;
                }
                // A valid row loads that language's strings and moves to the logo; the loop thread
                // then moves on to the splash screen.
                if (langSelected >= 0 && langSelected <= 4) {
                    loadStrings(langFiles[langIndexes[langSelected]]);
                    state = 8;
                    repaint();
                }
                break;
        }
    }

    /**
     * Key press handler. Maps game actions and keypad keys to
     * menu navigation, pausing and game input.
     */
    public void keyPressed(int keyCode) {
        // Both the game action and the raw key code are tested below, so arrow and fire keys work
        // as well as keypad 2, 4, 5, 6 and 8.
        int keyAction = this.getGameAction(keyCode);

        try {

            if (state == 11) {      // Language select
                // Down wraps to 0 after position langFiles.length - 1, and up wraps back to it.
                // Fire loads the selected file and moves to the logo; no screen below handles
                // state 8.
                if (keyAction == DOWN) {
                    System.out.println("count:::" + langSelected);
                    if (langSelected > langFiles.length - 2) {
                        langSelected = 0;
                    } else {
                        langSelected++;
                    }
                }
                if (keyAction == UP) {
                    langSelected--;
                    if (langSelected < 0) {
                        langSelected = langFiles.length - 1;
                    }
                }
                if (keyAction == FIRE) {
                    loadStrings(langFiles[langIndexes[langSelected]]);
                    state = 8;
                }
            }

            // While the pause menu is shown, star resumes a suspended game and pound leaves the
            // game from any state; nothing else is handled, and the screen switch below is
            // skipped.
            if (showPauseMenu) {
                if (state == 2 && keyCode == KEY_STAR && suspended) {
                    resumeGame();
                    stateInitFlag = 0;
                    suspended = false;
                    paused = false;
                    showPauseMenu = false;
                    repaint();
                    return;
                } else if (keyCode == KEY_POUND) {
                    leaveGame();
                    repaint();
                    return;
                }
            } else {
                // Star toggles the pause; pound in a running game that is not over saves and
                // switches to the menu with suspended set, which brings up the Resume row.
                if (!suspended && !paused && state == 2 && keyCode == KEY_STAR) {
                    paused = true;
                    suspended = true;
                    stopMidi();
                    saveState();
                    repaint();
                } else if (paused && keyCode == KEY_STAR && state == 2) {
                    resumeGame();
                    paused = false;
                    suspended = false;
                    stateInitFlag = 0;
                    repaint();
                } else if (keyCode == KEY_POUND && state == 2 && !gameOver) {
                    try {
                        if (state == 2) {
                            suspended = true;
                            saveState();
                            if (gameTick > 0) {
                                saveProgress();
                            }
                            stopMidi();
                        }
                        stateInitFlag = 0;
                        state = 9;
                        repaint();
                    } catch (Exception e) {
                    }
                }

                // Runs after the checks above in the same call, so in gameplay the subclass also
                // receives the star key that toggled the pause.
                switch (state) {
                    case 9:             // Main menu

                        // Down wraps past the last row: with Resume shown it cycles 1 to 7,
                        // otherwise 2 to 7, so menuIndex 7 becomes 1 or 2.
                        if (keyAction == DOWN || keyCode == KEY_NUM8) {
                            if (suspended && resumable > 0) {
                                if (menuIndex > menuItemCount - 1) {
                                    menuIndex = 1;
                                } else {
                                    menuIndex++;
                                }
                            } else if (menuIndex > menuItemCount - 1) {
                                menuIndex = 2;
                            } else {
                                menuIndex++;
                            }

                            repaint();
                        }
                        if (keyAction == UP || keyCode == KEY_NUM2) {
                            // Up wraps to the last row, menuItemCount, when it passes the first
                            // row that can be chosen.
                            menuIndex--;
                            if (suspended && resumable > 0) {
                                if (menuIndex <= 0) {
                                    menuIndex = menuItemCount;
                                }
                            } else if (menuIndex < 2) {
                                menuIndex = menuItemCount;
                            }
                            repaint();
                        }
                        // Only fire or '5' chooses; the selected menuIndex becomes the state, and
                        // the menu effects stop.
                        if (keyAction != FIRE && keyCode != KEY_NUM5) {
                            break;
                        }
                        scrollOffset = 0;
                        state = menuIndex;
                        stopSfx();
                        repaint();
                        // Level select starts at level 1 and sets paused.
                        if (state == 22) {
                            levelIndex = 1;
                            paused = true;
                        }
                        // New game: suspended is held true while the subclass resets, so neither
                        // run() nor paint draws a half-reset frame. The return skips the screen
                        // handling below.
                        if (state == 2) {
                            // The new-game steps and their order are explained above.
                            suspended = true;
                            resetGame();
                            resumeGame();
                            sleep(0);
                            suspended = false;
                            return;
                        }
                        break;

                    case 3:             // Instructions

                        // Fire, '5' or pound go back to the menu; up and down scroll one line at a
                        // time within 0 and lineCount - visibleLines.
                        if (keyAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
                            state = 9;
                            stateInitFlag = 0;
                            repaint();
                        }
                        if (keyAction == UP && visibleLines * scrollOffset > 0) {
                            scrollOffset--;
                        } else if (keyAction == DOWN && scrollOffset < lineCount - visibleLines) {
                            scrollOffset++;
                        }
                        repaint();
                        break;

                    case 4:             // High scores

                        // Any key other than fire, '5' or pound leaves the high score screen as it
                        // is.
                        if (keyAction != FIRE && keyCode != KEY_NUM5 && keyCode != KEY_POUND) {
                            break;
                        }
                        state = 9;
                        stateInitFlag = 0;
                        repaint();
                        break;

                    case 2:             // Gameplay
                        // Every key not consumed by the pause handling above reaches the subclass
                        // during gameplay.
                        handleKey(keyCode);
                        break;

                    case 5:             // Sound settings

                        // Fire or pound go back to the menu, but the volume keys below are still
                        // checked in the same call.
                        if (keyAction == FIRE || keyCode == KEY_POUND) {
                            state = 9;
                            stateInitFlag = 0;
                            repaint();
                        }
                        if (keyAction != LEFT && keyCode != KEY_NUM4) {
                            if (keyAction != RIGHT && keyCode != KEY_NUM6) {
                                break;
                            }
                            // Raising stops at 5 and always turns sound on; each volume control is
                            // updated only when its player exists, since the controls come from
                            // the load methods.
                            if (volumeLevel < 5) {
                                soundOn = true;
                                volumeLevel++;
                                if (sfxPlayer != null) {
                                    sfxVolume.setLevel(volumeLevel * 20);
                                }
                                if (midiPlayer != null) {
                                    midiVolume.setLevel(volumeLevel * 20);
                                }
                                if (midiAltPlayer != null) {
                                    midiAltVolume.setLevel(volumeLevel * 20);
                                }
                                if (voicePlayer != null) {
                                    voiceVolume.setLevel(volumeLevel * 20);
                                }

                            }
                            state = 5;
                            repaint();
                            break;
                        }
                        // Lowering stops at 0; reaching 0 turns sound off, so from step 1 one
                        // press sets every control to 0 and the resume methods stop their players.
                        if (volumeLevel > 0) {
                            volumeLevel--;
                            if (sfxPlayer != null) {
                                sfxVolume.setLevel(volumeLevel * 20);
                            }
                            if (midiPlayer != null) {
                                midiVolume.setLevel(volumeLevel * 20);
                            }
                            if (midiAltPlayer != null) {
                                midiAltVolume.setLevel(volumeLevel * 20);
                            }
                            if (voicePlayer != null) {
                                voiceVolume.setLevel(volumeLevel * 20);
                            }
                        }
                        if (volumeLevel == 0) {
                            soundOn = false;
                        }
                        state = 5;
                        stateInitFlag = 0;
                        repaint();
                        break;

                    case 6:     // Credits
                        // Same keys and scrolling rules as the instructions screen.
                        if (keyAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
                            state = 9;
                            stateInitFlag = 0;
                            repaint();
                        }
                        if (keyAction == UP && visibleLines * scrollOffset > 0) {
                            scrollOffset--;
                        } else if (keyAction == DOWN && scrollOffset < lineCount - visibleLines) {
                            scrollOffset++;
                        }
                        repaint();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void handleKey(int keyCode);

    abstract void handlePointer(int x, int y);

    abstract void handlePointerRelease(int x, int y);

    /**
     * Sleep helper for the loop thread; an interruption is printed and the wait ends early.
     */
    private static void sleep(int n) {
        try {
            Thread.sleep(n);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Main game loop — handles timed screen transitions and
     * gameplay frame drawing. Runs in its own thread.
     */
    public void run() {
        // The canvas's off-screen Graphics is drawn by drawGame and shown with flushGraphics;
        // every other screen goes through repaint and paint.
        Graphics g = this.getGraphics();

        // The start screen is chosen again from langCount when the thread begins.
        if (langCount == 1) {
            state = 8;
        } else {
            state = 11;
        }

        // Repeats until leaveGame clears running. Logo waits 2 s and splash 3 s in this thread;
        // the main menu and level select are repainted with no wait between passes, and gameplay
        // frames follow about every 50 ms plus drawing time.
        while (running) {
            
            if (suspended == false) {

                if (state == 8) {
                    sleep(2000);
                    state = 10;
                    repaint();
                } else if (state == 10) {
                    sleep(3000);
                    state = 9;
                    repaint();
                } else if (state == 9) {
                    repaint();
                } else if (state == 22) {
                    repaint();
                } else if (state == 2 && suspended == false && loadedCount > 0) {
                    drawGame(g);
                    flushGraphics();
                    sleep(50);
                }
            }

            // The main menu is also repainted while suspended is true, which is the case after
            // leaving a game for the menu. The branch above skips every screen in that case.
            if (state == 9) {
                repaint();
            }
        }
    }

    /**
     * Key release handler — routes to subclass for game input.
     */
    protected void keyReleased(int keyCode) {
        // Game input hooks get releases only during an active, unsuspended game.
        if (state == 2 && !suspended) {
            handleKeyRelease(keyCode);
        }
    }

    /**
     * Pointer release handler — dispatches to subclass during gameplay.
     */
    protected void pointerReleased(int x, int y) {
        // Pointer releases reach the subclass under the same rule as key releases.
        if (state == 2 && !suspended) {
            handlePointerRelease(x, y);
        }
    }

    abstract void handleKeyRelease(int keyCode);

    /**
     * Key repeat handler — dispatches to subclass during gameplay.
     */
    protected void keyRepeated(int keyCode) {
        // Repeats are forwarded under the same rule, so held keys do nothing on menu screens.
        if (state == 2 && !suspended) {
            handleKeyRepeat(keyCode);
        }
    }

    abstract void handleKeyRepeat(int keyCode);
}
