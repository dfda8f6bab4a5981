/*
 * Runs a play screen that hands painting, ticking, starting, stopping and saving to one of four
 * mode handlers, chosen by the static mode, and draws a four-slot chooser whose selected title
 * slides into a bottom text row. It also holds shared drawing helpers for tiled frames, gradient
 * banners, side-scrolling backdrop items, cached status slots and a bouncing announcement box.
 * Most state is static, so every instance shares the mode, the slide animation, the sound cue and
 * the cached images. handleKey or setMode picks a mode and resetScreen starts it; update and
 * paintFrame then run each frame, and refresh requests wait for the first paint after a reset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen
{
    /**
     * 0 until setMode runs; 0 and any value outside 1 to 4 make every per-mode switch here do
     * nothing.
     */
    private static int mode;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int selectedIndex = 0;
    private static int lastSelectedIndex = -1;
    /**
     * Slide length in frames; stepIndex equal to STEP_COUNT means no slide is running, which is
     * also the starting state.
     */
    private static int STEP_COUNT = 4;
    private static int stepIndex = STEP_COUNT;
    private static int halfStepCount = STEP_COUNT / 2;
    /**
     * Percentage scale for the slide's speed-up and slow-down: 400 / 4 / 2 = 50.
     */
    private static int stepDistance = 400 / STEP_COUNT / 2;
    private static int titleStep = 0;
    private static int oldTitleStep = 0;
    private static int slideFromY = 0;
    private static int oldTitleFromY = 0;
    private static int baseY = 0;
    private static int titleY = 0;
    private static int oldTitleY = 0;
    /**
     * Title shown in the row once a slide ends; it is drawn as the outgoing title during the next
     * slide.
     */
    private static String pageTitle = "";
    private static int pageTitleWidth = 0;
    private static int titleWidth = 0;
    /**
     * Six ints set by layoutScroll and read through GameState.getScrollOffset; initItems must
     * create it before paintItems or handleSelection touches it.
     */
    private static int[] scrollState;
    /**
     * X of each of the five backdrop items, fixed-point with 10 fractional bits; null outside
     * initScrollItems and clearItems.
     */
    private static int[] itemOffsets;
    private static int listTop;
    /**
     * Counted by tick after the mode update, so the mode's first tick sees 0; resetScreen sets it
     * back to 0.
     */
    public int tickCount;
    private boolean showFrame = true;
    /**
     * Set when a refresh is asked for before the first paint after a reset, and sent by update
     * once rendered is true.
     */
    private boolean pendingRefresh;
    private boolean rendered;
    /**
     * Each row is {mask bit, id}; isAllowed looks up an id's bit and tests it against
     * getCueMask.
     */
    private static final int[][] CUE_BITS = {{1,14},{2,15},{4,16},{8,17},{16,18},{32,19},{64,20},{128,21},{256,22},{512,23},{1024,24},{2048,25},{4096,-1},{8192,-1},{16384,-1}};
    private static long cueStart;
    private static int cueLength;
    /**
     * Starts at 0, not -1, so until clearCue or the first updateCue sets it to -1, playCue only
     * acts when force is set.
     */
    private static int cueId;
    /**
     * Each row is {id, milliseconds the cue stays active}; ids not listed get 0.
     */
    private static final int[][] CUE_LENGTHS = {{14,219},{15,645},{16,3000},{17,607},{18,1501},{19,6000},{20,42},{21,5000},{22,536},{23,497},{24,2019},{25,714},{-1,435},{-1,372},{-1,619}};
    /**
     * Cached slot images, their repaint flags and the last value given to each slot; indexes run
     * from 0 to 7.
     */
    private static Image[] slotImages = new Image[8];
    private static boolean[] slotDirty = new boolean[8];
    private static int[] slotStates = new int[8];
    private static Image titleBanner;
    /**
     * Announcement box y, fixed-point with 10 fractional bits, moved by advanceBanner.
     */
    private static int bannerY;
    private static int bannerSpeed;
    private static boolean bannerActive;
    private static int bannerTargetY;
    private static String[] bannerLines;
    /**
     * Framed box cached by ensureBackground for paintPage; it is rebuilt only when the size
     * changes.
     */
    private static Image boxImage;
    /**
     * Gradient body of the banner, built by buildBanner; paintBanner and getBannerHeight need it
     * to be non-null.
     */
    private static Image backgroundImage;
    private static int bgTopHeight;
    private static int bgBottomHeight;

    public static int getMode() { return mode; }

    public final boolean isSkippable() { return true; }

    /**
     * Order matters: the mode paints first, then the soft-key sprite and input areas on top, then
     * the option-gated label last.
     */
    public final void paintFrame(Graphics g)
    {
        paintMode(g);
        if (!GameState.isPaused()) {Screen.drawSprite(11, 1, Screen.getHeight() - Resources.imageHeight(11) - 1); if (showFrame) {
                // The soft-key area covers sprite 11 at the bottom-left corner, where it was just
                // drawn.
                int fy=Screen.getHeight()-Resources.imageHeight(11)-1; GameState.addSoftKeyArea(0,fy,Resources.imageWidth(11),fy+Resources.imageHeight(11),0x1000000,1,36);
                // In mode 2, phase 3, the left and right halves above the soft key become left and
                // right areas; a full-width fire area is then added in every case.
                if (mode==2&&ModeTwo.getPhase()==3){GameState.addTouchArea(0,0,Screen.getWidth()>>1,fy-15,0x3000000,Screen.KEY_LEFT);GameState.addTouchArea(Screen.getWidth()>>1,0,Screen.getWidth(),fy-15,0x3000000,Screen.KEY_RIGHT);}GameState.addTouchArea(0,0,Screen.getWidth(),fy-15,0x3000000,Screen.KEY_FIRE);}}
        // Lets update and refreshIfNeeded send a refresh event now that a frame has been drawn.
        rendered = true;
        paintTitle(g);
    }

    public final boolean isBusy() { return false; }

    public final void update()
    {
        // Sends a refresh that refreshIfNeeded held back before the first paint.
        if (pendingRefresh && rendered) {pendingRefresh=false;Screen.sendEvent(8,-1);}
        tick();
    }

    private void tick()
    {
        onTick();
        tickCount = tickCount + 1;
    }

    public final void prepare()
    {
        initItems();
    }

    /**
     * Picks a chooser entry from the four choice keys, but only when no title slide is running. If
     * several keys are down, the later check wins, so the fourth key beats the first.
     */
    public static void handleSelection()
    {
        if(stepIndex==STEP_COUNT)
        {
            int keyId=-1;
            if(Screen.isFirstChoiceKey()) keyId=0;

            if(Screen.isSecondChoiceKey()) keyId=1;

            if(Screen.isThirdChoiceKey()) keyId=2;

            if(Screen.isFourthChoiceKey()) keyId=3;

            if(keyId!=-1)
            {
                int typeIndex;
                // Table 38 maps the current selection and the pressed key to a kind; findTypeIndex
                // turns it into a row of page 1's menu data, and -1 ignores the key.
                if((typeIndex=findTypeIndex(Resources.tableValue(38,GameState.getSelection(),keyId)))!=-1)
                {
                    int page=GameState.getCurrentPage();
                    GameState.setSelection(page,typeIndex);

                    // The width left for the title is the screen minus image 10 plus a cap on each
                    // side, so layoutScroll turns on scrolling only for titles wider than the row.
                    layoutScroll(Screen.stringWidth(Resources.getText(GameState.getTextId(GameState.getMenuData(page)[typeIndex])),Screen.menuFont),Screen.getWidth()-(Resources.imageWidth(10)+Resources.imageWidth(50))-(Resources.imageWidth(10)+Resources.imageWidth(48)));
                }
            }
        }
    }

    /**
     * Finds the first row of page 1's menu data whose second byte matches the kind: kind 0 matches
     * 12, 1 matches 11, 2 matches 10 and 3 matches 9. Any other kind, or no match, gives -1.
     */
    private static final int findTypeIndex(int kind)
    {
        int result;
        result=-1;

        byte[][] rows=GameState.getMenuData(1);

        for(int i=0;i<rows.length;i++)
        {
            if((kind==3)&&(9==rows[i][1]))
            {
                result=i;
                break;
            }

            if((kind==1)&&(11==rows[i][1]))
            {
                result=i;
                break;
            }

            if((kind==2)&&(10==rows[i][1]))
            {
                result=i;
                break;
            }

            if((kind==0)&&(12==rows[i][1]))
            {
                result=i;
                break;
            }
        }

        return result;
    }

    /**
     * Loads both the selected and the plain image of each of the four chooser slots from table 37.
     * It creates scrollState only once, so its contents survive later calls.
     */
    public static void initItems()
    {
        int i;
        for (i=0;i<4;i++) {Resources.load(Resources.tableValue(37,i,1));Resources.load(Resources.tableValue(37,i,0));}
        if (scrollState == null) {scrollState=new int[6];}
    }

    /**
     * Drops images 34 and 35 and every chooser slot image listed in table 37, skipping entries of
     * -1, then asks for a collection.
     */
    public static final void releaseItems()
    {
        Resources.unload(34);
        Resources.unload(35);
        for (int i=0;i<4;i++){for (int j=0;j<2;j++){int id;if((id=Resources.tableValue(37,i,j))!=-1)Resources.unload(id);}}
        System.gc();
    }

    public static boolean isFinished()
    {
        if (stepIndex==STEP_COUNT) return true;
        return false;
    }

    /**
     * The mode is left and stopped, then resetScreen(false) starts it again at once through
     * enterMode; message 57 covers the whole sequence when withTransition is set.
     */
    public final void closeScreen(boolean withTransition)
    {
        if (withTransition) {GameState.showMessage(57);}
        GameState.leaveMode();
        exitMode();
        resetScreen(false);
        if (withTransition) {GameState.hideMessage();}
    }

    /**
     * Restarts the current mode for GameState.getLevel(), with the frame shown and the tick count
     * back at 0. Clearing rendered makes any refresh wait for the next paintFrame.
     */
    public final void resetScreen(boolean withTransition)
    {
        if (withTransition) {GameState.showMessage(57);}
        showFrame = true;
        tickCount = 0;
        enterMode();
        rendered = false;
        if (withTransition) {GameState.hideMessage();}
    }

    /**
     * Sends event 8 at once if a frame has been painted since the last reset, otherwise leaves it
     * for update.
     */
    public final void refreshIfNeeded(boolean refresh)
    {
        if(!refresh)return;
        if(rendered) {Screen.sendEvent(8,-1);} else {pendingRefresh=true;}
    }

    /**
     * Clears the four per-mode values that tryEnableMode reads, so each mode takes its first-entry
     * path again.
     */
    public final void clearSlots()
    {
        GameState.setValue(8,0);
        GameState.setValue(9,0);
        GameState.setValue(10,0);
        GameState.setValue(11,0);
    }

    public final boolean handleKey(int key)
    {
        // Value 7 is set to 1 on the first key this screen handles and is never cleared here.
        if (GameState.getValue(7)==0) {GameState.setValue(7,1);}
        // Keys 9, 10, 11 and 12 pick modes 1, 3, 2 and 4; key 17 saves, clears input and, if the
        // current mode has already been entered once, shows the game page.
        switch(key)
        {
            case 9:
            setMode(1);
            return true;
            case 10:
            setMode(3);
            return true;
            case 11:
            setMode(2);
            return true;
            case 12:
            setMode(4);
            return true;
            case 17:
            {
                GameState.showMessage(80);
                GameState.saveProgress();
                GameState.resetInput();
                if (!tryEnableMode()) {GameState.showScreen(GameState.PAGE_GAME);}
            }
            return true;
            default:return false;
        }
    }

    /**
     * Maps mode 1 to 4 onto value slots 8 to 11 and flags 9 to 12. The first time a mode is
     * reached its value slot is 0, so the slot is set to 1, the matching flag is cleared and true
     * is returned. Later calls return false, and callers then show the game page. Other modes
     * check value slot 0 and flag 0.
     */
    private static boolean tryEnableMode()
    {
        int current=0;
        int next=0;

        switch(mode)
        {
            case 1:current=8;next=9;break;
            case 2:current=9;next=10;break;
            case 3:current=10;next=11;break;
            case 4:current=11;next=12;break;
            default:break;
        }

        if(GameState.getValue(current)==0)
        {
            GameState.setFlag(next,false);
            GameState.setValue(current,1);
            return true;
        }
        return false;
    }

    private void setMode(int newMode)
    {
        mode=newMode;
        // A restricted state only sets flag 24 and skips the first-entry check, so the game page
        // is not shown from here.
        if(GameState.isRestricted())
        {
            GameState.setFlag(24,true);
        }
        else
        {
            if(!tryEnableMode()){GameState.showScreen(GameState.PAGE_GAME);}
        }
    }

    public final int getPriority() { return 0; }

    /**
     * Builds a framed box from the nine frame parts of frame set 0: corners 0, 2, 6 and 8, edges
     * 1, 3, 5 and 7, and fill 4.
     */
    private static Image buildBackground(int width,int height)
    {
        Resources.load(52);
        int tileW=Screen.frameTileWidth(0);
        int tileH=Screen.frameTileHeight(0);
        // The image height is rounded down to whole tiles. With tileH 16, a height of 70 becomes
        // 64.
        height=(height/tileH)*tileH;
        Image img=Image.createImage(width,height);
        Graphics g=img.getGraphics();
        // Raised only for the tile loops, so a box smaller than three tiles still gets all its
        // corners; parts past the image edge are clipped away.
        if(width<tileW*3){width=tileW*3;}
        if(height<tileH*3){height=tileH*3;}
        // Columns round up and the right column is pinned to width - tileW, so a partial column
        // overlaps its neighbour. With width 100 and tileW 16, cols is 7, the middle parts sit at
        // x 16 to 80 and the right edge sits at 84.
        int cols=width%tileW!=0?width/tileW+1:width/tileW;
        int rows=height/tileH;
        Screen.drawFramePart(g,0,0,0,0);
        for(int c=1;c<cols-1;c++){Screen.drawFramePart(g,0,c*tileW,0,1);}
        Screen.drawFramePart(g,0,width-tileW,0,2);
        for(int r=1;r<rows-1;r++)
        {
            Screen.drawFramePart(g,0,0,r*tileH,3);
            for(int c=1;c<cols-1;c++){Screen.drawFramePart(g,0,c*tileW,r*tileH,4);}
            Screen.drawFramePart(g,0,width-tileW,r*tileH,5);
        }
        Screen.drawFramePart(g,0,0,height-tileH,6);
        for(int c=1;c<cols-1;c++){Screen.drawFramePart(g,0,c*tileW,height-tileH,7);}
        Screen.drawFramePart(g,0,width-tileW,height-tileH,8);
        return img;
    }

    /**
     * Reuses boxImage when its size already equals the request; otherwise it builds a new one.
     */
    public static void ensureBackground(int width,int height)
    {
        boolean needRecreate=true;
        if(boxImage!=null&&boxImage.getWidth()==width&&boxImage.getHeight()==height){needRecreate=false;}
        if(needRecreate){boxImage=buildBackground(width,height);}
    }

    public static void clearBackground()
    {
        boxImage=null;
        System.gc();
    }

    public static int getBackgroundHeight()
    {
        if(boxImage!=null){return boxImage.getHeight();}
        return 0;
    }

    /**
     * Index 1 draws nothing. Index -1, or a state that is not ready, fills the screen with a
     * gradient. A paused state where index is 2, or status 3, 4 or index equals 2, repaints the
     * whole frame and darkens it with stripes. Any other case draws sprite 6 at the origin.
     */
    public final void paintOverlay(Graphics g,int index)
    {
        if (index==1) return;

        int fill=0,tile=0;

        if((index!=-1)&&(GameState.isReady()))
        {
            if((GameState.isPaused())&&((index==2)||(GameState.getStatus(3)==2)||(GameState.getStatus(4)==2)||(GameState.getStatus(index)==2))){tile=1;}
            else
            {
                Screen.drawSprite(6,0,0);
            }
        }
        else{fill=1;}

        if(fill==1)fillGradient(g,-2910905,-9055,0,0,Screen.getWidth(),Screen.getHeight());
        if(tile==1){paintFrame(g);paintGrid(g);}
    }

    /**
     * Each pass blacks out 3 of every 4 rows, leaving one-pixel lines of the picture between the
     * bars.
     */
    private static void paintGrid(Graphics g)
    {
        g.setColor(0);
        int w=Screen.getWidth();
        int h=Screen.getHeight();
        for(int y=0;y<h;y+=4){g.fillRect(0,y,w,3);}
    }

    public final int paintPage(Graphics g,int page,int cy)
    {
        int result;
        result=0;

        // Other pages need boxImage from ensureBackground first. Returns 3 for page 1, 0 for
        // type 5, else 2.
        if(page==1)
        {
            paintItems(g,page);
            result=3;
        }
        else
        {
            // Centred across the screen with its top at cy.
            g.drawImage(boxImage,(Screen.getWidth()-boxImage.getWidth())>>1,cy,0);
            if(GameState.getType(page)==5){return result;}
            result=2;
        }

        return result;
    }

    /**
     * Draws the four-slot chooser, a bobbing marker over the selected slot, the bottom row and its
     * title. A change of selection starts a STEP_COUNT-frame slide, run one step per paint, that
     * lifts the new title up from the screen bottom while the old one rises out of the row's clip.
     */
    private static void paintItems(Graphics g,int page)
    {
        byte[][] items;
        if((items=GameState.getMenuData(page))==null)return;

        Screen.drawSprite(34,0,0);
        int lineH=Screen.fontHeight(Screen.menuFont);
        final int selection=GameState.getSelection();
        byte[]cursor=items[selection];
        String cursorTitle=Resources.getText(GameState.getTextId(cursor));
        titleWidth=Screen.stringWidth(cursorTitle,Screen.menuFont);
        int rowH=Resources.getImage(48).getHeight();
        int leftCapW=Resources.getImage(48).getWidth();
        int rightCapW=Resources.getImage(50).getWidth();
        int leftX=Resources.getImage(10).getWidth();
        int rightStartX=Screen.getWidth()-Resources.getImage(10).getWidth()-rightCapW;
        int rowY=Screen.getHeight()-rowH;
        selectedIndex=selection;
        // lastSelectedIndex starts at -1, so the first paint always starts a slide.
        if(selectedIndex!=lastSelectedIndex)
        {
            // positions are fixed-point with 10 fractional bits
            slideFromY=Screen.getHeight()<<10;
            baseY=(rowY+((rowH-lineH)>>1))<<10;
            // titleStep and oldTitleStep get the same value, a quarter of the drop from the screen
            // bottom (slideFromY) to the row's text line (baseY). titleY carries the incoming title's
            // y and oldTitleY the outgoing one's, so both titles rise together.
            titleStep=Screen.divFixed(baseY-slideFromY,STEP_COUNT)>>10;
            oldTitleFromY=(rowY+((rowH-lineH)>>1))<<10;
            oldTitleStep=Screen.divFixed(baseY-slideFromY,STEP_COUNT)>>10;
            lastSelectedIndex=selectedIndex;
            stepIndex=0;
            titleY=slideFromY;
            oldTitleY=oldTitleFromY;
            // Slot position from table 36, shifted left by half the marker width; the y also takes
            // away 11, half the slot height, and the marker height plus 1.
            cursorX=(Resources.tableValue(36,selectedIndex,0)<<10)-getCenterX();
            cursorY=((Resources.tableValue(36,selectedIndex,1)-11)<<10)-getCenterY(selectedIndex);
        }
        // slide the titles over STEP_COUNT frames, accelerating then decelerating
        if(stepIndex<STEP_COUNT)
        {
            int dx=0;
            int dy=0;
            if(stepIndex<halfStepCount)
            {
                // Each step adds titleStep plus a percentage of it. Step 0 adds 0%, step 1 adds 50%
                // (stepDistance 50 times stepIndex 1), the else branch gives 0% at step 2 and
                // takes 50% away at step 3. So the four steps move 1, 1.5, 1 and 0.5 times titleStep.
                dx=titleStep+(Screen.divFixed(stepDistance*stepIndex*titleStep,100)>>10);
                dy=oldTitleStep+(Screen.divFixed(stepDistance*stepIndex*oldTitleStep,100)>>10);
            }
            else
            {
                dx=titleStep-(Screen.divFixed(stepDistance*((STEP_COUNT>>1)-(STEP_COUNT-stepIndex))*titleStep,100)>>10);
                dy=oldTitleStep-(Screen.divFixed(stepDistance*((STEP_COUNT>>1)-(STEP_COUNT-stepIndex))*oldTitleStep,100)>>10);
            }
            titleY+=dx;
            oldTitleY+=dy;
            stepIndex++;
        }
        if(stepIndex==STEP_COUNT)
        {
            // The new title becomes the outgoing one for the next slide only after this slide
            // ends.
            pageTitle=cursorTitle;
            pageTitleWidth=titleWidth;
        }
        for(int i=0;i<4;i++)
        {
            // The selected slot uses column 0 of table 37 and the others column 1; each slot's
            // touch area carries findTypeIndex of the slot number.
            int col=(i==selection)?0:1,x=Resources.tableValue(36,i,0),y=Resources.tableValue(36,i,1)-11,slot=Resources.tableValue(37,i,col);
            Screen.drawSpriteAnchored(slot,x,y,0);
            int typeIndex=findTypeIndex(i);
            GameState.addItemTouchArea(g,x,y,x+Resources.imageWidth(slot),y+Resources.imageHeight(slot),0x4000000,typeIndex);
        }
        int ci=Resources.tableValue(37,selection,0);
        // Adding back half the slot image centres the marker over the slot and sets it marker
        // height + 1 above the slot top. It then bobs by 5 plus a sine whose angle steps 64 per
        // frame, one cycle every 16 frames.
        Screen.drawSprite(35,(cursorX>>10)+(Resources.imageWidth(ci)>>1),(cursorY>>10)+(Resources.imageHeight(ci)>>1)-(5+sine(Screen.getFrameCount()<<6,5)));
        // The row spans from image 10's width to the screen width minus two image 10 widths.
        paintSlotRow(g,leftX,rowY,Screen.getWidth()-Resources.getImage(10).getWidth()-Resources.getImage(10).getWidth());
        int px=(Screen.getWidth()-titleWidth)>>1,bpx=(Screen.getWidth()-pageTitleWidth)>>1;
        Screen.saveClip();
        // Clips to the row inside its caps, 3 pixels in from the top and 4 shorter, so sliding
        // titles vanish at the row edges.
        g.clipRect(leftX+leftCapW,rowY+3,rightStartX-leftX-leftCapW,rowH-4);
        // When layoutScroll marked the title as too wide, its x comes from
        // GameState.getScrollOffset instead of being centred.
        if(scrollState[0]!=0){px=Screen.getWidth()-GameState.getScrollOffset(scrollState);}
        Screen.drawText(g,Screen.menuFont,-16443260,cursorTitle,px,titleY>>10,20);
        // The outgoing title is drawn only during a slide.
        if(stepIndex<STEP_COUNT){Screen.drawText(g,Screen.menuFont,-16443260,pageTitle,bpx,oldTitleY>>10,20);}
        Screen.restoreClip();
    }

    /**
     * Resets the flag in slot 0 and, only for a title wider than the area, fills the rest: 2 is
     * title width plus margin plus the width of W, fixed-point; 3 is the start x near the right
     * edge; 1 starts equal to 3; 4 is 20 and 5 is 1.
     */
    private static void layoutScroll(int titleW,int areaW)
    {
        scrollState[0]=0;
        if(titleW>areaW)
        {
            scrollState[0]=1;
            int scrollGap=Screen.charWidth('W'),w=titleW+GameState.getMargin()+scrollGap;
            scrollState[2]=w<<10;
            scrollState[3]=(Screen.getWidth()-GameState.getMargin()-scrollGap)<<10;
            scrollState[4]=20;
            scrollState[1]=scrollState[3];
            scrollState[5]=1;
        }
    }

    private static int getCenterX()
    {
        int iw=Resources.getImage(35).getWidth()>>1;
        return iw<<10;
    }

    /**
     * Fixed-point offset made of half the selected slot image's height plus the marker height plus
     * 1.
     */
    private static int getCenterY(int slot)
    {
        int ih=Resources.imageHeight(Resources.tableValue(37,slot,0))>>1;
        ih=ih+(Resources.getImage(35).getHeight()+1);
        return ih<<10;
    }

    /**
     * Per-mode mask over the bits of CUE_BITS. For mode 4, 1792 is 1024 + 512 + 256, the bits of
     * ids 24, 23 and 22. Modes outside 1 to 4 get -1, which allows every id.
     */
    private static final int getCueMask()
    {
        int m=0;
        switch(mode)
        {
            case 1:m=12295;break;
            case 2:m=20536;break;
            case 3:m=14528;break;
            case 4:m=1792;break;
            default:m=-1;break;
        }
        return m;
    }

    private static boolean isAllowed(int id)
    {
        int mask=getCueMask();
        int val=0;

        for(int i=0;i<CUE_BITS.length;i++)
        {
            if(id==CUE_BITS[i][1]){val=CUE_BITS[i][0];break;}
        }
        // An id missing from CUE_BITS leaves val at 0, which always passes. A mask of -1
        // passes every id.
        return(mask&val)==val;
    }

    public static final void playCue(int id,boolean force)
    {
        // A new id replaces the current one only when none is active or force is set. An id the
        // mode does not allow is ignored and leaves the running one in place.
        if((cueId==-1)||(force)){if(isAllowed(id)){cueId=id;GameState.playSound(cueId);cueStart=System.currentTimeMillis();cueLength=getCueLength(cueId);}}
    }

    public static final void clearCue()
    {
        cueId=-1;
        cueLength=0;
        cueStart=0;
    }

    /**
     * Called from onTick, so expiry is checked only as often as the screen ticks.
     */
    private static void updateCue()
    {
        long now=System.currentTimeMillis();
        // A cue clears 100 ms after its length runs out, checked once per tick.
        if((cueId!=-1)&&(now>cueStart+cueLength+100)) cueId=-1;
    }

    /**
     * Linear search of CUE_LENGTHS; the first row whose id matches wins.
     */
    private static final int getCueLength(int id)
    {
        for(int i=0;i<CUE_LENGTHS.length;i++)
        {
            if(CUE_LENGTHS[i][0]==id) return CUE_LENGTHS[i][1];
        }
        return 0;
    }

    public final int getRotation() { return -1; }

    /**
     * Each mode gets its own release or save call, followed by a collection.
     */
    public final void saveState()
    {
        switch(mode)
        {
            case 1:RunnerScreen.releaseResources();break;
            case 2:ModeTwo.saveState();break;
            case 3:PenguinSlide.release();break;
            case 4:ModeFour.saveState();break;
            default:break;
        }
        System.gc();
    }

    public final long getFrameDelay() { return 42; }

    public final int getLayer() { return 0; }

    /**
     * When option 2 is on, draws a fixed label in the system font on a black box 2 pixels wider
     * than the text, at the top-left corner.
     */
    private static final void paintTitle(Graphics g)
    {
        if(Screen.isOptionEnabled(2))
        {
            g.setFont(Screen.systemFont);
            g.setColor(0);
            g.fillRect(0,0,Screen.stringWidth("Game-Designer")+2,Screen.systemFont.getHeight());
            g.setColor(0xffffffff);
            g.drawString("Game-Designer",1,0,0);
        }
    }

    /**
     * Draws one line per row, from fully c1 on the top row to fully c2 on the bottom row.
     */
    public static void fillGradient(Graphics g,int c1,int c2,int x,int y,int w,int h)
    {
        for(int i=0;i<h;i++)
        {
            // ratio runs from h down to 0. With h 3, the rows get 3, 1 and 0, so the colours are
            // all c1, one third c1, and all c2.
            g.setColor(blendColor(c1,c2,h*((h-1)-i)/(h-1),h));
            g.drawLine(x,y+i,x+w-1,y+i);
        }
    }

    /**
     * Mixes each 8-bit channel as c1*ratio + c2*(total - ratio), divided by total. The top byte of
     * both inputs is dropped, so the result has no alpha bits.
     */
    private static int blendColor(int c1,int c2,int ratio,int total)
    {
        int r=(((c1>>16)&0xff)*ratio+((c2>>16)&0xff)*(total-ratio))/total;
        int g=(((c1>>8)&0xff)*ratio+((c2>>8)&0xff)*(total-ratio))/total;
        int b=(((c1>>0)&0xff)*ratio+((c2>>0)&0xff)*(total-ratio))/total;
        return (r<<16)|(g<<8)|b;
    }

    /**
     * Allocates fresh offsets for the five backdrop items; listTop lifts every item in drawScroll.
     */
    public static final void initScrollItems(int y)
    {
        itemOffsets=new int[5];
        listTop=y;
    }

    /**
     * Needs initScrollItems first. The first item starts at a random x within the left quarter of
     * the screen; each next one follows the previous image's width plus a quarter-screen gap. All
     * offsets then become fixed-point.
     */
    public static final void layoutItems()
    {
        for(int i=0;i<5;i++)
        {
            if(i==0){itemOffsets[i]=Screen.random(0,Screen.getWidth()>>2);}
            else{itemOffsets[i]=itemOffsets[i-1]+Resources.imageWidth(Resources.tableValue(47,i-1,0))+(Screen.getWidth()>>2);}
        }
        for(int i=0;i<5;i++){itemOffsets[i]=itemOffsets[i]<<10;}
    }

    public static final void clearItems()
    {
        itemOffsets=null;
        for(int i=0;i<5;i++){Resources.unload(Resources.tableValue(47,i,0));}
        System.gc();
    }

    /**
     * Table 47 gives each item its image in column 0, a lift in column 1 and a fixed-point
     * leftward speed per call in column 2.
     */
    public static final void scrollItems()
    {
        int area=Screen.getWidth()<<10;
        for(int i=0;i<5;i++)
        {
            itemOffsets[i]-=Resources.tableValue(47,i,2);
            // Once an item is fully past the left edge, it is placed again after the furthest item
            // with the same speed, plus a random gap of up to half the screen.
            if(itemOffsets[i]+(Resources.imageWidth(Resources.tableValue(47,i,0))<<10)<0)
            {
                int n=findRightmostIndex(i);
                int rightmost=itemOffsets[n]+(Resources.imageWidth(Resources.tableValue(47,n,0))<<10);
                int nx=rightmost+Screen.random(0,area>>1);
                // Sets nx to the screen width whenever it would not start past the right edge, so
                // a placed item never appears on screen at once.
                if(nx<=area){nx+=(area-nx);}
                itemOffsets[i]=nx;
            }
        }
    }

    /**
     * Returns the item with the largest x among those sharing this item's speed, the item itself
     * included; on equal x the later index wins.
     */
    private static int findRightmostIndex(int index)
    {
        int velocity=Resources.tableValue(47,index,2),maxX=Integer.MIN_VALUE,idx=-1;

        for(int i=0;i<5;i++)
        {
            if((velocity==Resources.tableValue(47,i,2))&&(itemOffsets[i]>=maxX))
            {
                maxX=itemOffsets[i];
                idx=i;
            }
        }

        return idx;
    }

    public static final void drawScroll(int bottomY)
    {
        for(int i=0;i<5;i++)
        {
            // The x is rounded to the nearest pixel with + 512, half of 1024. Each item's bottom
            // sits at bottomY minus its lift and listTop.
            int slot=Resources.tableValue(47,i,0),h=Resources.imageHeight(slot),x=(itemOffsets[i]+512)>>10,y=(bottomY-h-(Resources.tableValue(47,i,1)+listTop));
            // Draws only items that overlap the screen horizontally and are not wholly above its
            // top.
            if((x+Resources.imageWidth(slot)>0)&&(x<Screen.getWidth())&&(y+h>0)){Screen.drawSprite(slot,x,y);}
        }
    }

    /**
     * Stores the heights of the solid bands above and below, and builds a screen-wide gradient
     * body mainH tall.
     */
    public static final void buildBanner(int topH,int mainH,int bottomH)
    {
        bgTopHeight=topH;
        bgBottomHeight=bottomH;
        backgroundImage=Image.createImage(Screen.getWidth(),mainH);
        Graphics g=backgroundImage.getGraphics();
        // Bodies under 68 pixels get one gradient. Taller ones get two stacked gradients that meet
        // at row 68 through the shared middle colour.
        if(mainH<68){fillGradient(g,2122178,6399978,0,0,backgroundImage.getWidth(),mainH);}
        else
        {
            fillGradient(g,2122178,3836636,0,0,backgroundImage.getWidth(),68);
            fillGradient(g,3836636,6399978,0,68,backgroundImage.getWidth(),(mainH-68)==28?28:(mainH-68));
        }
    }

    public static final void releaseBannerImage() { backgroundImage=null; }

    /**
     * The top band uses the body's first gradient colour and the bottom band its last, so the
     * bands join the gradient without a seam.
     */
    public static final void paintBanner(Graphics g,int y)
    {
        if(bgTopHeight>0&&y+bgTopHeight>0)
        {
            g.setColor(2122178);
            int y0=y,h0=bgTopHeight;
            // With y above the screen, the top band is cut to the part that remains visible.
            if(y0<0){h0=bgTopHeight+y0;y0=0;}
            g.fillRect(0,y0,Screen.getWidth(),h0);
        }
        // Tiles the body across the screen; it is one image wide whenever its width equals the
        // screen.
        int n=Screen.getWidth()/backgroundImage.getWidth()+1;
        for(int i=0;i<n;i++)
        {
            int xx=i*backgroundImage.getWidth();
            if(xx<Screen.getWidth()){g.drawImage(backgroundImage,xx,y+bgTopHeight,0);}
        }
        if(bgBottomHeight>0)
        {
            g.setColor(6399978);
            g.fillRect(0,y+bgTopHeight+backgroundImage.getHeight(),Screen.getWidth(),bgBottomHeight);
        }
    }

    public static final int getBannerHeight() { return bgTopHeight+backgroundImage.getHeight()+bgBottomHeight; }

    /**
     * Builds slot index's image once; later calls keep the cached one until releaseSlot.
     */
    public static final void buildSlot(int index,int color)
    {
        if(slotImages[index]!=null){return;}

        int leftW=Resources.imageWidth(48),midW=Resources.imageWidth(49),rightW=Resources.imageWidth(50),cw=Resources.tableValue(39,index,0),w=0,h=Resources.imageHeight(48);

        // Table 39 gives the middle tile count in column 0, the kind in column 1 and an extra
        // value in column 2. A kind-1 slot with no middle tiles takes its width from column 2;
        // otherwise the width is two caps plus the middle tiles.
        if(Resources.tableValue(39,index,1)==1&&cw==0)
            w=Resources.tableValue(39,index,2);
        else
            w=leftW+midW*cw+rightW;

        Image img=Image.createImage(w,h);
        Graphics g=img.getGraphics();
        g.setColor(color);
        g.fillRect(0,0,w,h);
        paintSlotFrame(g,index);
        slotImages[index]=img;
        slotDirty[index]=false;
        // -1 makes the first setSlotState with any real value mark the slot for repaint.
        slotStates[index]=-1;
    }

    public static final void releaseSlot(int index) { slotImages[index]=null; }

    /**
     * Marks the slot for repaint only when the value changes; refreshSlot does the repaint.
     */
    public static final void setSlotState(int index,int state)
    {
        if(slotStates[index]!=state){slotStates[index]=state;slotDirty[index]=true;}
    }

    /**
     * Caps at both ends; the middle tiles are drawn one past the gap and clipped, so the last one
     * may be cut short.
     */
    public static void paintSlotRow(Graphics g,int x,int y,int width)
    {
        int lx=x,mx=(x+Resources.imageWidth(48)),rx=(x+width-Resources.imageWidth(50));
        Screen.drawSpriteOn(g,48,lx,y,0);Screen.drawSpriteOn(g,50,rx,y,0);
        int midW=Resources.imageWidth(49),n=(rx-mx)/midW+1,cx=mx;
        Screen.saveClip(g);
        Screen.clipRect(g,mx,y,rx-mx,Resources.imageHeight(49));
        for(int i=0;i<n;i++){Screen.drawSpriteOn(g,49,cx,y,0);cx+=midW;}
        Screen.restoreClip(g);
    }

    private static final void paintSlotFrame(Graphics g,int slot) { paintSlotBody(g,0,0,Resources.tableValue(39,slot,0)); }

    private static void paintSlotBody(Graphics g,int x,int y,int cw)
    {
        int leftW=Resources.imageWidth(48),midW=Resources.imageWidth(49);
        Screen.drawSpriteOn(g,48,x,y,0);
        int cx=x+leftW;
        for(int i=0;i<cw;i++){Screen.drawSpriteOn(g,49,cx,y,0);cx+=midW;}
        Screen.drawSpriteOn(g,50,cx,y,0);
    }

    /**
     * Redraws a slot image in the style chosen by table 39 column 1; kind 3 repaints only the
     * frame and ignores the value.
     */
    private static final void paintSlot(int slot,int value)
    {
        switch(Resources.tableValue(39,slot,1))
        {
            case 0:paintSlotNumber(slot,value);break;
            case 1:paintSlotBar(slot,value);break;
            case 2:paintSlotProgress(slot,value);break;
            case 3:paintSlotFrame(slotImages[slot].getGraphics(),slot);break;
            case 4:paintSlotStars(slot,value,Resources.tableValue(39,slot,2));break;
            default:break;
        }
    }

    private static final void paintSlotProgress(int slot,int value)
    {
        // 102400 is 100 << 10, so ratio is value / 100 in fixed-point; value 50 with a 60-pixel
        // image 84 gives a 30-pixel bar.
        int ratio=Screen.divFixed(value<<10,102400);
        int barWidth=Screen.mulFixed(Resources.getImage(84).getWidth()<<10,ratio)>>10;
        Graphics g=slotImages[slot].getGraphics();
        paintSlotFrame(g,slot);
        Screen.saveClip(g);
        g.setClip(7,4,barWidth,Resources.getImage(84).getHeight());
        Screen.drawSpriteOn(g,84,7,4,0);
        Screen.restoreClip(g);
    }

    private static final void paintSlotBar(int slot,int value)
    {
        int ratio=Screen.divFixed(value<<10,102400);
        // Same ratio as paintSlotProgress, but the bar width is rounded to the nearest pixel.
        int barWidth=(Screen.mulFixed(Resources.getImage(84).getWidth()<<10,ratio)+512)>>10;
        int leftW=Resources.imageWidth(48);
        Graphics g=slotImages[slot].getGraphics();
        int cw=Resources.tableValue(39,slot,0);

        if(cw!=0){paintSlotBody(g,0,0,cw);}
        else{paintSlotRow(g,0,0,Resources.tableValue(39,slot,2));}

        Screen.saveClip(g);
        // Simplifies to barWidth < 29 + width of image 85, so sprite 85 is drawn only while the
        // bar is short, before the bar clip is set.
        if(leftW+barWidth<leftW+29+Resources.imageWidth(85))
        {
            Screen.drawSpriteOn(g,85,36,6,0);
        }
        g.setClip(7,4,barWidth,Resources.getImage(84).getHeight());
        Screen.drawSpriteOn(g,84,7,4,0);
        Screen.restoreClip(g);
    }

    private static final void paintSlotNumber(int slot,int value)
    {
        Graphics g=slotImages[slot].getGraphics();
        paintSlotFrame(g,slot);
        String text=null;

        // Negative values show a fixed text instead of a number.
        if(value>=0) text=String.valueOf(value); else text="TEE";

        int tx=(slotImages[slot].getWidth()-Screen.stringWidth(text,Screen.menuFont))>>1;
        int ty=(Resources.imageHeight(49)-Screen.fontHeight(Screen.menuFont))>>1;
        Screen.drawText(g,Screen.menuFont,0xffffff,text,tx,ty,20);
    }

    private static final void paintSlotStars(int slot,int count,int starType)
    {
        Graphics g=slotImages[slot].getGraphics();
        paintSlotFrame(g,slot);
        // startX is the right edge of a centred block starType stars wide. With w 100, stars 10
        // wide and starType 5, the block spans 25 to 75, and the stars go leftward at 65, 55 and
        // so on, count of them.
        int starW=Resources.imageWidth(51),w=slotImages[slot].getWidth(),startX=w-((w-starW*starType)>>1);
        for(int i=0;i<count;i++){Screen.drawSpriteOn(g,51,startX-(starW*(i+1)),4,0);}
    }

    /**
     * Repaints only slots marked by setSlotState, so an unchanged value costs nothing per frame.
     */
    public static final void refreshSlot(int index) { if(slotDirty[index]){paintSlot(index,slotStates[index]);slotDirty[index]=false;} }

    public static final Image getSlotImage(int index) { return slotImages[index]; }

    /**
     * Starts the current mode at GameState.getLevel().
     */
    private static void enterMode()
    {
        switch(mode)
        {
            case 1:RunnerScreen.startGame(GameState.getLevel());break;
            case 2:ModeTwo.start(GameState.getLevel());break;
            case 3:PenguinSlide.startLevel(GameState.getLevel());break;
            case 4:ModeFour.advance(GameState.getLevel());break;
            default:break;
        }
    }

    private static void exitMode()
    {
        switch(mode)
        {
            case 1:RunnerScreen.initLayout();break;
            case 2:ModeTwo.stop();break;
            case 3:PenguinSlide.setupLevel();break;
            case 4:ModeFour.stop();break;
            default:break;
        }
    }

    /**
     * Advances the current mode, then expires the sound cue. Mode 4 is given the tick count
     * instead of a level.
     */
    private void onTick()
    {
        switch(mode)
        {
            case 1:RunnerScreen.update();break;
            case 2:ModeTwo.tick();break;
            case 3:PenguinSlide.update();break;
            case 4:ModeFour.advance(tickCount);break;
            default:break;
        }
        updateCue();
    }

    private static int getCurrentMode() { return mode; }

    /**
     * Mode 1 gives 0, 2 gives 3, 3 gives 1, 4 gives 2, and any other mode -1.
     */
    public static final int getLayoutIndex() { return mapMode(getCurrentMode()); }

    private static final int mapMode(int m)
    {
        switch(m)
        {
            case 1:return 0;
            case 2:return 3;
            case 3:return 1;
            case 4:return 2;
            default:return -1;
        }
    }

    /**
     * Index 0 gives text 88, 1 to 4 give 89, and all other values, negatives included, give 90.
     */
    public static final int getRankText(int index)
    {
        return((index==0)?88:(index>0&&index<5)?89:90);
    }

    /**
     * Ranges are half-open, so [0,10) and [10,20) only touch and do not overlap.
     */
    public static final boolean overlaps1D(int min1,int max1,int min2,int max2){if((max1<=min2)||(min1>=max2))return false;return true;}
    public static final boolean overlaps2D(int x1,int y1,int w1,int h1,int x2,int y2,int w2,int h2){if(overlaps1D(x1,x1+w1,x2,x2+w2)&&overlaps1D(y1,y1+h1,y2,y2+h2))return true;return false;}
    /**
     * A quarter turn is 256, so the cosine is the sine 256 steps ahead.
     */
    public static final int cosine(int a,int s){return sine(a+256,s);}

    // angle in 1024ths of a turn, looked up from a quarter-wave table
    public static final int sine(int a,int s)
    {
        // Values over 1024 wrap with %, and a negative angle gets a single 1024 added.
        if(a>1024){a%=1024;}
        if(a<0){a+=1024;}
        int r=0;
        // The quadrant is a / 256. Quadrant 1 mirrors the table about 256, and quadrants 2 and 3
        // negate it. With a = 768, 1024 - a is 256, which gives minus the table's peak.
        int q=a>>8;

        if(q==0)
            r=Resources.getTableEntry(155,a);
        else
        {
            if(q==1)
                r=Resources.getTableEntry(155,512-a);
            else
            {
                if(q==2)
                    r=-Resources.getTableEntry(155,a-512);
                else if(q==3)
                    r=-Resources.getTableEntry(155,1024-a);
            }
        }

        // An s of 1024 returns the raw table value; any other s scales it through Screen.mulFixed.
        if(s!=1024){r=Screen.mulFixed(r,s);}

        return r;
    }

    /**
     * Paints the current mode; paintFrame draws the soft key and input areas over it.
     */
    private static void paintMode(Graphics g)
    {
        switch(mode)
        {
            case 1:RunnerScreen.paint(g);break;
            case 2:ModeTwo.paint(g);break;
            case 3:PenguinSlide.paint(g);break;
            case 4:ModeFour.paint(g);break;
            default:break;
        }
    }

    /**
     * Needs showAnnouncement first. The box is centred across the screen and each wrapped line is
     * centred inside it.
     */
    public static final void paintAnnouncement(Graphics g)
    {
        int bx=(Screen.getWidth()-titleBanner.getWidth())>>1,by=bannerY>>10;
        g.drawImage(titleBanner,bx,by,0);
        // The lines are centred in the box height less 32, then shifted down by 16, half of the
        // 32.
        int space=32,oy=(titleBanner.getHeight()-space-Screen.fontHeight(Screen.menuFont)*bannerLines.length)>>1;
        for(int i=0;i<bannerLines.length;i++)
        {
            int ox=(titleBanner.getWidth()-Screen.stringWidth(bannerLines[i]))>>1;
            Screen.drawText(g,Screen.menuFont,0xffffff,bannerLines[i],bx+ox,by+(space>>1)+oy,20);
            oy+=Screen.fontHeight(Screen.menuFont);
        }
    }

    public static final void clearAnnouncement() { titleBanner=null; }

    /**
     * Wraps the text to the box width less 32, where the box is 230 wide or the screen width if
     * smaller. The box is made tall enough for the lines, 32 of padding and one frame tile, and it
     * is aimed at the vertical centre.
     */
    public static final void showAnnouncement(String text)
    {
        int w=230;
        if(w>Screen.getWidth()){w=Screen.getWidth();}

        Vector lines;
        GameState.wrapText(lines=new Vector(),Screen.menuFont,text,w-32,false);
        bannerLines=new String[lines.size()];

        for(int i=0;i<bannerLines.length;i++){bannerLines[i]=(String)lines.elementAt(i);}

        titleBanner=buildBackground(w,32+Screen.fontHeight(Screen.menuFont)*lines.size()+Screen.frameTileHeight(0));
        bannerY=-titleBanner.getHeight();
        bannerSpeed=20000;
        bannerActive=true;
        bannerTargetY=(Screen.getHeight()-titleBanner.getHeight())>>1;
    }

    /**
     * Moves the box once per call and returns false only once it has stopped. Each call adds a
     * constant 5000 plus the speed, and a negative speed gains 1000 per call.
     */
    public static final boolean advanceBanner()
    {
        if(!bannerActive)return false;
        bannerY+=5000;bannerY+=bannerSpeed;
        if(bannerSpeed<0){bannerSpeed+=1000;}
        // On reaching the target while moving down, the speed flips to minus half. Starting at
        // 20000, it becomes -10000, and the bouncing stops once the new speed's magnitude shifted
        // down 10 bits is 0.
        if((bannerY>>10>=bannerTargetY)&&(bannerSpeed>=0))
        {
            bannerSpeed=-(bannerSpeed>>1);
            if((Easing.abs(bannerSpeed)>>10)==0){bannerActive=false;}
        }
        return true;
    }
}
