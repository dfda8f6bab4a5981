/*
 * Drives the game headlessly through the Play helpers and checks timing and geometry rules. A key
 * press shows for exactly one frame and moves the menu selection, and a touch in the play area
 * counts as fire. Further checks cover fixed-point multiply and divide, random's range, the clip
 * save and restore stack, and descriptor option 2. Tests that touch game state start with
 * Play.freshInstall, so their outcome does not depend on the order they run in.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenTest
{
    @Test
    public void aKeyPressIsSeenForExactlyTheNextFrame()
    {
        Play.freshInstall();
        // The press arrives between frames, so it is not visible until the next frame runs.
        Play.canvas.keyPressed(Play.canvas.getKeyCode(Canvas.DOWN));
        assertFalse(Screen.isSecondChoiceKey());
        Play.frames(1);
        assertTrue(Screen.isSecondChoiceKey());
        assertEquals(1,GameState.getSelection());
        // A frame with no new press clears the key, yet the selection made by it stays at 1.
        Play.frames(1);
        assertFalse(Screen.isSecondChoiceKey());
        assertEquals(1,GameState.getSelection());
        Play.canvas.keyPressed(Canvas.KEY_NUM2);
        Play.frames(1);
        assertTrue(Screen.isFirstChoiceKey());
        assertEquals(0,GameState.getSelection());
    }

    @Test
    public void aTouchInTheGamesPlayAreaIsAFirePress()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(0);
        Play.frames(3);
        // Unlike a key press, the touch reads as pressed at once; the following frame consumes it
        // and ModeFour's tries count becomes 1.
        Play.touch(120,100);
        assertTrue(Screen.keyPressed());
        Play.frames(1);
        assertFalse(Screen.keyPressed());
        assertEquals(1,Play.intField(ModeFour.class,"tries"));
    }

    @Test
    public void fixedPointKeepsSignsAndLargeProducts()
    {
        // Values carry 10 fraction bits, so 1024 is 1.0: -3.0 times 2.0 is -6.0, or -6144.
        assertEquals(-6144,Screen.mulFixed(-3072,2048));
        // The raw product 10^12 overflows an int, so it needs a wider intermediate; 10^12 / 1024
        // is exactly 976562500.
        assertEquals(976562500,Screen.mulFixed(1000000,1000000));
        assertEquals(-2560,Screen.divFixed(-5120,2048));
        // Dividing by 1.0 must return 3000000 unchanged, though 3000000 shifted left by 10 (about
        // 3.07e9) exceeds the int range.
        assertEquals(3000000,Screen.divFixed(3000000,1024));
        // 1.0 divided by -2.0 is -0.5, or -512.
        assertEquals(-512,Screen.divFixed(1024,-2048));
    }

    @Test
    public void randomStaysInItsHalfOpenRange()
    {
        boolean low=false,high=false;
        for(int i=0;i<2000;i++)
        {
            // The lower bound is inclusive and the upper exclusive; 2000 draws must hit both -3
            // and 1.
            int r=Screen.random(-3,2);
            assertTrue(r>=-3&&r<2);
            low|=r==-3;
            high|=r==1;
        }
        assertTrue(low&&high);
    }

    @Test
    public void theClipStackRestoresWhatWasSaved()
    {
        Graphics g=Image.createImage(100,100).getGraphics();
        g.setClip(10,20,30,40);
        Screen.saveClip(g);
        // Intersecting the clip (10,20,30,40) with (0,0,15,25) leaves x 10 to 15 and y 20 to 25, a
        // 5 by 5 area.
        Screen.clipRect(g,0,0,15,25);
        Screen.saveClip(g);
        g.setClip(0,0,100,100);
        assertEquals(100,g.getClipWidth());
        // Each restore pops the latest save, so the first returns the 5 by 5 clip and the second
        // the original.
        Screen.restoreClip(g);
        assertEquals(10,g.getClipX());
        assertEquals(5,g.getClipWidth());
        assertEquals(5,g.getClipHeight());
        Screen.restoreClip(g);
        assertEquals(20,g.getClipY());
        assertEquals(30,g.getClipWidth());
        assertEquals(40,g.getClipHeight());
    }

    @Test
    public void option2OfTheDescriptorShowsTheDesignerLabelOverTheGame()
    {
        Play.freshInstall();
        Play.openMap();
        Play.playEvent(0);
        Play.frames(1);
        assertTrue(Play.pixel(0,1)!=0);
        // Setting Options to "4" clears the pixel at (0,1) and reads back as option 2 enabled,
        // option 1 not.
        Play.descriptor("Options","4");
        Play.frames(1);
        assertEquals(0,Play.pixel(0,1));
        assertTrue(Screen.isOptionEnabled(2));
        assertFalse(Screen.isOptionEnabled(1));
    }
}
