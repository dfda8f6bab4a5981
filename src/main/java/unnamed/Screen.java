/*
 * Key presses are ORed into a pending mask under the class lock, and beginFrame moves that mask
 * into the per-frame mask that isPressed and the choice-key wrappers read, so each press is seen
 * by exactly one frame. The drawing calls that take no Graphics use the one last given to
 * setGraphics, so they only work while a paint is running. Sprite, strip and frame drawing fetch
 * their images from Resources. mulFixed and divFixed work on ints with ten fraction bits. saveClip
 * and restoreClip share a growable stack and must be called in matched pairs.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing, input and number helpers over the game's canvas. The canvas hands in its size,
 * its Graphics while painting, its key presses and the application descriptor's options.
 */
public final class Screen
{
    /**
     * Each key is its own bit, so several keys held or pressed in one frame combine into a single
     * int mask.
     */
    public static final int KEY_UP=1,KEY_RIGHT=2,KEY_DOWN=4,KEY_LEFT=8,KEY_FIRE=16,KEY_SOFT_LEFT=32;

    public static Font menuFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
    public static Font systemFont=Font.getDefaultFont();

    /**
     * 240 by 320 is the size until attach passes in the canvas's real size.
     */
    private static int width=240;
    private static int height=320;
    /**
     * Counts beginFrame calls.
     */
    private static int frames;
    private static Graphics current;
    private static GameCanvas canvas;
    /** Keys pressed since the last frame began, and those the running frame sees. */
    private static int newKeys,frameKeys;
    private static Random rnd=new Random();
    /**
     * Stack of saved clips with four ints per entry (x, y, width, height); 64 slots hold 16 nested
     * saves before it grows.
     */
    private static int[] clips=new int[64];
    private static int clipTop;

    static void attach(GameCanvas c,int w,int h)
    {
        canvas=c;
        width=w;
        height=h;
    }

    static void setGraphics(Graphics g) { current=g; }

    /**
     * ORing means a key pressed twice before the next frame counts once. The lock stops a press
     * arriving during beginFrame from being lost between its read and its clear.
     */
    static synchronized void press(int keyBits) { newKeys|=keyBits; }

    /**
     * Starts a frame: the keys pressed since the last one are seen for this frame only.
     */
    static synchronized void beginFrame()
    {
        // A press arriving after this swap goes into newKeys and is seen by the next frame, not
        // this one.
        frameKeys=newKeys;
        newKeys=0;
        frames++;
    }

    static synchronized void clearKeys() { newKeys=0; frameKeys=0; }

    public static int getWidth() { return width; }

    public static int getHeight() { return height; }

    public static int getFrameCount() { return frames; }

    /**
     * The product is formed in a long and shifted down by 10, so 1.5 (1536) times 2.0 (2048) gives
     * 3145728 >> 10 = 3072, which is 3.0. A result too large for an int is truncated by the cast.
     */
    public static int mulFixed(int a,int b) { return (int)(((long)a*b)>>10); }

    /**
     * The dividend is shifted up first so that the quotient keeps its ten fraction bits: 3.0
     * (3072) / 2.0 (2048) gives 3145728 / 2048 = 1536, which is 1.5. A zero divisor throws
     * ArithmeticException.
     */
    public static int divFixed(int a,int b) { return (int)(((long)a<<10)/b); }

    /**
     * Uniform in [a, b).
     */
    public static int random(int a,int b) { return b<=a?a:a+rnd.nextInt(b-a); }

    public static void drawSprite(int id,int x,int y) { drawSpriteOn(current,id,x,y,Graphics.TOP|Graphics.LEFT); }

    public static void drawSpriteAnchored(int id,int x,int y,int anchor) { drawSpriteOn(current,id,x,y,anchor); }

    public static void drawSpriteOn(Graphics g,int id,int x,int y,int anchor)
    {
        // An anchor of 0 is treated as TOP|LEFT, so callers can pass 0 for the default.
        g.drawImage(Resources.getImage(id),x,y,anchor==0?Graphics.TOP|Graphics.LEFT:anchor);
    }

    public static int frameCount(int anim) { return Resources.frameCount(anim); }

    /**
     * The frames sit side by side in one strip of equal-width cells. Integer division drops
     * leftover pixels: a 100-pixel strip of 3 frames gives 33-pixel frames.
     */
    public static int frameWidth(int anim) { return Resources.getStrip(anim).getWidth()/frameCount(anim); }

    public static int frameHeight(int anim) { return Resources.getStrip(anim).getHeight(); }

    public static void drawFrame(int anim,int x,int y,int frame) { drawFrameOn(current,anim,x,y,frame); }

    public static void drawFrameOn(Graphics g,int anim,int x,int y,int frame)
    {
        int w=frameWidth(anim);
        // The source x is the frame index times the cell width, taken over the strip's full
        // height.
        g.drawRegion(Resources.getStrip(anim),frame*w,0,w,frameHeight(anim),Sprite.TRANS_NONE,x,y,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Set 0 is image 52 cut into 3 x 3 tiles, numbered 0 to 8 row by row.
     */
    public static void drawFramePart(Graphics g,int set,int x,int y,int part)
    {
        int w=frameTileWidth(set),h=frameTileHeight(set);
        // The part number picks column part%3 and row part/3, so part 5 is column 2, row 1.
        g.drawRegion(Resources.getImage(52),(part%3)*w,(part/3)*h,w,h,Sprite.TRANS_NONE,x,y,Graphics.TOP|Graphics.LEFT);
    }

    public static int frameTileWidth(int set) { return Resources.imageWidth(52)/3; }

    public static int frameTileHeight(int set) { return Resources.imageHeight(52)/3; }

    public static int fontHeight(Font f) { return f.getHeight(); }

    public static int stringWidth(String s,Font f) { return f.stringWidth(s); }

    public static int stringWidth(String s) { return stringWidth(s,menuFont); }

    public static int charWidth(char c) { return charWidth(c,menuFont); }

    public static int charWidth(char c,Font f) { return f.charWidth(c); }

    public static void drawText(Graphics g,Font f,int color,String text,int x,int y,int anchor)
    {
        // Font and colour are left set on g, and later drawing with the same Graphics inherits
        // them.
        g.setFont(f);
        g.setColor(color);
        g.drawString(text,x,y,anchor);
    }

    public static void saveClip() { saveClip(current); }

    public static void restoreClip() { restoreClip(current); }

    public static void saveClip(Graphics g)
    {
        // The stack grows when the next four values would not fit. It doubles in size and copies
        // only the live entries.
        if(clipTop+4>clips.length)
        {
            int[] more=new int[clips.length*2];
            System.arraycopy(clips,0,more,0,clipTop);
            clips=more;
        }
        clips[clipTop++]=g.getClipX();
        clips[clipTop++]=g.getClipY();
        clips[clipTop++]=g.getClipWidth();
        clips[clipTop++]=g.getClipHeight();
    }

    public static void restoreClip(Graphics g)
    {
        // Pops the most recent save, so nested saves are undone in reverse order. Each call needs
        // an earlier matching saveClip.
        clipTop-=4;
        g.setClip(clips[clipTop],clips[clipTop+1],clips[clipTop+2],clips[clipTop+3]);
    }

    /**
     * clipRect intersects with the current clip and cannot widen it. Bracket it with saveClip and
     * restoreClip to get the old clip back.
     */
    public static void clipRect(Graphics g,int x,int y,int w,int h) { g.clipRect(x,y,w,h); }

    /**
     * FIRE confirms. The choice keys below map to UP, DOWN, LEFT and RIGHT in that order.
     */
    public static boolean keyPressed() { return isPressed(KEY_FIRE); }

    public static boolean isFirstChoiceKey() { return isPressed(KEY_UP); }

    public static boolean isSecondChoiceKey() { return isPressed(KEY_DOWN); }

    public static boolean isThirdChoiceKey() { return isPressed(KEY_LEFT); }

    public static boolean isFourthChoiceKey() { return isPressed(KEY_RIGHT); }

    /**
     * Reads only the mask that beginFrame fixed, so a key pressed mid-frame stays unseen until the
     * next frame.
     */
    static synchronized boolean isPressed(int keyBit) { return (frameKeys&keyBit)!=0; }

    /**
     * Event 8 asks for the whole screen to be painted again.
     */
    public static void sendEvent(int event,int arg)
    {
        // Other events are ignored, and so is event 8 before attach has stored a canvas.
        if(event==8&&canvas!=null){canvas.repaint();}
    }

    /**
     * Bit n of the application descriptor's Options attribute.
     */
    public static boolean isOptionEnabled(int n)
    {
        int options=0;
        // The attribute is parsed on every call. If it is missing or not a number, including a
        // null failing at trim, options stays 0 and every bit reads false. For example, "5"
        // enables bits 0 and 2.
        try{options=Integer.parseInt(GameState.getAppProperty("Options").trim());}catch(RuntimeException e){}
        return (options&(1<<n))!=0;
    }
}
