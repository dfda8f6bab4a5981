/*
 * Plays the slide and flight events end to end from a fresh install through the Play driver, one
 * frame or key at a time. The tests read the events' private static fields, such as mode, state,
 * phase, score and shot counts, to tell when a stage is reached. Each result is checked through
 * the score it submits and the result banner. The last test checks that each event's slot image is
 * held while the event runs and cleared when its pause menu quits, across two rounds.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EventsTest
{
    /** After a fresh install, true when the event's one submitted score beats 1. */
    private static void assertOneScoreSubmitted(int layout)
    {
        // Ranks are counted from 0. A score of 1 landing at rank 1 means the event itself already
        // recorded exactly one higher score.
        assertEquals(Resources.getText(88),Play.banner()[1]);
        assertTrue(GameState.submitScore(layout,1,null,1));
        assertEquals(1,GameState.getRank());
    }

    @Test
    public void theFlightRunsFromTheMapToAScoredResult()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(3);
        // On the easy level the flight starts in mode 1 with 4 objects; GameStateTest shows the
        // hard level has 1.
        assertEquals(1,GameMenuScreen.getMode());
        assertEquals(4,Play.intField(RunnerScreen.class,"objectCount"));
        int score=0;
        // Flights repeat, up to twenty, until one scores, because a flight only scores when a ride
        // happens.
        for(int flight=0;flight<20&&score==0;flight++)
        {
            // Forty frames let the flight settle back into mode 1, where it waits for FIRE.
            Play.frames(40);
            assertEquals("waits for FIRE",1,Play.intField(RunnerScreen.class,"mode"));
            Play.fire();
            boolean rode=false;
            // Runs until mode 7, the result, capped at 3000 frames. While in mode 5 (riding) it
            // presses FIRE on every eighth frame and otherwise just advances.
            for(int i=0;i<3000&&Play.intField(RunnerScreen.class,"mode")!=7;i++)
            {
                boolean riding=Play.intField(RunnerScreen.class,"mode")==5;
                rode|=riding;
                if(riding&&i%8==0){Play.fire();}else{Play.frames(1);}
            }
            assertEquals(7,Play.intField(RunnerScreen.class,"mode"));
            score=Play.intField(RunnerScreen.class,"score");
            // A nonzero score must match exactly the flights in which a mode 5 frame was seen.
            assertEquals("only a ride scores",rode,score>0);
            // Sixty frames, then FIRE, leave the result and start the next flight.
            Play.frames(60);
            Play.fire();
        }
        assertTrue("a grab in twenty flights",score>100);
        assertOneScoreSubmitted(0);
    }

    @Test
    public void thePenguinSlideRunsItsFiveShotsToAScoredResult()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(2);
        assertEquals(3,GameMenuScreen.getMode());
        int shots=5;
        // Loops until state 2, the result, capped at 6000 frames. It fires on every seventh frame
        // while in state 0 and phase 1 (aiming) and otherwise just advances a frame.
        for(int i=0;i<6000&&Play.intField(PenguinSlide.class,"state")!=2;i++)
        {
            boolean aiming=Play.intField(PenguinSlide.class,"state")==0&&Play.intField(PenguinSlide.class,"phase")==1;
            if(aiming&&i%7==0){Play.fire();}else{Play.frames(1);}
            // The shot count may drop by at most one per frame, which catches a shot being counted
            // twice.
            int left=Play.intField(PenguinSlide.class,"shotsLeft");
            assertTrue(left==shots||left==shots-1);
            shots=left;
        }
        assertEquals(2,Play.intField(PenguinSlide.class,"state"));
        assertEquals(0,shots);
        assertTrue(Play.intField(PenguinSlide.class,"score")>0);
        assertOneScoreSubmitted(1);
        Play.frames(60);
        Play.fire();
        // FIRE on the result screen restarts the slide with all five shots.
        assertEquals("a key restarts",0,Play.intField(PenguinSlide.class,"state"));
        assertEquals(5,Play.intField(PenguinSlide.class,"shotsLeft"));
    }

    @Test
    public void theHardSlideStepsAimByTenAndHasNoCarry()
    {
        Play.freshInstall();
        // toggleLevel switches to the hard level from the main menu before the map is opened.
        Play.toggleLevel();
        Play.openMap();
        Play.playEvent(2);
        while(Play.intField(PenguinSlide.class,"phase")!=1){Play.frames(1);}
        int angle=Play.intField(PenguinSlide.class,"launchAngle");
        Play.frames(1);
        // On the hard level the launch angle grows by 10 each frame while aiming.
        assertEquals(angle+10,Play.intField(PenguinSlide.class,"launchAngle"));
        while(Play.intField(PenguinSlide.class,"launchAngle")<60){Play.frames(1);}
        // The angle is locked at 60 or more. FIRE then moves the slide on to power, which also
        // steps by 10 per frame on the hard level.
        Play.fire();
        int power=Play.intField(PenguinSlide.class,"power");
        Play.frames(1);
        assertEquals(power+10,Play.intField(PenguinSlide.class,"power"));
        while(Play.intField(PenguinSlide.class,"power")<65){Play.frames(1);}
        Play.fire();
        int top=0;
        for(int i=0;i<300;i++)
        {
            Play.frames(1);
            // The player's y keeps ten fraction bits, so shifting by 10 gives whole units.
            top=Math.max(top,((Position)Play.field(PenguinSlide.class,"player")).y>>10);
            // dragState stays 0 for all 300 frames, so there is no carry even though the climb is
            // checked below to go higher than 400.
            assertEquals(0,Play.intField(PenguinSlide.class,"dragState"));
        }
        assertTrue("high enough for a carry",top>400);
    }

    @Test
    public void theSlidePowerLockedOnTheWayDownShiftsByHalfAStepEitherWay()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(2);
        while(Play.intField(PenguinSlide.class,"phase")!=1){Play.frames(1);}
        Play.fire();
        // Waits until power is falling and at or below 50. stepped is then the value the next
        // frame would have reached.
        while(Play.intField(PenguinSlide.class,"powerStep")>0||Play.intField(PenguinSlide.class,"power")>50){Play.frames(1);}
        int stepped=Play.intField(PenguinSlide.class,"power")+Play.intField(PenguinSlide.class,"powerStep");
        Play.fire();
        int shift=Play.intField(PenguinSlide.class,"power")-stepped;
        // Locking mid-step may move the power from stepped by between -3 and +1.
        assertTrue("shift "+shift,shift>=-3&&shift<=1);
    }

    @Test
    public void eventsAreSetUpBeforeTheyStartAndReleasedBeforeTheNext()
    {
        Play.freshInstall();
        Play.openMap();
        // A second round checks that the first round's releases leave the events ready to be set
        // up again.
        for(int round=0;round<2;round++)
        {
            Play.playEvent(2);
            Play.frames(30);
            assertNotNull(GameMenuScreen.getSlotImage(7));
            // Retry (row 1) keeps the slide's slot until Quit (row 2) releases it.
            Play.pauseMenu(1);
            Play.frames(30);
            Play.pauseMenu(2);
            assertNull(GameMenuScreen.getSlotImage(7));
            Play.playEvent(3);
            Play.frames(30);
            assertNotNull(GameMenuScreen.getSlotImage(3));
            // A fresh flight holds its slot and starts at score 0 after 30 frames, so nothing
            // carries over from the slide.
            assertEquals(0,Play.intField(RunnerScreen.class,"score"));
            Play.pauseMenu(2);
            assertNull(GameMenuScreen.getSlotImage(3));
        }
    }
}
