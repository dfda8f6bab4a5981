/*
 * Starts the app headlessly and checks the canvas is shown at start, sized 240 by 320, with game
 * state ready.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theHeadlessStartShowsTheGamesCanvasAt240By320()
    {
        Play.start();
        assertTrue(Play.shownAtStart);
        assertEquals(240,Screen.getWidth());
        assertEquals(320,Screen.getHeight());
        assertTrue(GameState.isReady());
    }
}
