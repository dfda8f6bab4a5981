/*
 * Creates the canvas only on the first startApp, attaching it to Screen with its size and starting
 * GameState; later starts only make it current again. Each start runs the canvas's frame loop, and
 * pause, destroy and exit stop it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs its frame loop while the MIDlet is active.
 */
public final class GameMidlet extends MIDlet
{
    private static GameCanvas canvas;

    static GameCanvas getCanvas() { return canvas; }

    protected void startApp()
    {
        if(canvas==null)
        {
            canvas=new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            Screen.attach(canvas,canvas.getWidth(),canvas.getHeight());
            GameState.start(this);
        }
        else{Display.getDisplay(this).setCurrent(canvas);}
        // startLoop returns at once when the loop already runs.
        canvas.startLoop();
    }

    protected void pauseApp() { canvas.stopLoop(); }

    protected void destroyApp(boolean unconditional) { canvas.stopLoop(); }

    void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
