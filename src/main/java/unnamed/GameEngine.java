package unnamed;

/**
 * Bindeglied zwischen GameThread und GameScreen: Grundfall der Aktionen und Bedingungen
 */
public abstract class GameEngine extends GameThread {

    /**
     * Aktionen, die keine Unterklasse behandelt, bewirken nichts
     *
     * @param action : Code
     */
    public void applyAction(int action) {
    }

    /**
     * Grundfall der Bedingungen: 2 ist immer wahr (Vorgabe der Widgets)
     *
     * @param cond : Code
     */
    public boolean checkCondition(int cond) {
        // Only the type bits count, so code 2 with any argument is true; every other condition is
        // false.
        return (cond & 1023) == 2;
    }
}
