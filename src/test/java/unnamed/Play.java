package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the README's headless start does, once for all tests, then stops its
 * frame loop so that a test drives frames, keys and touches one at a time through the calls the
 * loop and the canvas make.
 */
final class Play
{
    static GameMidlet midlet;
    static GameCanvas canvas;
    static boolean shownAtStart;

    static synchronized void start()
    {
        if(midlet!=null)return;
        Headless.main(new String[]{"--resizableDevice","240","320","--propertiesjad","game.jad","--appclassloader","system","unnamed.GameMidlet"});
        midlet=(GameMidlet)MIDletBridge.getCurrentMIDlet();
        // startApp runs on the emulator's own thread; its last step starts the loop, which paints.
        for(int i=0;i<1000&&(GameMidlet.getCanvas()==null||GameMidlet.getCanvas().getBuffer()==null);i++)
        {
            try{Thread.sleep(10);}catch(InterruptedException e){}
        }
        canvas=GameMidlet.getCanvas();
        shownAtStart=Display.getDisplay(midlet).getCurrent()==canvas;
        midlet.pauseApp();
    }

    /** The program started again: what was saved is read back and the main menu is open. */
    static void restart()
    {
        start();
        if(GameState.getCurrentPage()==GameState.PAGE_GAME||GameState.isPaused()){GameState.getGame().saveState();}
        descriptor("Restricted","false");
        descriptor("Options","0");
        GameState.start(midlet);
        frames(1);
    }

    /** A first start, with nothing saved. */
    static void freshInstall()
    {
        start();
        try{RecordStore.deleteRecordStore("unnamed");}catch(Exception e){}
        restart();
    }

    /** Sets an attribute of the application descriptor the emulator serves. */
    static void descriptor(String key,String value)
    {
        try
        {
            Field jad=org.microemu.app.Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            ((java.util.jar.Manifest)jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue(key,value);
        }
        catch(Exception e){throw new RuntimeException(e);}
    }

    static void frames(int n) { for(int i=0;i<n;i++){canvas.step();} }

    static void key(int gameAction)
    {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        frames(1);
    }

    static void fire() { key(Canvas.FIRE); }

    static void softKey()
    {
        canvas.keyPressed(-6);
        frames(1);
    }

    static void touch(int x,int y)
    {
        canvas.pointerPressed(x,y);
        frames(1);
    }

    /** On the main menu, toggles the level with its row, then selects Play again. */
    static void toggleLevel()
    {
        key(Canvas.DOWN);
        fire();
        key(Canvas.UP);
    }

    /** From the main menu to the event map, its title slide over. */
    static void openMap()
    {
        fire();
        frames(5);
    }

    /**
     * From the map to the event of kind (0 timing, 1 sprint, 2 slide, 3 flight), past its help page
     * when that shows.
     */
    static void playEvent(int kind)
    {
        key(Canvas.UP);
        frames(5);
        key(Canvas.LEFT);
        frames(5);
        if((kind&1)!=0){key(Canvas.RIGHT);frames(5);}
        if(kind>=2){key(Canvas.DOWN);frames(5);}
        fire();
        if(GameState.getCurrentPage()==3){fire();}
    }

    /** Pause, then the pause menu's row (0 Continue, 1 Retry, 2 Quit). */
    static void pauseMenu(int row)
    {
        softKey();
        for(int i=0;i<row;i++){key(Canvas.DOWN);}
        fire();
    }

    /** A private static field of the game's own code, read as the test's observation. */
    static Object field(Class c,String name)
    {
        try
        {
            Field f=c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch(Exception e){throw new RuntimeException(e);}
    }

    static int intField(Class c,String name) { return ((Integer)field(c,name)).intValue(); }

    /** The lines of the result banner that GameMenuScreen shows. */
    static String[] banner() { return (String[])field(GameMenuScreen.class,"bannerLines"); }

    static int pixel(int x,int y)
    {
        int[] rgb=new int[1];
        canvas.getBuffer().getRGB(rgb,0,1,x,y,1,1);
        return rgb[0]&0xffffff;
    }
}
