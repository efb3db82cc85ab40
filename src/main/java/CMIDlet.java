import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{

    public static CMIDlet instance;
    public static GameEngine game;

    public CMIDlet()
    {
        instance = this;
        game = new GameEngine();
    }

    public final void startApp()
    {
        // Waits until the constructor has set game, so refreshDisplay() is never called on a null engine.
        while (game == null)
            Thread.yield();
        game.refreshDisplay();
    }

    public final void pauseApp()
    {
        GameEngine.pauseLoop();
    }

    public final void destroyApp(boolean unconditional)
    {
        // The engine is shut down before notifyDestroyed(), because the platform may reclaim the
        // MIDlet right after that call.
        GameEngine.releaseEngine();
        notifyDestroyed();
    }
}
