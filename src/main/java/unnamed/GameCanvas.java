package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. Its frame loop runs one frame of GameState, paints it into an off-screen
 * image and sleeps the game's frame delay; keys and touches are only noted here and taken at the
 * start of the next frame.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private Image buffer;
    private Thread loop;
    private volatile boolean running;

    GameCanvas() { setFullScreenMode(true); }

    synchronized void startLoop()
    {
        if(running)return;
        running=true;
        loop=new Thread(this);
        loop.start();
    }

    void stopLoop()
    {
        Thread t;
        synchronized(this){running=false;t=loop;loop=null;}
        if(t!=null&&t!=Thread.currentThread()){try{t.join();}catch(InterruptedException e){}}
    }

    public void run()
    {
        while(running)
        {
            step();
            try{Thread.sleep(GameState.getGame().getFrameDelay());}catch(InterruptedException e){}
        }
    }

    /**
     * One frame: input, update, then the picture.
     */
    void step()
    {
        GameState.frame();
        render();
    }

    /**
     * Paints the game into the off-screen image and asks for it to be shown.
     */
    void render()
    {
        if(buffer==null||buffer.getWidth()!=Screen.getWidth()||buffer.getHeight()!=Screen.getHeight())
        {
            buffer=Image.createImage(Screen.getWidth(),Screen.getHeight());
        }
        Graphics g=buffer.getGraphics();
        g.setClip(0,0,buffer.getWidth(),buffer.getHeight());
        Screen.setGraphics(g);
        GameState.paint(g);
        repaint();
    }

    Image getBuffer() { return buffer; }

    protected void paint(Graphics g)
    {
        if(buffer!=null){g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);}
    }

    protected void keyPressed(int keyCode)
    {
        int bits=0;
        switch(keyCode)
        {
            case KEY_NUM2:bits=Screen.KEY_UP;break;
            case KEY_NUM8:bits=Screen.KEY_DOWN;break;
            case KEY_NUM4:bits=Screen.KEY_LEFT;break;
            case KEY_NUM6:bits=Screen.KEY_RIGHT;break;
            case KEY_NUM5:bits=Screen.KEY_FIRE;break;
            case -6:bits=Screen.KEY_SOFT_LEFT;break;
            default:
                switch(getGameAction(keyCode))
                {
                    case UP:bits=Screen.KEY_UP;break;
                    case DOWN:bits=Screen.KEY_DOWN;break;
                    case LEFT:bits=Screen.KEY_LEFT;break;
                    case RIGHT:bits=Screen.KEY_RIGHT;break;
                    case FIRE:bits=Screen.KEY_FIRE;break;
                    default:break;
                }
                break;
        }
        Screen.press(bits);
    }

    protected void pointerPressed(int x,int y) { GameState.pointer(x,y); }

    protected void showNotify() { if(GameState.isReady()){GameState.getGame().refreshIfNeeded(true);} }

    protected void hideNotify() { GameState.requestPause(); }
}
