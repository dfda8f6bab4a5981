/*
 * Plays the sprint (event 1). FIRE starts a countdown (phases 1 to 2), phase 3 is the run, and
 * phase 4 is the result. The run helper presses keys in turn, one per frame, until the result,
 * then parses the score from the banner after the prefix in text 91. The tests compare alternating
 * against same-side presses and easy against hard, and check that touches on the screen halves
 * become LEFT and RIGHT only during the run.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ModeTwoTest
{
    /** Starts a run and waits for the countdown; the sprint is then in phase 3. */
    private static void countDown()
    {
        assertEquals(0,ModeTwo.getPhase());
        Play.fire();
        assertEquals(1,ModeTwo.getPhase());
        // Phases 1 and 2 are the countdown; the loop advances frames until the run starts.
        while(ModeTwo.getPhase()<3){Play.frames(1);}
    }

    /** Presses the keys in turn, a frame each, until the result; returns the score shown. */
    private static int run(int[] keys)
    {
        // The keys repeat in order until the phase leaves 3.
        for(int i=0;ModeTwo.getPhase()==3;i++){Play.key(keys[i%keys.length]);}
        assertEquals(4,ModeTwo.getPhase());
        return Integer.parseInt(Play.banner()[0].substring(Resources.getText(91).length()));
    }

    @Test
    public void theSprintRunsFromTheMapToAScoredResultAndAgain()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(1);
        assertEquals(2,GameMenuScreen.getMode());
        countDown();
        int score=run(new int[]{Canvas.LEFT,Canvas.RIGHT});
        assertTrue(score>0);
        assertEquals(Resources.getText(88),Play.banner()[1]);
        assertTrue(GameState.submitScore(3,score,null,1));
        assertEquals(1,GameState.getRank());
        Play.frames(60);
        Play.fire();
        assertEquals(0,ModeTwo.getPhase());
    }

    @Test
    public void onlyAlternatingSidesAddSpeedAndTheHardLevelDragsHarder()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(1);
        countDown();
        int alternating=run(new int[]{Canvas.LEFT,Canvas.RIGHT});
        Play.frames(60);
        Play.fire();
        countDown();
        int sameSide=run(new int[]{Canvas.LEFT,Canvas.LEFT});
        // Pressing the same side twice scores less than a twentieth of alternating.
        assertTrue(sameSide<alternating/20);
        Play.restart();
        Play.toggleLevel();
        Play.openMap();
        Play.playEvent(1);
        countDown();
        // Alternating on the hard level still scores below the easy run.
        assertTrue(run(new int[]{Canvas.LEFT,Canvas.RIGHT})<alternating);
    }

    @Test
    public void theHalvesOfTheScreenAreLeftAndRightOnlyWhileRunning()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(1);
        // Before the run, a touch anywhere counts as FIRE and starts the countdown rather than
        // counting as LEFT.
        Play.touch(20,100);
        assertTrue("a FIRE press before the run",Screen.keyPressed());
        assertFalse(Screen.isThirdChoiceKey());
        assertEquals(1,ModeTwo.getPhase());
        while(ModeTwo.getPhase()<3){Play.frames(1);}
        // On the 240-pixel screen, a touch at x 20 reads as LEFT and one at x 220 as RIGHT, and
        // together they add distance.
        Play.touch(20,100);
        assertTrue(Screen.isThirdChoiceKey());
        Play.touch(220,100);
        assertTrue(Screen.isFourthChoiceKey());
        Play.frames(1);
        assertEquals(3,ModeTwo.getPhase());
        assertTrue(Play.intField(ModeTwo.class,"distance")>0);
    }
}
