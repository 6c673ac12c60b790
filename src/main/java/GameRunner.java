/**
 * Implements Runnable so that run, on whatever thread executes it, enters GameCanvas.soundLoop;
 * the constructor stores nothing from the canvas argument.
 */
final class GameRunner
    implements Runnable
{

    private GameRunner()
    {
    }

    public GameRunner(GameCanvas gamecanvas)
    {
    }

    public final void run()
    {
        GameCanvas.soundLoop();
    }
}
