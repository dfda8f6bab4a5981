/*
 * Checks that resource lookups reject unknown ids and cells outside a table with an
 * IllegalArgumentException that carries a message. It also pins the row and column counts of each
 * shipped table, the exact fixed-point sine and cosine values at quarter turns, and that
 * animations have at least as many frames as the events step through. No test shares state with
 * another, since each reads resources directly.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResourcesTest
{
    /**
     * Passes only if the action throws IllegalArgumentException with a non-empty message; a normal
     * return reaches fail, and any other exception propagates and fails the test.
     */
    private static void assertFails(Runnable r)
    {
        try{r.run();fail("no error");}catch(IllegalArgumentException e){assertTrue(e.getMessage().length()>0);}
    }

    @Test
    public void aMissingIdOrACellOutsideATablesShapeFailsLoudly()
    {
        assertFails(new Runnable(){public void run(){Resources.getImage(9999);}});
        assertFails(new Runnable(){public void run(){Resources.getStrip(9999);}});
        assertFails(new Runnable(){public void run(){Resources.getText(9999);}});
        assertFails(new Runnable(){public void run(){Resources.tableValue(9999,0,0);}});
        // Table 36 is 4 rows by 2 columns, so row 4 and column 2 are each one past the end.
        assertFails(new Runnable(){public void run(){Resources.tableValue(36,4,0);}});
        assertFails(new Runnable(){public void run(){Resources.tableValue(36,0,2);}});
    }

    @Test
    public void theShippedTablesHaveTheShapesTheCodeReads()
    {
        // Each entry is {table id, rows, columns}; for example {155,1,257} is a single row of 257
        // values.
        int[][] shapes={{36,4,2},{37,4,2},{38,4,4},{39,8,3},{47,5,3},{149,4,8},{150,4,4},{151,12,2},{155,1,257}};
        for(int i=0;i<shapes.length;i++)
        {
            final int[] s=shapes[i];
            // The last cell must read without error while one step past it in either direction
            // must fail, which fixes the exact shape rather than a minimum.
            Resources.tableValue(s[0],s[1]-1,s[2]-1);
            assertFails(new Runnable(){public void run(){Resources.tableValue(s[0],s[1],0);}});
            assertFails(new Runnable(){public void run(){Resources.tableValue(s[0],0,s[2]);}});
        }
    }

    @Test
    public void sineAndCosineAtTheQuarterPoints()
    {
        // A full turn is 1024 units, so 256 is a quarter turn; the second argument is the
        // amplitude the result is scaled to.
        int[] angles={0,256,512,768};
        int[] sines={0,1024,0,-1024};
        for(int i=0;i<4;i++)
        {
            assertEquals(sines[i],GameMenuScreen.sine(angles[i],1024));
            // Cosine equals sine a quarter turn later, so cosine at angles[i] is sines[(i+1)%4];
            // for example cosine(0,1024) is 1024.
            assertEquals(sines[(i+1)%4],GameMenuScreen.cosine(angles[i],1024));
        }
        assertEquals(-100<<10,GameMenuScreen.sine(768,100<<10));
        // 128 is an eighth turn, and 1024 times about 0.7071 is about 724.08, which must come out
        // as 724.
        assertEquals(724,GameMenuScreen.sine(128,1024));
    }

    @Test
    public void animationsHaveTheFramesTheEventsStepThrough()
    {
        // Pairs of {animation id, least frame count}.
        int[][] least={{13,16},{14,16},{39,9},{40,2},{11,4},{12,4},{16,4},{17,2},{19,1},{20,1},{41,16}};
        for(int i=0;i<least.length;i++)
        {
            assertTrue("animation "+least[i][0],Screen.frameCount(least[i][0])>=least[i][1]);
        }
        assertEquals(2,Screen.frameCount(17));
        // Each row's first value in table 150 must be a valid frame index of animation 15.
        for(int row=0;row<4;row++){assertTrue(Resources.tableValue(150,row,0)<Screen.frameCount(15));}
        // the catcher (slot type 3) steps to frame 2 to let the penguin go
        int parts=Resources.tableValue(149,3,4);
        // nextBit walks the set bits of parts upward from -1 and the loop ends when it yields -1;
        // each bit picks a row of table 148 whose animation needs at least 3 frames.
        for(int i=Easing.nextBit(-1,parts);i!=-1;i=Easing.nextBit(i,parts)){assertTrue(Screen.frameCount(Resources.tableValue(148,i,0))>=3);}
    }
}
