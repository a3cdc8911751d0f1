import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The concrete game: the player at the bottom catches the item falling from the top. Each catch
 * scores one and drops a new item; an item that reaches the bottom ends the game.
 */
public class Game extends GameView implements Controller {

    private static final Random random = new Random();

    // GameView's constructor calls initGame before this class's fields are set, so none has an
    // initializer.
    private MIDlet midlet;

    Sprite item;

    int score;

    /**
     * -1 left, 1 right, 0 still.
     */
    int direction;

    public Game(MIDlet midlet) {
        this.midlet = midlet;
    }

    void initGame() {
        try {
            sprite = new Sprite(Image.createImage("/player.png"));
            item = new Sprite(Image.createImage("/item.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadSfx("menu.amr");
        loadMidi("game.mid");
        loadMidiAlt("over.mid");
        loadVoice("catch.amr");
    }

    void resetGame() {
        score = 0;
        gameTick = 0;
        loadedCount = 0;
        gameOver = false;
        resumable = 1;
        direction = 0;
        sprite.setPosition((getWidth() - sprite.getWidth()) / 2, getHeight() - sprite.getHeight());
        dropItem();
    }

    private void dropItem() {
        item.setPosition(random.nextInt(getWidth() - item.getWidth()), 0);
    }

    /**
     * Timers cannot restart once cancelled, so each resume makes new ones.
     */
    void resumeGame() {
        tickTimer = new Timer();
        tickTask = new CounterTask(this);
        tickTimer.schedule(tickTask, 100, 100);
        frameTimer = new Timer();
        frameTask = new TimerTask() {
            public void run() {
                nextFrame();
            }
        };
        frameTimer.schedule(frameTask, 50, 50);
        resumeMidi();
    }

    /**
     * One frame, once loaded: moves the player and the item, then scores a catch or ends the
     * game on a miss.
     */
    private void nextFrame() {
        if (loadedCount < 10) {
            return;
        }
        gameTick++;
        sprite.setPosition(Math.max(0, Math.min(getWidth() - sprite.getWidth(), sprite.getX() + 4 * direction)), sprite.getY());
        item.move(0, 3);
        if (item.collidesWith(sprite, false)) {
            score++;
            resumeVoice();
            dropItem();
        } else if (item.getY() + item.getHeight() >= getHeight()) {
            // GameView's paint draws the game-over box and sets the menu up for a new game.
            gameOver = true;
            suspended = true;
            saveState();
            saveProgress();
            resumeMidiAlt();
            repaint();
        }
    }

    void saveState() {
        if (frameTimer != null) {
            frameTimer.cancel();
            tickTimer.cancel();
        }
        direction = 0;
    }

    /**
     * Keeps the score as the first record of "ganeshHS" when it beats the stored one.
     */
    void saveProgress() {
        try {
            recordStore.open("ganeshHS");
            scoreList = recordStore.readRecords();
            if (scoreList.size() == 0 || score > Integer.parseInt(scoreList.elementAt(0).toString())) {
                recordStore.writeFirstRecord("" + score);
            }
            recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While loading, a bar fills with loadedCount; then the score, the pause and menu corners,
     * the item and the player.
     */
    void drawGame(Graphics g) {
        g.setColor(0x102040);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        if (loadedCount < 10) {
            g.fillRect(getWidth() / 4, getHeight() / 2, getWidth() / 2 * loadedCount / 10, 6);
            return;
        }
        g.setFont(mediumFont);
        g.drawString("" + score, getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(paused ? playImage : pauseImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuImage, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
        item.paint(g);
        sprite.paint(g);
    }

    /**
     * After game over, FIRE or '5' opens the main menu; otherwise a key starts the player moving.
     */
    void handleKey(int keyCode) {
        if (gameOver) {
            if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                state = 9;
                repaint();
            }
            return;
        }
        handleKeyRepeat(keyCode);
    }

    void handleKeyRepeat(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT || keyCode == KEY_NUM4) {
            direction = -1;
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            direction = 1;
        }
    }

    void handleKeyRelease(int keyCode) {
        direction = 0;
    }

    void handlePointer(int x, int y) {
        direction = x < getWidth() / 2 ? -1 : 1;
    }

    void handlePointerRelease(int x, int y) {
        direction = 0;
    }

    void onLevelEnd() {
        midlet.notifyDestroyed();
    }
}
