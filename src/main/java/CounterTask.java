import java.util.TimerTask;

/**
 * Each tick adds at most one.
 */
final class CounterTask extends TimerTask {
    private final Controller controller;

    /**
     * Must be a GameView, or run throws ClassCastException.
     */
    CounterTask(Controller controller){
        this.controller=controller;
    }

    @Override
    public final void run() {
        // Count up to 10 while not paused and in state 2
        if(!((GameView) controller).suspended && ((GameView) controller).state==2 && ((GameView) controller).loadedCount<10){
            ((GameView) controller).loadedCount++;
        }
    }
}
