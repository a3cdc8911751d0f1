/*
 * Runs the whole MIDlet end to end through MicroEmulator. startMidlet boots it once and waits past
 * the intro screens, and each test then walks menus, play, pause, suspend or settings. The helpers
 * below turn presses, taps and waits into synchronous steps: sync waits on callSerially so the
 * next assertion sees the handled event, and waitFor polls state that only timer threads change.
 * All tests share the one game and the in-memory record store, so a test may see a best score left
 * by an earlier one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless mode and drives it as the phone does:
 * key codes and taps through the Display, on the emulator's event thread. Each test starts and
 * ends at the main menu with no game suspended. The exit test ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Key codes as the emulator sends them: negative codes for the arrows and fire, and the
     * character codes of '*', '#' and the digits, so '5' is 53.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    /**
     * Tap positions and the half-screen checks are computed from this size, so it must match the
     * emulated device or the taps land on the wrong spots.
     */
    static final int WIDTH = 176, HEIGHT = 220;

    /**
     * Shared by every test and set once in startMidlet.
     */
    static GameMIDlet midlet;
    static Game game;
    /**
     * Injects key and pointer events into the emulator as the device would.
     */
    static DisplayAccess display;

    @BeforeClass
    public static void startMidlet() {
        System.setProperty("java.awt.headless", "true");
        // The in-memory store keeps high scores off the disk, and the system class loader makes
        // the casts below to GameMIDlet and Game use the test's own classes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The Displayable may not be set yet when main returns, so it is polled for.
        waitFor("the game to show", () -> Display.getDisplay(midlet).getCurrent() != null);
        game = (Game) Display.getDisplay(midlet).getCurrent();
        // The logo shows for 2 s and the splash for 3 s.
        waitFor("the main menu", () -> game.state == 9);
    }

    @Test
    public void aStartUpShowsTheMainMenuInEnglish() {
        // Labels sit at strings[1] to strings[6] while New Game is menuIndex 2 and Exit is 7, so a
        // label index is one less than its menuIndex.
        String[] strings = (String[]) field("strings");
        assertEquals("New Game", strings[1]);
        assertEquals("Exit", strings[6]);
        assertEquals(9, game.state);
        // Index 1 is the Resume row, which only counts when a game waits, so a fresh start selects
        // 2.
        assertEquals("New Game is selected", 2, game.menuIndex);
        assertFalse("no Resume row", (Boolean) field("resumeRowShown"));
    }

    @Test
    public void menuKeysWrapBothWaysAndATapOpensARow() {
        // With no Resume row the menu runs from 2 to 7, so UP from 2 wraps to 7.
        select(2);
        key(UP);
        assertEquals("up from New Game wraps to Exit", 7, game.menuIndex);
        key(DOWN);
        assertEquals("down from Exit wraps to New Game", 2, game.menuIndex);
        // The digit keys 8 and 2 move like DOWN and UP.
        key(KEY_8);
        assertEquals(3, game.menuIndex);
        key(KEY_2);
        assertEquals(2, game.menuIndex);

        // A tap row is menuIndex minus one: row 3 is High Scores, which select(4) also opens.
        tapMenuRow(3);
        waitFor("High Scores", () -> game.state == 4);
        key(FIRE);
        awaitMenu();
    }

    @Test
    public void newGameLoadsThenTheKeysAndTouchMoveThePlayerAndACatchScores() {
        select(2);
        key(FIRE);
        assertEquals(2, game.state);
        assertTrue("loading", game.loadedCount < 10);
        assertEquals("the item waits", 0, game.item.getY());
        // Until loadedCount reaches 10, nextFrame returns early, so the item stays at y 0.
        waitForPlay();

        int x = game.sprite.getX();
        // Moving away from the nearer edge matters because the player is clamped to the screen and
        // would not move against it.
        press(x < WIDTH / 2 ? RIGHT : LEFT);
        waitFor("the player to move with the key held", () -> game.sprite.getX() != x);
        release(x < WIDTH / 2 ? RIGHT : LEFT);
        int held = game.sprite.getX();
        // 200 ms spans about four 50 ms frames, enough to see drift if the release had not zeroed
        // direction.
        sleep(200);
        assertEquals("the player stops on release", held, game.sprite.getX());

        // A touch 60 px from the far edge sets direction towards it, as handlePointer treats the
        // left half as -1 and the right half as 1.
        display.pointerPressed(held < WIDTH / 2 ? WIDTH - 60 : 60, HEIGHT / 2);
        waitFor("the player to move while touched", () -> game.sprite.getX() != held);
        // handlePointerRelease ignores the coordinates and only zeroes direction.
        display.pointerReleased(0, 0);

        catchItem();
        assertEquals(1, game.score);
        loseAndGoToMenu();
    }

    @Test
    public void gameOverKeepsTheBestScoreAndHighScoresShowIt() throws Exception {
        // Read first, because earlier tests may have left a best score in the shared store.
        int before = storedBest();
        newGame();
        catchItem();
        int score = game.score;
        missItem();
        assertTrue(game.gameOver);
        // saveProgress replaces the first record only when the score beats it, so the store holds
        // the larger of the two.
        assertEquals(Math.max(before, score), storedBest());
        // While gameOver, handleKey returns early on any key but FIRE or 5.
        key(POUND);
        assertEquals("# does not leave a lost game", 2, game.state);

        key(KEY_5);
        awaitMenu();
        // After a loss resumable is back to 0, so the menu has no Resume row and selects New Game.
        assertEquals("no Resume row", 0, game.resumable);
        assertEquals("New Game is selected", 2, game.menuIndex);

        // Emptied first, so the wait below proves High Scores reread the store instead of showing
        // the list saveProgress left.
        game.scoreList = new Vector();
        select(4);
        key(FIRE);
        waitFor("High Scores to read the store", () -> game.scoreList.size() > 0);
        assertEquals(4, game.state);
        assertEquals("" + Math.max(before, score), game.scoreList.elementAt(0));
        tap(WIDTH - 5, HEIGHT - 5);
        awaitMenu();
    }

    @Test
    public void pauseFreezesTheGameAndUnpauseGoesOn() {
        newGame();

        // Both flags must be set and the item must stop, since the 50 ms frame task is what moves
        // it.
        key(STAR);
        assertTrue(game.paused && game.suspended);
        assertFrozen();
        key(STAR);
        assertFalse(game.paused || game.suspended);
        assertMoving();

        // The top-left corner is where drawGame puts the pause or play image.
        tap(5, 5);
        assertTrue("a top-left tap pauses", game.paused);
        assertFrozen();
        tap(5, 5);
        assertFalse("a second one goes on", game.paused);
        assertMoving();
        loseAndGoToMenu();
    }

    @Test
    public void suspendToTheMenuAndResumeTheSameGame() {
        newGame();
        catchItem();

        // Unlike after a loss, # during play goes to the menu with the game kept.
        key(POUND);
        awaitMenu();
        assertTrue("the game waits", game.suspended);
        assertTrue("the Resume row", (Boolean) field("resumeRowShown"));
        // Taken once the menu shows, so a resumed game whose item restarted at the top would fail
        // the check below.
        int y = game.item.getY();
        // With a game waiting, UP from New Game lands on the Resume row instead of wrapping.
        key(UP);
        assertEquals("Resume is selected", 1, game.menuIndex);
        key(FIRE);
        waitFor("the game", () -> game.state == 2 && !game.suspended);
        assertEquals("the same score", 1, game.score);
        assertTrue("the same item goes on falling", game.item.getY() >= y);

        // The top-right corner is where drawGame puts the menu image, and a tap there suspends
        // just as # does.
        tap(WIDTH - 5, 5);
        awaitMenu();
        assertTrue("the Resume row", (Boolean) field("resumeRowShown"));
        // Row 0 is the Resume row.
        tapMenuRow(0);
        waitFor("the game", () -> game.state == 2 && !game.suspended);
        assertEquals(1, game.score);
        loseAndGoToMenu();
    }

    @Test
    public void hidingTheGamePausesItAndThePauseMenuResumes() {
        newGame();

        // Showing another Displayable hides the canvas, which brings up the pause menu with the
        // game suspended.
        hideAndShow();
        assertTrue(game.showPauseMenu && game.suspended);
        assertFrozen();
        // Only * or a bottom-left tap leaves the pause menu, so FIRE must leave it up.
        key(FIRE);
        assertTrue("other keys do nothing", game.showPauseMenu);
        key(STAR);
        assertFalse(game.showPauseMenu || game.suspended);
        assertMoving();

        hideAndShow();
        tap(5, HEIGHT - 5);
        assertFalse("a bottom-left tap resumes", game.showPauseMenu || game.suspended);
        assertMoving();

        hideAndShow();
        // The top-right corner leads from the pause menu to the main menu, where the UP below
        // checks that the keys react and Resume is offered.
        tap(WIDTH - 5, 5);
        awaitMenu();
        key(UP);
        assertEquals("the menu keys work after the pause menu", 1, game.menuIndex);
        key(FIRE);
        waitFor("the game", () -> game.state == 2 && !game.suspended);
        assertMoving();
        loseAndGoToMenu();
    }

    @Test
    public void instructionsAndCreditsScrollBetweenTheirEndsAndGoBack() {
        select(3);
        key(FIRE);
        waitFor("Instructions", () -> game.state == 3);
        scrollToBothEnds();
        // The down arrow is tapped at the bottom centre and the up arrow three small-font lines
        // from the top, and each tap moves one line.
        tap(WIDTH / 2, HEIGHT - 5);
        assertEquals("a tap on the down arrow scrolls", 1, field("scrollOffset"));
        tap(WIDTH / 2, 3 * game.smallFont.getHeight());
        assertEquals("a tap on the up arrow scrolls back", 0, field("scrollOffset"));
        tap(WIDTH - 5, HEIGHT - 5);
        awaitMenu();

        // Row 5 is Credits, state 6.
        tapMenuRow(5);
        waitFor("Credits", () -> game.state == 6);
        scrollToBothEnds();
        key(POUND);
        awaitMenu();
    }

    @Test
    public void soundVolumeStaysWithinZeroToFiveAndZeroMutes() {
        tapMenuRow(4);
        waitFor("Sound", () -> game.state == 5);
        // After RIGHT the level is 5, the top of its range.
        key(RIGHT);
        assertEquals(5, field("volumeLevel"));
        // Six presses of 4 from 5 would reach -1 without the lower bound; the level stays at 0 and
        // sound turns off.
        for (int i = 0; i < 6; i++) {
            key(KEY_4);
        }
        assertEquals(0, field("volumeLevel"));
        assertFalse("muted", (Boolean) field("soundOn"));
        // The right half raises the level by one and turns sound back on, and the left half lowers
        // it back to 0 and mutes.
        tap(WIDTH - 5, HEIGHT / 2);
        assertEquals(1, field("volumeLevel"));
        assertTrue("a raise unmutes", (Boolean) field("soundOn"));
        tap(5, HEIGHT / 2);
        assertFalse((Boolean) field("soundOn"));
        // Five presses of 6 climb from 0 to 5, the level this test found on entry.
        for (int i = 0; i < 5; i++) {
            key(KEY_6);
        }
        assertEquals(5, field("volumeLevel"));
        tap(WIDTH - 5, HEIGHT - 5);
        awaitMenu();
    }

    @Test
    public void aLowerScoreDoesNotReplaceTheBestOne() throws Exception {
        // Calls saveProgress directly, with no play, to compare a higher and then a lower score
        // against whatever best is stored.
        int best = storedBest();
        game.score = best + 3;
        game.saveProgress();
        assertEquals(best + 3, storedBest());
        game.score = best + 1;
        game.saveProgress();
        assertEquals(best + 3, storedBest());
    }

    @Test
    public void zExitEndsTheMidlet() {
        // Exit is the last row, at menuIndex 7.
        select(7);
        // The MIDlet ends while the press is handled, so no release follows.
        display.keyPressed(FIRE);
        // The current MIDlet changes once this one has been destroyed.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // Helpers.

    static void press(int keyCode) {
        display.keyPressed(keyCode);
        // Each helper waits here, so the caller's next assertion sees the event handled.
        sync();
    }

    static void release(int keyCode) {
        display.keyReleased(keyCode);
        sync();
    }

    static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    static void tap(int x, int y) {
        display.pointerPressed(x, y);
        // A press and release at the same point make a tap.
        display.pointerReleased(x, y);
        sync();
    }

    static void select(int menuIndex) {
        // Seven DOWN presses visit every row of the wrapping menu, so an index that is not there
        // fails the assert instead of looping forever.
        for (int i = 0; i < 7 && game.menuIndex != menuIndex; i++) {
            key(DOWN);
        }
        assertEquals(menuIndex, game.menuIndex);
    }

    /**
     * A tap on New Game, then the wait for loading.
     */
    static void newGame() {
        tapMenuRow(1);
        waitForPlay();
    }

    /**
     * Taps row i of the main menu, laid out as GameView lays it out.
     */
    static void tapMenuRow(int i) {
        // Seven rows of font height plus 5 stack up from the bottom, and the tap hits the middle
        // of row i; with a 15 px font rowHeight is 20, so row 1 is tapped at y 220 - 140 + 20 + 10
        // = 110.
        int rowHeight = game.mediumFont.getHeight() + 5;
        tap(40, HEIGHT - 7 * rowHeight + i * rowHeight + rowHeight / 2);
    }

    /**
     * Waits until the event thread has handled every event put before this call.
     */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the countdown after the events already queued, so the countdown shows
        // they were handled.
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            // The 5 s limit makes a stuck event thread fail the test.
            assertTrue("the event thread", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            sleep(20);
        }
    }

    static void awaitMenu() {
        waitFor("the menu", () -> game.state == 9);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A private field of GameView, as the screens use it.
     */
    static Object field(String name) {
        try {
            // The fields are declared on GameView, not Game, and setAccessible lifts the private
            // check.
            Field f = GameView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int storedBest() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ganeshHS", true);
        try {
            // Reads record 1 straight from the store, apart from ScoreStore; an empty store counts
            // as 0.
            return store.getNumRecords() == 0 ? 0 : Integer.parseInt(new String(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    static void waitForPlay() {
        // gameTick above 0 shows that nextFrame has passed its loading check at least once.
        waitFor("loading to end", () -> game.loadedCount == 10 && game.gameTick > 0);
    }

    static void assertFrozen() {
        int y = game.item.getY();
        // 300 ms is six 50 ms frames, in which a moving item would drop 18 px.
        sleep(300);
        assertEquals("the item stands still", y, game.item.getY());
    }

    static void assertMoving() {
        int y = game.item.getY();
        int score = game.score;
        waitFor("the item to fall", () -> game.item.getY() != y || game.score != score);
    }

    static void hideAndShow() {
        // An empty Form takes the screen from the canvas, and the wait is for the game to react.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        waitFor("the pause menu", () -> game.showPauseMenu);
        Display.getDisplay(midlet).setCurrent(game);
        // Lets the show event be handled before the caller checks.
        sync();
    }

    static void scrollToBothEnds() {
        key(UP);
        assertEquals("no scrolling above the top", 0, field("scrollOffset"));
        // Forty presses are taken to exceed the text's length in lines, so the offset reaches its
        // limit of lineCount - visibleLines.
        for (int i = 0; i < 40; i++) {
            key(DOWN);
        }
        int last = (Integer) field("lineCount") - (Integer) field("visibleLines");
        assertTrue("the text is longer than the screen", last > 0);
        assertEquals("no scrolling below the end", last, field("scrollOffset"));
        for (int i = 0; i < 40; i++) {
            key(UP);
        }
        assertEquals(0, field("scrollOffset"));
    }

    /**
     * Holds LEFT or RIGHT towards the item, or away from it, until the score or game over changes.
     */
    static void steer(boolean towards) {
        int score = game.score;
        int held = 0;
        long end = System.currentTimeMillis() + 10000;
        // Stops on a catch, on a loss or after 10 s, and the caller's assertion tells which.
        while (game.score == score && !game.gameOver && System.currentTimeMillis() < end) {
            // Item centre minus player centre: an item at x 100, 16 wide, and a player at 80, 32
            // wide, give 108 - 96 = 12, so towards holds RIGHT and away holds LEFT.
            int dx = game.item.getX() + game.item.getWidth() / 2 - game.sprite.getX() - game.sprite.getWidth() / 2;
            int wanted = dx < 0 ? RIGHT : LEFT;
            if (towards) {
                // Within 4 px, one frame's step, no key is held, so the player does not overshoot
                // back and forth.
                wanted = Math.abs(dx) < 4 ? 0 : dx < 0 ? LEFT : RIGHT;
            }
            // Keys change only when the wanted one differs, and the old one is released before the
            // new one is pressed.
            if (wanted != held) {
                if (held != 0) {
                    release(held);
                }
                if (wanted != 0) {
                    press(wanted);
                }
                held = wanted;
            }
            sleep(20);
        }
        if (held != 0) {
            release(held);
        }
    }

    static void catchItem() {
        int score = game.score;
        steer(true);
        assertEquals("a catch scores one", score + 1, game.score);
    }

    /**
     * Steers away from the item; a few tries, in case one is caught on the way, then a broken game
     * over fails the wait instead of hanging.
     */
    static void missItem() {
        // Steering away can still catch an item that lands near the player, hence up to three
        // rounds.
        for (int i = 0; i < 3 && !game.gameOver; i++) {
            steer(false);
        }
        // resumable 0 is awaited as well, since gameOver is set on the frame thread before the
        // game-over paint.
        waitFor("game over", () -> game.gameOver && game.resumable == 0);
    }

    static void loseAndGoToMenu() {
        missItem();
        // FIRE on the game-over screen opens the main menu.
        key(FIRE);
        awaitMenu();
    }
}
