/*
 * Drives every page from the canvas's frame loop. frame takes the touch noted since the last
 * frame, reads the keys and lets the open page react, while paint draws that page and rebuilds its
 * touch areas. Menu row codes go first to GameMenuScreen.handleKey, and only codes it refuses are
 * handled here. Level, values, flags and best scores live in static fields; start loads them, and
 * a level change, a quit or an exit writes them to the record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The menus around the game screen: the main menu (page 0), the event map (1), the pause menu
 * (2), the help page (3) and the game itself (page 8); the values, flags, level and records kept
 * in the record store; touch areas, messages, sounds and text wrapping.
 */
public final class GameState
{
    /**
     * Not an index into MENUS or selection; page 3 has its own case in frame, so only pages 0 and
     * 2 reach the generic menu branch.
     */
    public static final int PAGE_GAME=8;
    /** Codes of GameState's own menu rows; GameMenuScreen.handleKey takes 9 to 12 and 17. */
    private static final int PLAY=1,LEVEL=2,EXIT=3,CONTINUE=4,QUIT=5;
    /** Touch area kinds: key bits (a soft key is one), a menu row. */
    private static final int AREA_KEYS=0,AREA_ROW=1;
    /** Rows {text id, code}; the map's rows are kinds 0 to 3. */
    private static final byte[][][] MENUS={
        {{1,PLAY},{2,LEVEL},{4,EXIT}},
        {{10,12},{11,11},{12,10},{13,9}},
        {{5,CONTINUE},{6,17},{7,QUIT}},
        null};
    private static final int[] TYPES={0,1,0,5};
    private static final int HELP_TEXT=20,LEVEL_NORMAL_TEXT=2,LEVEL_HARD_TEXT=3;

    private static GameMidlet midlet;
    private static GameMenuScreen game;
    /**
     * ready turns true only at the end of start, so showNotify does nothing before then.
     */
    private static boolean ready,paused,playing,level;
    private static int page;
    private static int[] selection=new int[4];
    private static int message=-1;
    /**
     * The sizes must match the record layout: saveProgress writes and loadProgress reads exactly
     * these counts, in the same order.
     */
    private static int[] values=new int[32];
    private static boolean[] flags=new boolean[32];
    private static int[][] records=new int[4][5];
    private static int[] recordCounts=new int[4];
    private static int rank;
    /**
     * Each area is {x1, y1, x2, y2, kind, value}, with x2 and y2 exclusive; paint clears and
     * rebuilds the list, so touches are tested against the last painted frame.
     */
    private static Vector areas=new Vector();
    private static int pointerX,pointerY;
    private static boolean pointerDown,pauseRequested;
    private static Player player;

    static void start(GameMidlet m)
    {
        midlet=m;
        game=new GameMenuScreen();
        playing=false;
        paused=false;
        pauseRequested=false;
        selection=new int[4];
        loadProgress();
        game.clearSlots();
        game.prepare();
        openPage(0);
        ready=true;
    }

    static GameMenuScreen getGame() { return game; }

    public static boolean isReady() { return ready; }

    public static boolean isPaused() { return paused; }

    public static boolean getLevel() { return level; }

    public static int getCurrentPage() { return page; }

    public static byte[][] getMenuData(int p) { return p>=0&&p<MENUS.length?MENUS[p]:null; }

    public static int getType(int p) { return p>=0&&p<TYPES.length?TYPES[p]:0; }

    public static int getTextId(byte[] row) { return row[0]; }

    public static int getSelection() { return selection[page]; }

    public static void setSelection(int p,int i) { selection[p]=i; }

    public static int getStatus(int p) { return (paused&&page==p)?2:0; }

    static String getAppProperty(String key) { return midlet.getAppProperty(key); }

    public static boolean isRestricted() { return "true".equals(getAppProperty("Restricted")); }

    public static int getValue(int n) { return values[n]; }

    public static void setValue(int n,int v) { values[n]=v; }

    public static void setFlag(int n,boolean b) { flags[n]=b; }

    static boolean getFlag(int n) { return flags[n]; }

    private static void openPage(int p)
    {
        page=p;
        // The map keeps its row so it reopens on the last one chosen; the main and pause menus
        // start at their first row.
        if(p<MENUS.length&&MENUS[p]!=null&&p!=1){selection[p]=0;}
        hideMessage();
    }

    /**
     * Page 8 starts the game's current mode, or restarts it when it is already playing.
     */
    public static void showScreen(int p)
    {
        if(p!=PAGE_GAME){openPage(p);return;}
        // The first entry marks the game playing and calls closeScreen; an entry while still
        // playing calls resetScreen. Both end unpaused with input dropped.
        if(!playing){playing=true;page=PAGE_GAME;game.closeScreen(true);}
        else{page=PAGE_GAME;game.resetScreen(true);}
        paused=false;
        resetInput();
    }

    public static void leaveMode()
    {
        GameMenuScreen.releaseItems();
        GameMenuScreen.clearBackground();
    }

    public static void showMessage(int id)
    {
        message=id;
        // Paints at once on the calling thread rather than at the next frame; paint then shows
        // only the message until it is cleared.
        GameMidlet.getCanvas().render();
    }

    public static void hideMessage() { message=-1; }

    public static void resetInput()
    {
        Screen.clearKeys();
        takePointer();
    }

    /**
     * Notes a touch from the canvas; the next frame takes it.
     */
    static synchronized void pointer(int x,int y)
    {
        pointerX=x;
        pointerY=y;
        pointerDown=true;
    }

    /**
     * The touch noted since the last frame as {x, y}, or null; it is then forgotten.
     */
    private static synchronized int[] takePointer()
    {
        if(!pointerDown)return null;
        pointerDown=false;
        return new int[]{pointerX,pointerY};
    }

    /**
     * Pauses a running event at the next frame.
     */
    static void requestPause() { pauseRequested=true; }

    /**
     * One frame: the touch since the last frame, the keys, then the open page.
     */
    static void frame()
    {
        applyTouch();
        Screen.beginFrame();
        // A request from hideNotify pauses only on the game page; elsewhere it is dropped.
        if(pauseRequested){pauseRequested=false;if(page==PAGE_GAME){pause();}}
        boolean soft=Screen.isPressed(Screen.KEY_SOFT_LEFT);
        switch(page)
        {
            case PAGE_GAME:
                if(soft){pause();}
                else{game.update();}
                break;
            case 1:
                GameMenuScreen.handleSelection();
                if(soft){openPage(0);}
                else if(Screen.keyPressed()&&GameMenuScreen.isFinished()){activate(getSelection());}
                break;
            case 3:
                if(Screen.keyPressed()){showScreen(PAGE_GAME);}
                break;
            default:
                int rows=MENUS[page].length;
                // Up and down wrap: with three rows, up from row 0 gives (0+3-1)%3 = 2 and down
                // from row 2 gives 0.
                if(Screen.isFirstChoiceKey()){selection[page]=(selection[page]+rows-1)%rows;}
                if(Screen.isSecondChoiceKey()){selection[page]=(selection[page]+1)%rows;}
                if(Screen.keyPressed()){activate(selection[page]);}
                break;
        }
    }

    private static void pause()
    {
        paused=true;
        openPage(2);
    }

    private static void activate(int row)
    {
        // A code that GameMenuScreen.handleKey accepts opens the help page from a menu page, so a
        // map row leads to help, where any key starts or restarts the game.
        int code=MENUS[page][row][1];
        if(game.handleKey(code))
        {
            if(page!=PAGE_GAME){openPage(3);}
            return;
        }
        switch(code)
        {
            case PLAY:openPage(1);break;
            case LEVEL:
                level=!level;
                // Only the main menu holds LEVEL, so row is its level row, whose text id switches
                // between the two level texts; the choice is saved at once.
                MENUS[0][row][0]=(byte)(level?LEVEL_HARD_TEXT:LEVEL_NORMAL_TEXT);
                saveProgress();
                break;
            case EXIT:saveProgress();midlet.exit();break;
            case CONTINUE:paused=false;page=PAGE_GAME;break;
            case QUIT:
                // The game saves its state before progress is written; it is then prepared again
                // and playing cleared, so the next entry to page 8 goes through closeScreen.
                game.saveState();
                saveProgress();
                game.prepare();
                playing=false;
                paused=false;
                openPage(1);
                break;
            default:break;
        }
    }

    private static void applyTouch()
    {
        int[] touch=takePointer();
        if(touch==null)return;
        int x=touch[0],y=touch[1];
        // Areas are tried in the order paint added them: every hit key area presses its bits, a
        // touch on an unselected row selects it, and a touch on the selected row activates it and
        // stops, since activation can change the page.
        for(int i=0;i<areas.size();i++)
        {
            int[] a=(int[])areas.elementAt(i);
            if(x<a[0]||y<a[1]||x>=a[2]||y>=a[3])continue;
            if(a[4]==AREA_KEYS){Screen.press(a[5]);}
            else if(selection[page]==a[5]){activate(a[5]);return;}
            else{selection[page]=a[5];}
        }
    }

    private static void addArea(int x1,int y1,int x2,int y2,int type,int value)
    {
        areas.addElement(new int[]{x1,y1,x2,y2,type,value});
    }

    public static void addTouchArea(int x1,int y1,int x2,int y2,int kind,int keyBits) { addArea(x1,y1,x2,y2,AREA_KEYS,keyBits); }

    /**
     * A touch is the soft key softKey (1 the left one) pressed.
     */
    public static void addSoftKeyArea(int x1,int y1,int x2,int y2,int kind,int softKey,int code)
    {
        addArea(x1,y1,x2,y2,AREA_KEYS,softKey==1?Screen.KEY_SOFT_LEFT:0);
    }

    /**
     * A touch selects the row, and a touch on the selected row activates it.
     */
    public static void addItemTouchArea(Graphics g,int x1,int y1,int x2,int y2,int kind,int rowIndex)
    {
        if(rowIndex!=-1){addArea(x1,y1,x2,y2,AREA_ROW,rowIndex);}
    }

    static void paint(Graphics g)
    {
        areas.removeAllElements();
        int w=Screen.getWidth(),h=Screen.getHeight();
        if(message!=-1)
        {
            game.paintOverlay(g,-1);
            Screen.drawText(g,Screen.menuFont,0xffffff,Resources.getText(message),w>>1,h>>1,Graphics.BASELINE|Graphics.HCENTER);
            return;
        }
        if(page==PAGE_GAME){game.paintFrame(g);return;}
        game.paintOverlay(g,page);
        if(page==1){game.paintPage(g,page,0);return;}
        int boxW=w-20,tileH=Screen.frameTileHeight(0),lineH=Screen.fontHeight(Screen.menuFont);
        Vector lines=new Vector();
        if(getType(page)==5){wrapText(lines,Screen.menuFont,Resources.getText(HELP_TEXT+GameMenuScreen.getMode()),boxW-2*Screen.frameTileWidth(0),false);}
        else{lineH+=6;for(int i=0;i<MENUS[page].length;i++){lines.addElement(Resources.getText(getTextId(MENUS[page][i])));}}
        // Rows are rounded up to whole frame tiles plus one tile above and below: three menu rows
        // with 20-pixel lines and 16-pixel tiles give (60+15)/16 = 4, plus 2, so 96 pixels.
        int boxH=((lines.size()*lineH+tileH-1)/tileH+2)*tileH;
        GameMenuScreen.ensureBackground(boxW,boxH);
        int boxX=(w-boxW)>>1,boxY=(h-boxH)>>1;
        int result=game.paintPage(g,page,boxY);
        // A result of 3 stops before the rows; only 2 highlights the selected row and makes each
        // row a touch area.
        if(result==3)return;
        for(int i=0;i<lines.size();i++)
        {
            int ly=boxY+tileH+i*lineH;
            boolean selected=result==2&&i==selection[page];
            Screen.drawText(g,Screen.menuFont,selected?0xffff00:0xffffff,(String)lines.elementAt(i),w>>1,ly+3,Graphics.TOP|Graphics.HCENTER);
            if(result==2){addItemTouchArea(g,boxX,ly,boxX+boxW,ly+lineH,0,i);}
        }
    }

    public static int getMargin() { return 8; }

    /**
     * The map title's scroll, in pixels: it waits state[4] frames, then moves state[5] pixels a
     * frame and wraps after state[2].
     */
    public static int getScrollOffset(int[] state)
    {
        // state[1] holds the offset with 10 fractional bits, dropped on return; while state[4] is
        // positive it only counts down and the offset stays.
        if(state[4]>0){state[4]--;}
        else
        {
            state[1]+=state[5]<<10;
            if(state[1]>=state[3]+state[2]){state[1]-=state[2];}
        }
        return state[1]>>10;
    }

    /**
     * Keeps the five best scores of layout: order 1 means higher is better. True when score
     * enters them; getRank is then its place, 0 the best.
     */
    public static boolean submitScore(int layout,int score,String name,int order)
    {
        int[] list=records[layout];
        int n=recordCounts[layout],place=n;
        // place is the first entry the score beats strictly, so a tie ranks below the older score;
        // beating none places it after the last filled entry.
        for(int i=0;i<n;i++)
        {
            if(order==1?score>list[i]:score<list[i]){place=i;break;}
        }
        if(place>=list.length)return false;
        // Entries from place shift down one, a full list losing its fifth. With order 1, list 90,
        // 70, 50 and score 60 give place 2, then 90, 70, 60, 50, count 4 and rank 2.
        for(int i=Math.min(n,list.length-1);i>place;i--){list[i]=list[i-1];}
        list[place]=score;
        if(n<list.length){recordCounts[layout]=n+1;}
        rank=place;
        return true;
    }

    public static int getRank() { return rank; }

    public static void playSound(int id)
    {
        try
        {
            // Closing the previous player first keeps at most one open; any failure leaves no
            // player and no sound.
            if(player!=null){player.close();}
            player=Manager.createPlayer(Resources.getSound(id),"audio/x-wav");
            player.start();
        }
        catch(Exception e){player=null;}
    }

    /**
     * Breaks text at each '\n' and between words, so that each line fits width where its words
     * allow.
     */
    public static void wrapText(Vector lines,Font font,String text,int width,boolean flag)
    {
        int start=0;
        // The test is <=, so text ending in a newline yields a last empty line, and empty text
        // yields one empty line.
        while(start<=text.length())
        {
            int end=text.indexOf('\n',start);
            if(end<0){end=text.length();}
            String line="";
            int i=start;
            while(i<end)
            {
                int space=text.indexOf(' ',i);
                if(space<0||space>end){space=end;}
                String word=text.substring(i,space);
                String longer=line.length()==0?word:line+" "+word;
                // A line breaks only when it already holds a word, so a word wider than width
                // stands alone on its line instead of being cut.
                if(line.length()>0&&font.stringWidth(longer)>width){lines.addElement(line);line=word;}
                else{line=longer;}
                i=space+1;
            }
            lines.addElement(line);
            start=end+1;
        }
    }

    private static void loadProgress()
    {
        level=false;
        // Fields are reset before reading: with no record the defaults stay, and a read that fails
        // partway keeps the fields read so far.
        values=new int[32];
        flags=new boolean[32];
        records=new int[4][5];
        recordCounts=new int[4];
        try
        {
            RecordStore store=RecordStore.openRecordStore("unnamed",true);
            if(store.getNumRecords()>0)
            {
                // Record 1 holds level, 32 values, 32 flags, then for each of the four layouts its
                // count and five scores, in saveProgress's order.
                DataInputStream in=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                level=in.readBoolean();
                for(int i=0;i<values.length;i++){values[i]=in.readInt();}
                for(int i=0;i<flags.length;i++){flags[i]=in.readBoolean();}
                for(int l=0;l<records.length;l++)
                {
                    recordCounts[l]=in.readInt();
                    for(int i=0;i<records[l].length;i++){records[l][i]=in.readInt();}
                }
            }
            store.closeRecordStore();
        }
        catch(Exception e){}
        MENUS[0][1][0]=(byte)(level?LEVEL_HARD_TEXT:LEVEL_NORMAL_TEXT);
    }

    public static void saveProgress()
    {
        try
        {
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            DataOutputStream out=new DataOutputStream(bytes);
            out.writeBoolean(level);
            for(int i=0;i<values.length;i++){out.writeInt(values[i]);}
            for(int i=0;i<flags.length;i++){out.writeBoolean(flags[i]);}
            for(int l=0;l<records.length;l++)
            {
                out.writeInt(recordCounts[l]);
                for(int i=0;i<records[l].length;i++){out.writeInt(records[l][i]);}
            }
            byte[] data=bytes.toByteArray();
            RecordStore store=RecordStore.openRecordStore("unnamed",true);
            // addRecord gives a new store its first record, which in the record store API has id
            // 1; after that record 1 is overwritten. Failures are silently dropped.
            if(store.getNumRecords()>0){store.setRecord(1,data,0,data.length);}
            else{store.addRecord(data,0,data.length);}
            store.closeRecordStore();
        }
        catch(Exception e){}
    }
}
