/*
 * Plays the timing event (event 0) from the map. A helper makes three tries, each stopped a chosen
 * number of frames into its swing. The tests then check the try counter, the banner score, ranking
 * against a submitted score, the restart on FIRE, and how the stop point and the hard level change
 * the score.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ModeFourTest
{
    /** Three tries, each stopped the given number of frames into its swing. */
    private static void play(int framesIntoSwing)
    {
        // Each FIRE must add exactly one try. The 25 frames after it let the try finish before the
        // next swing.
        for(int tries=0;tries<3;tries++)
        {
            Play.frames(framesIntoSwing);
            Play.fire();
            assertEquals(tries+1,Play.intField(ModeFour.class,"tries"));
            Play.frames(25);
        }
        Play.frames(1);
    }

    @Test
    public void theTimingEventRunsFromTheMapToAScoredResultAndAgain()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(0);
        assertEquals(4,GameMenuScreen.getMode());
        play(10);
        assertEquals(Resources.getText(88),Play.banner()[1]);
        assertTrue(GameState.submitScore(2,1,null,1));
        assertEquals(1,GameState.getRank());
        Play.frames(60);
        Play.fire();
        assertEquals(0,Play.intField(ModeFour.class,"tries"));
    }

    @Test
    public void aStopAtTheCentreScoresMoreThanOneNearTheEndAndHardSwingsFaster()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(0);
        play(4);
        // A stop 4 frames in scores 24, while a stop 16 frames in scores 300 and takes rank 0.
        assertEquals("Score: 24",Play.banner()[0]);
        Play.frames(60);
        Play.fire();
        play(16);
        assertEquals("Score: 300",Play.banner()[0]);
        assertEquals(0,GameState.getRank());
        Play.restart();
        Play.toggleLevel();
        Play.openMap();
        Play.playEvent(0);
        play(16);
        // substring(7) drops "Score: ". With the same timing on the hard level, the faster swing
        // scores below 300.
        assertTrue(Integer.parseInt(Play.banner()[0].substring(7))<300);
    }
}
