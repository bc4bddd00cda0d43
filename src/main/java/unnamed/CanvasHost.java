package unnamed;

/**
 * Leinwand, die einen GameScreen anzeigt
 */
public interface CanvasHost {

    /**
     * Receives the screen this canvas shows from then on.
     */
    public void setView(GameScreen view);
}
