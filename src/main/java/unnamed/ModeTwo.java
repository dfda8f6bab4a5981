/*
 * Runs the sprint as a phase machine that tick steps once per call, each phase counting ticks from
 * phaseStart. Phases 1 and 2 last countdownFrames each, phase 3 calls run for runFrames, and phase
 * 4 waits for the banner and a key to restart. run changes speed and distance, which showResult
 * turns into the score and paint into lane marks, the runner's frame and two slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Event 2, the sprint: FIRE starts a short countdown, then LEFT and RIGHT pressed in turn add
 * speed, which drag takes away, for a fixed time; the distance run is the score.
 */
public final class ModeTwo {

    // Phases: 0 waits for FIRE, 1 and 2 count down, 3 runs, 4 shows the result.
    private static int phase;
    private static int phaseStart;
    private static int frameCount;
    private static boolean hardMode;

    // Speed and distance are fixed point (10 fractional bits).
    private static int speed;
    private static int distance;
    private static int lastSide;
    private static int score;

    private static int countdownFrames = 24;
    private static int runFrames = 240;
    private static int stepBoost = 1024;
    private static int topSpeed = 8192;
    private static int groundTop = 240;

    public static final void stop() {
        GameMenuScreen.buildSlot(0, 0xE9B96F);
        GameMenuScreen.buildSlot(1, 0xE9B96F);
        GameMenuScreen.buildBanner(0, groundTop - 40, 40);
        GameMenuScreen.initScrollItems(0);
    }

    public static final void start(boolean hard) {
        hardMode = hard;
        frameCount = 0;
        speed = 0;
        distance = 0;
        lastSide = 0;
        score = 0;
        GameMenuScreen.layoutItems();
        GameMenuScreen.clearCue();
        GameMenuScreen.clearAnnouncement();
        GameMenuScreen.setSlotState(0, 0);
        GameMenuScreen.setSlotState(1, 0);
        setPhase(0);
    }

    public static final int getPhase() {
        return phase;
    }

    private static final void setPhase(int newPhase) {
        phase = newPhase;
        // tick increments frameCount only after its switch, so a phase entered now sees elapsed 1
        // on the next tick.
        phaseStart = frameCount;
        switch (phase) {
        case 1:
            GameMenuScreen.playCue(17, true);
            break;
        case 3:
            GameMenuScreen.playCue(18, true);
            break;
        case 4:
            showResult();
            break;
        default:
            break;
        }
    }

    public static final void tick() {
        GameMenuScreen.scrollItems();
        int elapsed = frameCount - phaseStart;
        switch (phase) {
        case 0:
            if (Screen.keyPressed())
                setPhase(1);
            break;
        case 1:
        case 2:
            // After 24 ticks phase 1 moves to 2 and phase 2 to 3, whose entry plays cue 18.
            if (elapsed >= countdownFrames)
                setPhase(phase + 1);
            break;
        case 3:
            // run comes before the time test, so phase 3 calls it on exactly 240 ticks, the last
            // included.
            run();
            if (elapsed >= runFrames)
                setPhase(4);
            break;
        case 4:
            // A key restarts only after GameMenuScreen.advanceBanner returns false.
            if (!GameMenuScreen.advanceBanner() && Screen.keyPressed())
                start(hardMode);
            break;
        default:
            break;
        }
        frameCount++;
    }

    /**
     * A press of the side not pressed last adds speed; the same side twice adds nothing. Drag
     * takes a share of the speed every frame, more in the hard level.
     */
    private static final void run() {
        int side = 0;
        if (Screen.isThirdChoiceKey())
            side = Screen.KEY_LEFT;
        if (Screen.isFourthChoiceKey())
            side = Screen.KEY_RIGHT;
        // With both keys down RIGHT wins; a boost needs a side other than the last boosted one, so
        // repeating one side adds nothing.
        if (side != 0 && side != lastSide) {
            speed += stepBoost;
            lastSide = side;
        }
        // Drag removes speed/16 (speed/8 hard) each tick, so switching sides every tick settles
        // where (s+1024)*15/16 = s, s = 15360, or 7168 when hard; below 16 (8 hard) the shift
        // gives 0 and the rest of the speed is no longer reduced.
        speed -= speed >> (hardMode ? 3 : 4);
        distance += speed;
        GameMenuScreen.setSlotState(0, distance >> 13);
        // A percentage of topSpeed clamped to 0..100: 4096 shows 50, and the normal steady 15360
        // shows 100.
        GameMenuScreen.setSlotState(1, Easing.clamp(speed * 100 / topSpeed, 0, 100));
    }

    private static final void showResult() {
        // distance has 10 fractional bits, so >>13 is whole pixels divided by 8, the same figure
        // slot 0 shows during the run.
        score = distance >> 13;
        int rank = -1;
        // A score of 0 is never submitted and keeps rank -1.
        if (score > 0 && GameState.submitScore(GameMenuScreen.getLayoutIndex(), score, null, 1))
            rank = GameState.getRank();
        GameMenuScreen.showAnnouncement(Resources.getText(91) + score + "\n"
                + Resources.getText(GameMenuScreen.getRankText(rank)));
        GameMenuScreen.playCue(19, true);
    }

    public static final void paint(Graphics g) {
        GameMenuScreen.paintBanner(g, 0);
        GameMenuScreen.drawScroll(GameMenuScreen.getBannerHeight());
        g.setColor(0xB05A3C);
        g.fillRect(0, groundTop, Screen.getWidth(), Screen.getHeight() - groundTop);
        // Lane marks pass at the runner's speed, one every 40 pixels.
        g.setColor(0xffffff);
        // shift is the distance in pixels mod 40, so the marks slide left as distance grows: at 45
        // pixels they start at x = -5.
        int shift = (distance >> 10) % 40;
        for (int x = -shift; x < Screen.getWidth(); x += 40)
            g.fillRect(x, groundTop + 20, 20, 2);
        // The runner's frame advances once per 8 pixels run and wraps at the strip's frame count.
        int frame = (distance >> 13) % Screen.frameCount(42);
        Screen.drawFrame(42, (Screen.getWidth() - Screen.frameWidth(42)) >> 1,
                groundTop + 10 - Screen.frameHeight(42), frame);
        if (phase < 3) {
            String text = Resources.getText(30 + phase);
            Screen.drawText(g, Screen.menuFont, 0xffffff, text,
                    (Screen.getWidth() - Screen.stringWidth(text)) >> 1, 60, 20);
        }
        GameMenuScreen.refreshSlot(0);
        GameMenuScreen.refreshSlot(1);
        Image scoreImage = GameMenuScreen.getSlotImage(0);
        Image speedImage = GameMenuScreen.getSlotImage(1);
        int x = (Screen.getWidth() - (scoreImage.getWidth() + speedImage.getWidth() + 4)) >> 1;
        int y = Screen.getHeight() - scoreImage.getHeight();
        g.drawImage(scoreImage, x, y, 0);
        g.drawImage(speedImage, x + scoreImage.getWidth() + 4, y, 0);
        if (phase == 4)
            GameMenuScreen.paintAnnouncement(g);
    }

    public static final void saveState() {
        GameMenuScreen.releaseSlot(0);
        GameMenuScreen.releaseSlot(1);
        GameMenuScreen.clearItems();
        GameMenuScreen.releaseBannerImage();
        GameMenuScreen.clearAnnouncement();
    }
}
