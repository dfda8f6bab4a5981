package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Event 4, the timing event: a marker swings along a bar; FIRE stops it and scores its closeness
 * to the centre. Three tries, then the total is the score.
 */
public final class ModeFour {

    // Phases: 0 the marker swings, 1 it stands where it was stopped, 2 the result.
    private static int phase;
    private static int phaseStart;
    private static boolean hardMode;
    private static int tries;
    private static int total;
    // Offset of the marker from the bar centre, in pixels.
    private static int markerX;

    private static int triesPerGame = 3;
    private static int holdFrames = 24;
    private static int barY = 150;

    public static final void stop() {
        GameMenuScreen.buildSlot(4, 0xE9B96F);
    }

    public static final void advance(boolean hard) {
        hardMode = hard;
        tries = 0;
        total = 0;
        GameMenuScreen.clearCue();
        GameMenuScreen.clearAnnouncement();
        GameMenuScreen.setSlotState(4, triesPerGame);
        setPhase(0);
    }

    /**
     * The phase's first frame is the next tick's.
     */
    private static final void setPhase(int newPhase) {
        phase = newPhase;
        phaseStart = -1;
    }

    /**
     * One tick; frame is the screen's tick count. The swing starts at the right end of the bar
     * and reaches the centre after a quarter turn of the sine.
     */
    public static final void advance(int frame) {
        if (phaseStart < 0)
            phaseStart = frame;
        int elapsed = frame - phaseStart;
        switch (phase) {
        case 0:
            int half = Resources.imageWidth(144) >> 1;
            markerX = GameMenuScreen.cosine((elapsed * (hardMode ? 28 : 16)) & 1023, half << 10) >> 10;
            if (Screen.keyPressed()) {
                int points = 100 - Easing.abs(markerX) * 100 / half;
                total += points;
                tries++;
                GameMenuScreen.setSlotState(4, triesPerGame - tries);
                GameMenuScreen.playCue(points >= 90 ? 23 : 22, true);
                setPhase(1);
            }
            break;
        case 1:
            if (elapsed < holdFrames)
                break;
            if (tries < triesPerGame)
                setPhase(0);
            else {
                showResult();
                setPhase(2);
            }
            break;
        case 2:
            if (!GameMenuScreen.advanceBanner() && Screen.keyPressed())
                advance(hardMode);
            break;
        default:
            break;
        }
    }

    private static final void showResult() {
        int rank = -1;
        if (total > 0 && GameState.submitScore(GameMenuScreen.getLayoutIndex(), total, null, 1))
            rank = GameState.getRank();
        GameMenuScreen.showAnnouncement(Resources.getText(91) + total + "\n"
                + Resources.getText(GameMenuScreen.getRankText(rank)));
        GameMenuScreen.playCue(24, true);
    }

    public static final void paint(Graphics g) {
        GameMenuScreen.fillGradient(g, 2122178, 6399978, 0, 0, Screen.getWidth(), Screen.getHeight());
        int barX = (Screen.getWidth() - Resources.imageWidth(144)) >> 1;
        Screen.drawSprite(144, barX, barY);
        g.setColor(0xffffff);
        g.drawLine(Screen.getWidth() >> 1, barY - 4, Screen.getWidth() >> 1, barY + Resources.imageHeight(144) + 4);
        Screen.drawSprite(145, (Screen.getWidth() >> 1) + markerX - (Resources.imageWidth(145) >> 1),
                barY + ((Resources.imageHeight(144) - Resources.imageHeight(145)) >> 1));
        String text = phase == 0 ? Resources.getText(34) : Resources.getText(35) + total;
        Screen.drawText(g, Screen.menuFont, 0xffffff, text,
                (Screen.getWidth() - Screen.stringWidth(text)) >> 1, 80, 20);
        GameMenuScreen.refreshSlot(4);
        Image triesImage = GameMenuScreen.getSlotImage(4);
        g.drawImage(triesImage, (Screen.getWidth() - triesImage.getWidth()) >> 1,
                Screen.getHeight() - triesImage.getHeight(), 0);
        if (phase == 2)
            GameMenuScreen.paintAnnouncement(g);
    }

    public static final void saveState() {
        GameMenuScreen.releaseSlot(4);
        GameMenuScreen.clearAnnouncement();
    }
}
