/*
 * Drives the menus, the event map, help pages, the pause menu, records and sound cues from a fresh
 * install, using the Play driver's keys, touches and frames. Play.restart saves a running game,
 * then starts GameState again, so the restart tests check what the record store brings back.
 * Private fields and canvas pixels are read as observations. wrapText is tested apart from the
 * game.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameStateTest
{
    @Test
    public void theStartShowsTheMainMenuAndExitSavesAndLeaves() throws Exception
    {
        Play.freshInstall();
        // The game starts on page 0, a menu of type 0 with three rows.
        assertEquals(0,GameState.getCurrentPage());
        assertEquals(0,GameState.getType(0));
        assertEquals(3,GameState.getMenuData(0).length);
        GameState.setValue(3,42);
        // Per the test's name, UP then FIRE selects Exit. That leaves exactly one record in the
        // "unnamed" store and makes another MIDlet current.
        Play.key(Canvas.UP);
        Play.fire();
        RecordStore store=RecordStore.openRecordStore("unnamed",false);
        assertEquals(1,store.getNumRecords());
        store.closeRecordStore();
        assertNotSame(Play.midlet,org.microemu.MIDletBridge.getCurrentMIDlet());
        Play.restart();
        // The value set before Exit is read back after the restart.
        assertEquals(42,GameState.getValue(3));
    }

    @Test
    public void theLevelGoesToTheNextEventAndIsKeptAfterARestart()
    {
        Play.freshInstall();
        assertFalse(GameState.getLevel());
        // DOWN then FIRE on the main menu flips the level, and row 1's text reflects it.
        Play.key(Canvas.DOWN);
        Play.fire();
        assertTrue(GameState.getLevel());
        assertEquals("Level: hard",Resources.getText(GameState.getTextId(GameState.getMenuData(0)[1])));
        Play.restart();
        assertTrue(GameState.getLevel());
        Play.openMap();
        Play.playEvent(3);
        assertEquals(GameState.PAGE_GAME,GameState.getCurrentPage());
        // On the hard level the flight has 1 object against 4 on easy.
        assertEquals(1,Play.intField(RunnerScreen.class,"objectCount"));
        // Quitting returns to the map, the soft key returns to the main menu, and DOWN plus FIRE
        // flips the level back.
        Play.pauseMenu(2);
        Play.softKey();
        Play.key(Canvas.DOWN);
        Play.fire();
        assertFalse(GameState.getLevel());
    }

    @Test
    public void theMapMovesThroughTable38SlidesItsTitleAndGoesBack()
    {
        Play.freshInstall();
        Play.openMap();
        assertEquals(1,GameState.getCurrentPage());
        assertTrue(GameMenuScreen.isFinished());
        // Starting at selection 0, the moves lead RIGHT to 1, DOWN to 3, LEFT to 2 and UP to 0,
        // and a second UP stays at 0. Each move's slide is over within 5 frames.
        int[] keys={Canvas.RIGHT,Canvas.DOWN,Canvas.LEFT,Canvas.UP,Canvas.UP};
        int[] kinds={1,3,2,0,0};
        for(int i=0;i<keys.length;i++)
        {
            Play.key(keys[i]);
            assertEquals(kinds[i],GameState.getSelection());
            Play.frames(5);
            assertTrue(GameMenuScreen.isFinished());
        }
        // One frame after RIGHT the slide is still running, and the DOWN pressed during it is
        // dropped.
        Play.key(Canvas.RIGHT);
        assertFalse(GameMenuScreen.isFinished());
        Play.key(Canvas.DOWN);
        assertEquals("keys wait for the slide",1,GameState.getSelection());
        Play.frames(5);
        // scroll is the live array, so the reads after later moves see its updates.
        int[] scroll=(int[])Play.field(GameMenuScreen.class,"scrollState");
        assertEquals(0,scroll[0]);
        Play.key(Canvas.LEFT);
        Play.frames(5);
        Play.key(Canvas.DOWN);
        assertEquals(2,GameState.getSelection());
        // Selection 2's title scrolls, which selection 1's does not.
        assertEquals("the long title scrolls",1,scroll[0]);
        Play.frames(25);
        int before=scroll[1];
        Play.frames(1);
        // After 25 frames the scroll position grows by 1024 each frame.
        assertEquals(before+1024,scroll[1]);
        // The point is 5 pixels inside item 3's position from table 36. The first touch selects
        // the item, and a second touch after its slide opens it.
        int x=Resources.tableValue(36,3,0)+5,y=Resources.tableValue(36,3,1)-11+5;
        Play.touch(x,y);
        assertEquals(3,GameState.getSelection());
        Play.frames(5);
        Play.touch(x,y);
        assertEquals(3,GameState.getCurrentPage());
        assertEquals(1,GameMenuScreen.getMode());
        Play.restart();
        Play.openMap();
        // After a restart, the soft key on the map goes back to the main menu.
        Play.softKey();
        assertEquals(0,GameState.getCurrentPage());
    }

    @Test
    public void anEventsHelpShowsTheFirstTimeInARunOrEachTimeWhenRestricted()
    {
        Play.freshInstall();
        Play.openMap();
        // The first entry into an event in a run shows its help page (page 3, type 5). FIRE then
        // starts the game.
        Play.fire();
        assertEquals(3,GameState.getCurrentPage());
        assertEquals(5,GameState.getType(3));
        Play.fire();
        assertEquals(GameState.PAGE_GAME,GameState.getCurrentPage());
        Play.pauseMenu(2);
        assertEquals(1,GameState.getCurrentPage());
        // A second entry in the same run skips the help page.
        Play.fire();
        assertEquals("straight to the game",GameState.PAGE_GAME,GameState.getCurrentPage());
        Play.restart();
        Play.openMap();
        Play.fire();
        assertEquals("clearSlots at the start",3,GameState.getCurrentPage());
        Play.restart();
        // With Restricted set to true and flag 24 cleared, the help page shows on every entry.
        // Afterwards flag 24 is set and value 11 reads 0.
        Play.descriptor("Restricted","true");
        GameState.setFlag(24,false);
        Play.openMap();
        for(int i=0;i<2;i++)
        {
            Play.fire();
            assertEquals(3,GameState.getCurrentPage());
            Play.fire();
            assertEquals(GameState.PAGE_GAME,GameState.getCurrentPage());
            Play.pauseMenu(2);
        }
        assertTrue(GameState.getFlag(24));
        assertEquals(0,GameState.getValue(11));
    }

    @Test
    public void pauseFreezesTheGameUnderTheGridAndItsMenuContinuesRetriesOrQuits()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(0);
        Play.frames(10);
        Play.softKey();
        assertTrue(GameState.isPaused());
        assertEquals(2,GameState.getCurrentPage());
        assertEquals(2,GameState.getStatus(2));
        // In the frozen frame the pixel at (5,0) is black and the one at (5,3) is not.
        assertEquals(0,Play.pixel(5,0));
        assertTrue(Play.pixel(5,3)!=0);
        // tickCount does not move while paused, and it advances one tick per frame once Continue
        // is chosen.
        int ticks=GameState.getGame().tickCount;
        Play.frames(5);
        assertEquals("frozen",ticks,GameState.getGame().tickCount);
        Play.fire();
        assertFalse(GameState.isPaused());
        Play.frames(1);
        assertEquals(ticks+1,GameState.getGame().tickCount);
        // A touch near the bottom left acts as the soft key and pauses again.
        Play.touch(5,Screen.getHeight()-10);
        assertTrue("the soft key's touch area",GameState.isPaused());
        // DOWN then FIRE picks Retry, which restarts the game with tickCount at 0.
        Play.key(Canvas.DOWN);
        Play.fire();
        assertEquals(GameState.PAGE_GAME,GameState.getCurrentPage());
        assertFalse(GameState.isPaused());
        assertEquals("restarted",0,GameState.getGame().tickCount);
        Play.frames(1);
        assertNotNull(GameMenuScreen.getSlotImage(4));
        // hideNotify pauses on the next frame. DOWN twice then FIRE picks Quit, which returns to
        // the map and releases slot 4.
        Play.canvas.hideNotify();
        Play.frames(1);
        assertTrue("hidden",GameState.isPaused());
        Play.key(Canvas.DOWN);
        Play.key(Canvas.DOWN);
        Play.fire();
        assertEquals(1,GameState.getCurrentPage());
        assertNull("released",GameMenuScreen.getSlotImage(4));
    }

    @Test
    public void recordsKeepTheFiveBestInOrderAndSurviveARestart()
    {
        Play.freshInstall();
        // The table keeps five scores, with a tie placed below its equal. After 50 and 70 it reads
        // 70, 50. Then 60 goes to rank 1, the second 70 to rank 1, 10 to rank 4, and 20 to rank 4,
        // pushing out 10.
        int[] scores={50,70,60,70,10,20};
        int[] ranks={0,0,1,1,4,4};
        for(int i=0;i<scores.length;i++)
        {
            assertTrue(GameState.submitScore(1,scores[i],null,1));
            assertEquals(ranks[i],GameState.getRank());
        }
        // 15 is below all five kept scores (70, 70, 60, 50, 20), so it is refused.
        assertFalse(GameState.submitScore(1,15,null,1));
        // Calls with a last argument of 0 rank lower scores first.
        assertTrue(GameState.submitScore(2,30,null,0));
        assertTrue(GameState.submitScore(2,20,null,0));
        assertEquals("lower is better",0,GameState.getRank());
        GameState.saveProgress();
        Play.restart();
        // After the restart, 65 goes in at rank 2 behind the two saved 70s.
        assertTrue(GameState.submitScore(1,65,null,1));
        assertEquals(2,GameState.getRank());
        // A score of 0 is either refused or placed at rank 0.
        assertFalse(GameState.submitScore(3,0,null,1)&&GameState.getRank()!=0);
        assertEquals(88,GameMenuScreen.getRankText(0));
        assertEquals(89,GameMenuScreen.getRankText(4));
        assertEquals(90,GameMenuScreen.getRankText(-1));
    }

    @Test
    public void aSoundCuePlaysOnlyForTheRunningEventsIds()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(0);
        // Only cue ids belonging to the running event are taken. A second cue is refused while one
        // plays, unless the force flag is true. An unknown sound id must not throw.
        GameMenuScreen.clearCue();
        GameMenuScreen.playCue(14,false);
        assertEquals(-1,Play.intField(GameMenuScreen.class,"cueId"));
        GameMenuScreen.playCue(22,false);
        assertEquals(22,Play.intField(GameMenuScreen.class,"cueId"));
        GameMenuScreen.playCue(23,false);
        assertEquals("one cue at a time",22,Play.intField(GameMenuScreen.class,"cueId"));
        GameMenuScreen.playCue(23,true);
        assertEquals(23,Play.intField(GameMenuScreen.class,"cueId"));
        GameState.playSound(999);
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndBetweenWordsToFitTheWidth()
    {
        Font f=Screen.menuFont;
        Vector lines=new Vector();
        // The newline splits the text into two lines even though 500 pixels would fit both.
        GameState.wrapText(lines,f,"Score: 12\nA new best score!",500,false);
        assertEquals(2,lines.size());
        assertEquals("Score: 12",lines.elementAt(0));
        lines.removeAllElements();
        String text="one two three four five six seven";
        // The width is one pixel more than "one two three", so exactly those words fit on the
        // first line. Joining the lines with spaces must give back the text, so no word is split
        // or lost.
        int width=f.stringWidth("one two three")+1;
        GameState.wrapText(lines,f,text,width,false);
        assertEquals("one two three",lines.elementAt(0));
        for(int i=0;i<lines.size();i++){assertTrue(f.stringWidth((String)lines.elementAt(i))<=width);}
        StringBuffer joined=new StringBuffer();
        for(int i=0;i<lines.size();i++){joined.append(i>0?" ":"").append(lines.elementAt(i));}
        assertEquals(text,joined.toString());
    }
}
