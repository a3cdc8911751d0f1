/**
 * What a CounterTask counts for: the concrete game, which is a GameView.
 */
interface Controller {
}
