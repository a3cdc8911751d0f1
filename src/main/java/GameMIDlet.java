/*
 * Builds the Game on the first startApp only and shows it on every call, so a later start keeps
 * the same game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game once and shows it.
 */
public class GameMIDlet extends MIDlet {

    private Game game;

    public void startApp() {
        if (game == null) {
            game = new Game(this);
        }
        Display.getDisplay(this).setCurrent(game);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
