/*
 * Runs a launch-and-ride game as a static state machine. mode (0–7) moves through a scripted
 * approach, a wait for a key, a side animation that triggers the launch, a ballistic flight, and
 * then either a fall or a grab onto one of the drifting objects, which the player then kicks
 * upward with key presses until it touches down. update() runs once per frame before paint(): it
 * advances animation, dispatches on mode, updates every object (the grabbed one through
 * updatePlayer), recomputes score and camera, then increments frameCount. Positions and speeds are
 * fixed point with 10 fraction bits, and heights are measured upward from groundY. initLayout and
 * startGame must both run before the first update or paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RunnerScreen {

    /**
     * Screen y of the ground line; a world height h is drawn at groundY - h + cameraOffsetY.
     */
    private static int groundY;
    /**
     * Pixels left below the ground line; initLayout recomputes it and drawShadow derives its top
     * height from it.
     */
    private static int skyHeight = 40;

    /**
     * Speeds in 1/1024 pixel per frame, so spawned objects move right at 5 to 10 pixels per frame.
     */
    private static int minSpeed = 5120;
    private static int maxSpeed = 10240;
    /**
     * Range that the ridden object's horizontal speed is clamped to while not landing, about 13 to
     * 29.8 pixels per frame.
     */
    private static int leftBound = 13312;
    private static int rightBound = 30480;
    /**
     * Initial flight velocity set by setPhase(2); launchSpeedY also scales the flight animation in
     * playerFrame.
     */
    private static int launchSpeedX = 2884;
    private static int launchSpeedY = 12240;
    /**
     * Per-frame loss of vertical speed during the flight of phase 2.
     */
    private static int fallSpeed = 328;
    private static int walkSpeed = 2048;
    private static int startOffset = 18500;
    /**
     * Per-frame vertical pull on the ride, added a second time above the ceiling in updatePlayer.
     */
    private static int gravity = 230;
    /**
     * Horizontal slowdown per frame while the ride rises; half of it is added back while it falls.
     */
    private static int hopStep = 368;
    private static int jumpBoost = 4016;
    private static int jumpBase = 7400;
    private static int jumpJitter = 1416;
    /**
     * Key presses closer together than this many frames count as rapid presses in updatePlayer and
     * pick jumpType 0 or 1.
     */
    private static int reactionFrames = 25;
    private static int shortHopDrop = 4;
    private static int longHopDrop = 4;
    private static int shortHopThreshold = 10;
    /**
     * Frames between one-point power refill steps, chosen by jumpType 0, 1 and 2.
     */
    private static int fastDuration = 30;
    private static int mediumDuration = 30;
    private static int slowDuration = 39;
    private static boolean useRandomJump = true;

    /**
     * Top-level state: 0 scripted approach, 1 waits for a key, 2 side animation until launch, 3
     * flight, 4 fall, 5 ride, 6 after touchdown, 7 result. It is -1 until startGame.
     */
    private static int mode = -1;

    // Six ints per object: x, y (both << 10), frame, frame step, speed, state.
    private static int[] objects;
    private static int objectCount;

    /**
     * Launched figure in fixed point; during the ride it mirrors ride.x so that score and camera
     * follow.
     */
    private static Position player = new Position();
    private static Position velocity = new Position();

    /**
     * Figure phase: 0 scripted path, 1 resting at the end, 2 flight, 3 fall animation, 4 walk-off.
     * drawPlayer picks the sprite from it.
     */
    private static int phase = -1;
    private static int phaseStartFrame = 0;
    private static int phaseCounter = 0;

    /**
     * Side animation shown by sprite 16: 0 counts subCount up to 2, 1 ready, 2 counts on past 3, 3
     * done.
     */
    private static int subState = -1;
    private static int subStartFrame = 0;
    private static int subCount = 0;
    /**
     * Frame of status sprite 17; it becomes 1 at launch and startGame resets it.
     */
    private static int bonusFlag = 0;

    /**
     * Object taken by grabObject; updatePlayer, setObjectState and computeViewOffset index objects
     * with it, so it is meaningful only after a grab.
     */
    private static int activeIndex = -1;

    private static int frameCount = 0;
    private static int scrollOffset = 0;
    /**
     * Frame of strip sprite 18, advanced by advanceAnimation.
     */
    private static int animFrame = 0;
    private static int animTick = 0;
    private static Image groundImage;

    private static int score = 0;
    private static int recordIndex = -1;

    /**
     * Shown power 0..100 in slot 2; it moves one step at a time toward targetPower.
     */
    private static int power = 100;
    /**
     * Value that power moves toward; each key press lowers it by a drop, and updatePlayer later
     * schedules it back to 100.
     */
    private static int targetPower = 0;
    private static int lastJumpFrame = 0;
    private static int cooldown = 0;
    private static int lastPowerFrame = 0;
    private static int jumpType = 0;
    private static int jumpTimer = 0;
    private static int jumpPhase = 0;
    private static int jumpDir = -1;
    /**
     * Ride velocity in fixed point, added to ride every frame.
     */
    private static Position rideVelocity = new Position();

    /**
     * Position of the grabbed object during the ride, written back into its entry every frame.
     */
    private static Position ride = new Position();
    /**
     * Set on a grab made below leftBound speed, so the speed rises gradually instead of being
     * clamped straight up.
     */
    public static boolean landing = false;

    /**
     * Height of the plain fill at the bottom of the screen, computed by buildBackground.
     */
    private static int groundLift = 0;

    /**
     * World x of each of the 12 clouds described by table 151.
     */
    private static int[] cloudPositions;
    private static boolean smallLevel;

    /**
     * Horizontal camera in pixels from computeViewOffset; world x minus cameraX gives screen x.
     */
    private static int cameraX = 0;
    /**
     * Downward scroll on screens shorter than 320, kept between 0 and viewShift.
     */
    private static int cameraOffsetY = 0;
    /**
     * Shortfall of a screen below 320 pixels; background layers are drawn this far above their
     * base spots.
     */
    private static int viewShift = 0;

    private static char[] titleChars;
    private static int[] charWidths;
    private static int titleWidth;
    /**
     * True while updatePlayer plays the bounce animation started by startJump.
     */
    private static boolean jumping = false;

    /**
     * Sizes the scene around a 320-pixel base. A taller screen gives half its extra height to
     * skyHeight, so 400 gives 40 + 40 = 80 and groundY 320. A shorter screen records its
     * shortfall, so 240 gives viewShift 80 and groundY 200. It then builds the score and power
     * slots, the ground image and the title widths.
     */
    public static final void initLayout() {
        skyHeight = 40;
        if(Screen.getHeight() > 320) {
            skyHeight += (Screen.getHeight() - 320) * 50 / 100;
        } else if(Screen.getHeight() < 320) {
            viewShift = 320 - Screen.getHeight();
        }

        groundY = Screen.getHeight() - skyHeight;
        GameMenuScreen.buildSlot(3, 0xE9B96F);
        GameMenuScreen.buildSlot(2, 0xE9B96F);
        buildBackground();
        buildTitle();
    }

    /**
     * Drops what initLayout and startGame created; both must run again before the next update or
     * paint, because those dereference objects, cloudPositions and groundImage.
     */
    public static final void releaseResources() {
        GameMenuScreen.releaseSlot(3);
        GameMenuScreen.releaseSlot(2);
        objects = null;
        cloudPositions = null;
        titleChars = null;
        charWidths = null;
        groundImage = null;
        GameMenuScreen.clearItems();
        GameMenuScreen.releaseBannerImage();
        GameMenuScreen.clearAnnouncement(); 
        System.gc();
    }

    /**
     * Resets a round: 1 object for a small level or 4 otherwise, each spawned left of the view,
     * fresh clouds, full power, score 0 in the slots, then mode 0. Mode 7 calls it again with the
     * same smallLevel to replay.
     */
    public static final void startGame(boolean small) {
        frameCount = 0;
        smallLevel = small;
        objectCount = smallLevel ? 1 : 4;
        objects = new int[6 * objectCount];
        for(int i = 0; i < objectCount; i++) {
            spawnObject(i, true);
        }
        initClouds();
        bonusFlag = 0;
        score = 0;
        power = 100;
        targetPower = power;
        lastJumpFrame = frameCount;
        cooldown = 0;
        cameraOffsetY = 0;
        GameMenuScreen.clearCue();
        GameMenuScreen.setSlotState(2, power); 
        GameMenuScreen.setSlotState(3, score);
        setMode(0);
    }

    /**
     * Places an object 5 to 20 pixels outside the view, left when fromLeft and right otherwise, at
     * a random height of 190 to 290 pixels, with a random start frame and a rightward speed
     * between minSpeed and maxSpeed.
     */
    private static final void spawnObject(int index, boolean fromLeft) {
        int base = index * 6;

        if(fromLeft) {
            objects[base + 0] = cameraX - (Screen.frameWidth(11) + Screen.random(5, 20));
        } else {
            objects[base + 0] = cameraX + Screen.getWidth() + Screen.random(5, 20);
        }

        // x is worked out in pixels and converted to fixed point only here.
        objects[base + 0] <<= 10;
        objects[base + 1] = Screen.random(190, 290) << 10;
        objects[base + 2] = Screen.random(0, Screen.frameCount(11) - 1);
        // Step 1 and state 0 make the object free and animated by moveObject.
        objects[base + 3] = 1;
        objects[base + 5] = 0;
        objects[base + 4] = Screen.random(minSpeed, maxSpeed);
    }

    /**
     * Dispatches on the state slot: free objects drift, the ridden object runs the ride, and state
     * 2 stays where it touched down.
     */
    private static final void updateObject(int index) {
        int base = index * 6;
        int kind = objects[base + 5];
        switch(kind) {
            case 0:
                moveObject(index, base);
                break;
            case 1:
                updatePlayer();
                break;
            default:
                break;
        }
    }

    /**
     * Objects drift right, and one past the right edge reappears left of the view. Only during the
     * ride, while the camera moves forward, is one left fully behind moved ahead past the right
     * edge instead.
     */
    private static final void moveObject(int index, int base) {
        int x = objects[base + 0] >> 10;

        if(x - cameraX > Screen.getWidth()) {
            spawnObject(index, true);
            return;
        }

        if(mode == 5 && x - cameraX < -(Screen.frameWidth(11) + 20)) {
            spawnObject(index, false);
            return;
        }
        objects[base + 0] += objects[base + 4];
        // Frames sweep back and forth between 0 and the last frame of sprite 11.
        stepOscillation(base, 1, 0, (Screen.frameCount(11) - 1));
    }

    /**
     * Starts the bounce from frame 2 counting down; grabObject overrides the phase and direction
     * right after calling it.
     */
    private static final void startJump(int timer) {
        jumping = true;
        jumpPhase = 2;
        jumpTimer = timer;
        jumpDir = -1;
    }

    /**
     * Runs every frame for the ridden object. It moves power toward targetPower, turns a key press
     * into an upward kick, applies gravity and speed limits to rideVelocity, moves ride, checks
     * the ceiling and the ground, writes ride back into the object, and keeps player.x and the
     * vertical camera in step.
     */
    private static final void updatePlayer() {
        int base = activeIndex * 6;
        int duration;

        // Draining takes one point per frame; refilling adds one point per cooldown frames, timed
        // from lastPowerFrame.
        if(power != targetPower) {
            if(targetPower < power) {
                --power;
            } else if(frameCount - lastPowerFrame >= cooldown) {
                ++power;
                lastPowerFrame = frameCount;
            }
            GameMenuScreen.setSlotState(2, power);
        } else if(power < 100 && power > 0) {
            switch(jumpType) {
                case 0:
                    duration = fastDuration;
                    cooldown = duration;
                    lastPowerFrame = frameCount;
                    targetPower = 100;
                    break;
                case 1:
                    duration = mediumDuration;
                    cooldown = duration;
                    lastPowerFrame = frameCount;
                    targetPower = 100;
                    break;
                case 2:
                    duration = slowDuration;
                    cooldown = duration;
                    lastPowerFrame = frameCount;
                    targetPower = 100;
                    break;
            }
        }

        if(Screen.keyPressed()) {
            // A press within reactionFrames of the previous one is type 0 when power is under
            // shortHopThreshold and type 1 otherwise; a slower press is type 2. The type only
            // chooses the refill pace.
            if(frameCount - lastJumpFrame < reactionFrames) {
                jumpType = (power < shortHopThreshold) ? 0 : 1;
                targetPower = power - shortHopDrop;
            } else {
                targetPower = power - longHopDrop;
                jumpType = 2;
            }
            targetPower = Easing.clamp(targetPower, 0, 100);
            lastJumpFrame = frameCount;
            if(power > 0) {
                GameMenuScreen.playCue(14, false);
                if(useRandomJump) {
                    // The shift binds after the addition, so left is (frameHeight(12) - 5) pixels
                    // in fixed point, the touchdown height. With 1024 as 1.0, the kick shrinks
                    // linearly from jumpBase + jumpJitter at that height to jumpJitter at 640
                    // pixels (655360); halfway up it is 3700 + 1416 = 5116.
                    int left = -5 + Screen.frameHeight(12) << 10;
                    rideVelocity.y += Screen.mulFixed(1024 - Screen.divFixed(ride.y - left, 655360 - left), jumpBase) + jumpJitter;
                } else {
                    rideVelocity.y += jumpBase ;
                }
                rideVelocity.x += jumpBoost;
                startJump(0);
            }
        }

        if(jumping) {
            if((jumpTimer & 0) == 0) {
            	  // The phase bounces off both ends. With 5 frames in sprite 12 and a start at 2
            	  // going down, it shows 1, 0, 1, 2, 3, 4, 3, 2 and stops when it comes back down
            	  // to 2.
            	  jumpPhase += jumpDir;
                if (jumpPhase < 0) {
                	  jumpPhase = 1;
                	  jumpDir = 1;
                }
                if (jumpPhase == Screen.frameCount(12)) {
                	  jumpPhase = Screen.frameCount(12) - 2;
                	  jumpDir = -1;
                }
                if(jumpDir == -1 && jumpPhase == 2) {
                    jumping = false;
                }
            }
            ++jumpTimer;
            objects[base + 2] = jumpPhase;
        } else {
            objects[base + 2] = 2;
        }
        objects[base + 3] = 0;

        rideVelocity.y -= gravity;

        // Rising trades horizontal speed away and falling gains half as much back; the speed is
        // then held within leftBound..rightBound.
        if(!landing) {
            if(rideVelocity.y >= 0) {
                rideVelocity.x -= hopStep;
            } else {
                rideVelocity.x += (hopStep >> 1);
            }
            rideVelocity.x = Easing.clamp(rideVelocity.x, leftBound, rightBound);
        } else {
            // While landing, speed only grows, and only on the way down; the clamp takes over once
            // it reaches leftBound.
            if(rideVelocity.y < 0) {
                rideVelocity.x += (hopStep >> 1);  
            }
            if(rideVelocity.x >= leftBound) {
                landing = false;
            }
        }
        ride.add(rideVelocity);
        // Above a height of 280 pixels, an extra downward pull of 1/16 of the overshoot is added
        // to gravity. For example, ride.y = 296 << 10 overshoots by 16 << 10 and gets an extra 1
        // << 10.
        int ceiling = 280 << 10;
        if(ride.y >= ceiling) {
            rideVelocity.y -= ((ride.y - ceiling) >> 4) + gravity;
        }

        // Touchdown at sprite 12's height minus 5 sets ride to a resting height built from both
        // sprite heights. Heights 40 and 30 give (45 << 10) - (30 << 8) = 38400, or 37.5 pixels,
        // before mode 6 takes over.
        if((ride.y >> 10) <= -5 + Screen.frameHeight(12)) {
            int spread = Screen.frameHeight(12) - Screen.frameHeight(11);
            ride.y = (-5 + Screen.frameHeight(12) + spread) << 10;
            ride.y -= Screen.frameHeight(11) << 8;
            setMode(6);
        }

        objects[base + 0] = ride.x;
        objects[base + 1] = ride.y;
        // updateScore reads player.x in mode 5, so this keeps the score counting the ridden
        // distance.
        player.x = ride.x;
        // When the ride's height drops to the threshold, the ride ends. ride must hold the final
        // position before setMode(6), because phase 4 places the walker relative to ride.x and
        // ride.y.
        if(320 > Screen.getHeight()) {
            // Only screens shorter than 320 shift the scene. Once the sprite reaches the upper
            // half, cameraOffsetY pushes everything down. It is capped at 320 - height, which
            // exactly cancels viewShift in drawing. Elsewhere it keeps its value, and only
            // startGame resets it.
            int shift = groundY - (ride.y >> 10) + 26 + (Screen.frameHeight(13) >> 1);
            // On a 240-pixel screen the threshold is 120 and the cap is 80; a shift of 70 gives an
            // offset of 50.
            if(shift < (Screen.getHeight() >> 1)) {
                cameraOffsetY = (Screen.getHeight() >> 1) - shift;
                if (cameraOffsetY > (320 - Screen.getHeight())) {
                	cameraOffsetY = (320 - Screen.getHeight());
                }
            }
        }
    }

    /**
     * Every interval frames it adds the step to the frame. On reaching low the step becomes +1 and
     * -1 is returned; on reaching high it becomes -1 and 1 is returned; otherwise 0 is returned.
     * The frame must start within low..high for it to bounce.
     */
    private static final int stepOscillation(int base, int interval, int low, int high) {
           if(Easing.periodElapsed(frameCount, interval)) {
            int value = objects[base + 2] + objects[base + 3];
            objects[base + 2] = value;
            if(value == low) {
                objects[base + 3] = 1;
                return -1;
            }
            if(value == high) {
                objects[base + 3] = -1;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Moves the figure for the current phase and, on screens under 320, scrolls the view down as
     * updatePlayer does, but without its 26-pixel lift.
     */
    private static final void updateTarget() {
        switch(phase) {
            case 0:
                chooseSegment();
                break;
            case 2:
                // Ballistic step: position moves by velocity first, then velocity.y loses
                // fallSpeed.
                player.translate(velocity.x, velocity.y);
                velocity.y -= fallSpeed;
                // Only after velocity.y goes below 0 is the landing check made.
                if(velocity.y < 0) {
                    if((player.y >> 10) - Screen.frameHeight(13) <= 0) {
                        // Landing pins the figure 7 pixels below its sprite height and enters
                        // phase 3, which switches to mode 4. In mode 3, checkCollision still runs
                        // in the same frame, so a grab can override this.
                        player.y = (Screen.frameHeight(13) - 7) << 10;
                        setPhase(3);
                    }
                }
                break;
            case 4:
                // The walk lasts until velocity.x is used up. The result then shows.
                if(velocity.x > 0) {
                    player.translate(velocity.x, 0);
                    // From startOffset 18500 with walkSpeed 2048, the figure moves 10 more times,
                    // the last by 68, about 90.7 pixels in all.
                    velocity.x -= walkSpeed;
                } else {
                    showResult();
                }
                break;
            case 1:
            case 3:
            default:
                break;
        }

        if(320 > Screen.getHeight()) {
            int shift = groundY - (player.y >> 10) + (Screen.frameHeight(13) >> 1);
            if (shift < (Screen.getHeight() >> 1)) {
                cameraOffsetY = (Screen.getHeight() >> 1) - shift;
                if (cameraOffsetY > (320 - Screen.getHeight())) {
                	cameraOffsetY = (320 - Screen.getHeight());
                }
            }

        }
    }

    /**
     * Moves the figure along table 150, whose rows hold a frame, an x measured left from screen
     * centre, a y and a start frame. It takes the segment whose start frame has passed while the
     * next one has not, and interpolates between its two rows. Once row 2's start passes, the
     * figure jumps to row 3's spot and enters phase 1. Nothing moves before row 0's start, and
     * start frames must increase so that no range is empty.
     */
    private static final void chooseSegment() {
        int seg;
        for(seg = 0; seg < 3; ++seg) {
            int startFrame = Resources.tableValue(150, seg, 3);
            int elapsed;

            if((elapsed = frameCount - phaseStartFrame) < startFrame) continue;

            int nextFrame;
            int startX = Resources.tableValue(150, seg, 1) << 10;
            int startY = Resources.tableValue(150, seg, 2) << 10;

            if(seg < 2) {
                nextFrame = Resources.tableValue(150, seg + 1, 3);
                if(elapsed >= nextFrame) continue;

                int endX = Resources.tableValue(150, seg + 1, 1) << 10;
                int endY = Resources.tableValue(150, seg + 1, 2) << 10;

                if(elapsed == 0) {
                    // The shift binds after the subtraction, so this is (centre - x) in fixed
                    // point, the same spot interpolate gives at the segment start.
                    player.x = (Screen.getWidth() >> 1) - Resources.tableValue(150, seg, 1) << 10;
                    player.y = Resources.tableValue(150, seg, 2) << 10;
                } else {
                    // With start 10, next 30 and elapsed 20, the figure sits halfway between the
                    // two rows.
                    player.x = ((Screen.getWidth() >> 1) << 10) - interpolate(startX, endX, startFrame << 10, nextFrame << 10, elapsed << 10);
                    player.y = interpolate(startY, endY, startFrame << 10, nextFrame << 10, elapsed << 10);
                }

            } else {
                if(seg == 2) {
                    player.x = ((Screen.getWidth() >> 1)) - Resources.tableValue(150, 3, 1) << 10;
                    player.y = Resources.tableValue(150, 3, 2) << 10;
                    setPhase(1);
                }
            }
            return;
        }
    }

    /**
     * Switches the figure phase and does per-phase setup. Modes 0, 3 and 6 call it, and phase 3 in
     * turn moves to mode 4.
     */
    private static final void setPhase(int newPhase) {
        phase = newPhase;
        switch(phase) {
            case 0:
                player.x = ((Screen.getWidth() >> 1)) - Resources.tableValue(150, 0, 1) << 10;
                player.y = Resources.tableValue(150, 0, 2) << 10;
                velocity.set(0, 0);
                phaseCounter = 0;
                phaseStartFrame = frameCount;
                break;
            case 1:
                // Mode 1 needs both the figure at rest and the side animation ready. setSubPhase
                // makes the same check, so the later of the two makes the switch.
                if(subState == 1) {
                    setMode(1);
                }
                break;
            case 2:
                // Launch: velocity starts at launchSpeedX, launchSpeedY, and updateTarget bends it
                // down by fallSpeed.
                velocity.set(launchSpeedX, launchSpeedY);
                GameMenuScreen.playCue(-1, false);
                break;
            case 3:
                setMode(4);
                phaseStartFrame = frameCount;
                break;
            case 4:
                phaseStartFrame = frameCount;
                phaseCounter = 0;
                player.x = ride.x;
                // The walker starts startOffset ahead of the ride's last x and 26 pixels below it.
                // velocity.x then counts down to 0.
                velocity.x = startOffset;
                player.x += velocity.x;
                player.y = ride.y - (26 << 10);
                break;
        }
    }

    /**
     * Enters a side-animation state; states 0 and 2 restart the 3-frame timer, and state 0 also
     * resets subCount. State 2 keeps the 2 left by state 0, so its first step reaches 3.
     */
    private static final void setSubPhase(int newSub) {
        subState = newSub;
        switch(subState) {
            case 0:
                subStartFrame = frameCount;
                subCount = 0;
                break;
            case 1:
                if(phase == 1) {
                    setMode(1);
                }
                break;
            case 2:
                subStartFrame = frameCount;
                break;
            case 3:
            default:
                break;
        }
    }

    /**
     * Advances subCount once per 3-frame period. In state 0 it stops at 2 and becomes ready. In
     * state 2 the step to 3 sets bonusFlag and launches through mode 3, and counting goes on to
     * the last frame of sprite 16 before state 3.
     */
    private static final void checkSubPhase() {
        switch(subState) {
            case 0:
                if(Easing.periodElapsed(frameCount - subStartFrame, 3)) {
                    if(subCount < 2) {
                        ++subCount;
                    } else {
                        setSubPhase(1);
                    }
                }
                break;
            case 1:
                break;
            case 2:
                if(Easing.periodElapsed(frameCount - subStartFrame, 3)) {
                    if(subCount < (Screen.frameCount(16) - 1)) {
                        ++subCount;
                        if(subCount == 3) {
                            bonusFlag = 1;
                            setMode(3);
                            return;
                        }
                        return;
                    }
                    setSubPhase(3);
                }
                break;
            case 3:
            default:
                break;
        }
    }

    /**
     * Switches mode and does its entry work. Mode 0 also restarts the phase and the side
     * animation, and resets the camera to 0, since computeViewOffset returns 0 in that mode.
     */
    private static final void setMode(int newMode) {
        mode = newMode;
        switch(mode) {
            case 0:
                setPhase(0);
                setSubPhase(0);
                cameraX = computeViewOffset();
                break;
            case 1:
                GameMenuScreen.playCue(-1, false);
                break;
            case 2:
                subStartFrame = frameCount;
                setSubPhase(2);
                break;
            case 3:
                setPhase(2);
                break;
            case 6:
                // The ridden object stops at frame 3 in state 2 before phase 4 reads ride to place
                // the figure.
                setObjectState(2);
                setPhase(4);
                break;
            case 7:
                GameMenuScreen.playCue(16, true);
                break;
            case 4:
            case 5:
            default:
                break;
        }
    }

    /**
     * Builds the result from text 91, the score and the rank text, shows it, and enters mode 7. A
     * fall ends in mode 4, where updateScore keeps score at 0, so it is not submitted.
     */
    private static final void showResult() {
        recordIndex = -1;
        // Only a positive score is offered to GameState.submitScore. recordIndex stays -1
        // otherwise, and that is what getRankText receives.
        if(score > 0) {
            if(GameState.submitScore(GameMenuScreen.getLayoutIndex(), score, null, 1)) {
                recordIndex = GameState.getRank();
            }
        }
        int shown = score;
        if(score < 0) {
            shown = 0;
        }
        int rankText = GameMenuScreen.getRankText(recordIndex);
        String text = Resources.getText(91) + shown + "\n" + Resources.getText(rankText);
        GameMenuScreen.showAnnouncement(text);
        setMode(7);
    }

    /**
     * Writes the active object's state. State 1 adopts the current bounce phase and direction;
     * state 2 shows frame 3 with no step.
     */
    private static final void setObjectState(int state) {
        int base = activeIndex * 6;
        objects[base + 5] = state;
        switch(state) {
            case 0:
                break;
            case 1:
                objects[base + 2] = jumpPhase;
                objects[base + 3] = jumpDir;
                break;
            case 2:
                objects[base + 2] = 3;
                objects[base + 3] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Picks the frame for drawPlayer. Phases 3 and 4 also advance phaseCounter here, so those
     * animations move only as paint runs, and mode 4 waits on that counter.
     */
    private static final int playerFrame() {
        int frame = 0;
        int seg;
        int startFrame;
        int total;
        int quarter;
        int speedPerFrame;
        int offset;

        switch(phase) {
            case 0:
                for(seg = 0; seg < 4; ++seg) {
                    startFrame = Resources.tableValue(150, seg, 3);
                    // The last row whose start frame has passed supplies the frame. Before any
                    // has passed, frame 0 is used.
                    if(frameCount - phaseStartFrame >= startFrame) {
                        frame = Resources.tableValue(150, seg, 0);
                    }
                }
                break;
            case 1:
                frame = Screen.frameCount(15) - 1;
                break;
            case 2:
                total = Screen.frameCount(13);
                quarter = total >> 2;
                // In flight, the frame follows vertical speed: each quarter of launchSpeedY lost
                // moves one frame, starting three quarters in. With 16 frames (quarter 4), launch
                // shows frame 12, the apex at vy 0 gives 16, which wraps to 0, and vy =
                // -launchSpeedY gives 4.
                speedPerFrame = Screen.divFixed(launchSpeedY, quarter << 10);
                frame = (offset = (Screen.divFixed(launchSpeedY - velocity.y, speedPerFrame) >> 10) + quarter * 3) < total ? offset : offset - total;
                break;
            case 3:
                if(Easing.periodElapsed(frameCount - phaseStartFrame, 3)) {
                    if(phaseCounter < (Screen.frameCount(19) - 1)) {
                        ++phaseCounter;
                    }
                }
                frame = phaseCounter;
                break;
            case 4:
                if(Easing.periodElapsed(frameCount - phaseStartFrame, 3)) {
                    if(velocity.x > 0) {
                        ++phaseCounter;
                        if(phaseCounter >= Screen.frameCount(20)) {
                            phaseCounter = 0;
                        }
                    }
                }
                frame = phaseCounter;
                break;
        }
        return frame;
    }

    /**
     * Tests a 10 by 10 box around the figure's sprite centre, in screen rows, against a 28 by 6
     * area offset 16 and 40 pixels from each object's drawn position. The first hit in index order
     * is grabbed.
     */
    private static final boolean checkCollision() {
        int px = (player.x >> 10) + (Screen.frameWidth(13) >> 1) - 5;
        int py = (groundY - (player.y >> 10)) + (Screen.frameHeight(13) >> 1) - 5;
        for(int index = 0; index < objectCount; ++index) {
            int base = index * 6;
            int ox = objects[base + 0] >> 10;
            int oy = groundY - (objects[base + 1] >> 10);
            if(GameMenuScreen.overlaps2D(px, py, 10, 10, ox + 16, 40 + oy, 28, 6)) {
                grabObject(base);
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the flight over to the ride: the object becomes active, ride takes its position and
     * the flight velocity, and landing stays set only if that speed is below leftBound. The bounce
     * resumes from the object's current frame, heading down unless that frame is 0.
     */
    private static final void grabObject(int base) {
        landing = true;
        activeIndex = base / 6;
        ride.set(objects[base + 0], objects[base + 1]);
        rideVelocity.x = velocity.x;
        rideVelocity.y = velocity.y;
        if(rideVelocity.x >= leftBound) {
            landing = false;
        }
        startJump(0);
        jumpPhase = objects[base + 2];
        jumpDir = jumpPhase > 0 ? -1 : 1;
        setObjectState(1);
    }

    public static final void update() {
        int index;
        advanceAnimation();
        GameMenuScreen.scrollItems();
        switch (mode) {
            case 0:
                updateTarget();
                checkSubPhase();
                break;
            case 1:
                if (Screen.keyPressed()) {
                    setMode(2);
                }
                break;
            case 2:
                checkSubPhase();
                break;
            case 3:
                checkSubPhase();
                updateTarget();
                if (checkCollision()) {
                    GameMenuScreen.playCue(15, false);
                    setMode(5);
                }
                break;
            case 4:
                if (phaseCounter >= (Screen.frameCount(19) - 1)) {
                    showResult();
                }
                break;
            case 5:
                break;
            case 6:
                updateTarget();
                break;
            case 7:
                // A key restarts the round only on frames where advanceBanner returns false.
                if (!GameMenuScreen.advanceBanner()) {
                    if (Screen.keyPressed()) {
                        startGame(smallLevel);
                    }
                }
                break;
        }
        for (index = 0; index < objectCount; ++index) {
            updateObject(index);
        }
        // Score stops updating in mode 7, so the announced value stays in the slot.
        if (mode != 7) {
            updateScore();
        }
        // The camera is recomputed after the objects move, so paint uses this frame's positions.
        cameraX = computeViewOffset();
        ++frameCount;
    }

    /**
     * Score counts only in modes 5 and 6. It is the distance from the anchor used by
     * drawDistanceMarks to player.x plus sprite 20's width, scaled by 100/1500 in fixed point to
     * match the signs, which add 100 every 1500 pixels. 1500 pixels past the anchor gives about
     * 100, and a negative distance counts as 0.
     */
    private static final void updateScore() {
        int newScore = 0;
        if(mode > 4) {
            int left = ((Screen.getWidth() >> 1)) - 93 + (Screen.frameWidth(17) >> 1) - (Resources.imageWidth(41) >> 1);
            int distance = player.x;
            int offset = (distance + (Screen.frameWidth(20) << 10) - (left << 10));
            if(offset < 0) offset = 0;
            int ratio = Screen.divFixed(102400, 1536000);
            newScore = Screen.mulFixed(ratio, offset) >> 10;
        }
        if(score != newScore) {
            score = newScore;
            GameMenuScreen.setSlotState(3, score);
        }
    }

    /**
     * Draws back to front: background and back clouds, distance signs, both icons, objects, the
     * figure (skipped during the ride, when sprite 12 on the object shows it), front clouds, the
     * score and power slots centred side by side 4 pixels apart on the bottom edge, and finally
     * the result in mode 7.
     */
    public static final void paint(Graphics graphics) {
        drawBackground(graphics);
        drawDistanceMarks(graphics);
        drawStatusIcon();
        drawTimerIcon();
        drawObjects(graphics);
        if(mode != 5) {
            drawPlayer(graphics);
        }
        moveClouds(true);
        GameMenuScreen.refreshSlot(3);
        GameMenuScreen.refreshSlot(2);

        Image image = GameMenuScreen.getSlotImage(3);
        Image image2 = GameMenuScreen.getSlotImage(2);
        int x = (Screen.getWidth() - (image.getWidth() + image2.getWidth() + 4)) >> 1;
        int y = Screen.getHeight() - image.getHeight();

        graphics.drawImage(image, x, y, 0);
        graphics.drawImage(image2, x + image.getWidth() + 4, y, 0);

        if(mode == 7) {
            GameMenuScreen.paintAnnouncement(graphics);
        }
    }

    /**
     * Sizes the banner, band, strip and bottom fill. On the 320 base, the fill gets whatever the
     * 96-pixel banner, band image 86 and strip sprite 18 leave over. A taller screen splits its
     * extra height evenly between banner shift and fill, and any rounding shortfall goes to the
     * shift, so 401 gives 40 each plus 1. The band is pre-tiled width / tile + 2 times so the
     * scrolling draw always covers the screen.
     */
    private static final void buildBackground() {
        int bandHeight = Resources.imageHeight(86);
        int stripHeight = Screen.frameHeight(18);
        int extra = 320 - (96 + bandHeight + stripHeight);
        int shift = 0;
        if(Screen.getHeight() > 320) {
            int extraH = Screen.getHeight() - 320;
             shift = extraH * 50 / 100;
            extra += extraH * 50 / 100;
            if(96 + shift + bandHeight + stripHeight + extra < Screen.getHeight()) {
                shift += Screen.getHeight() - (96 + shift + bandHeight + stripHeight + extra);
            }
        }
        int tileW = Resources.imageWidth(86);
        int tileCount = Screen.getWidth() / tileW + 2;
        groundImage = Image.createImage(tileCount * tileW, Resources.imageHeight(86));
        Graphics graphics = groundImage.getGraphics();
        for(int tile = 0; tile < tileCount; ++tile) {
            Screen.drawSpriteOn(graphics, 86, tile * tileW, 0, 0);
        }
        groundLift = extra;
        GameMenuScreen.buildBanner(shift, 96, 0);
        GameMenuScreen.initScrollItems(0);
    }

    /**
     * Scatters the 12 clouds at random x across the first screen, pushing each past any earlier
     * cloud it overlaps; each earlier cloud is checked once, in index order.
     */
    private static final void initClouds() {
        if(cloudPositions == null) {
            cloudPositions = new int[12];
        }
        for(int cloud = 0; cloud < 12; ++cloud) {
            cloudPositions[cloud] = Screen.random(0, Screen.getWidth());
            int cloudWidth = Resources.imageWidth(Resources.tableValue(151, cloud, 0));
            for(int prev = 0; prev < cloud; ++prev) {
                int prevX = cloudPositions[prev];
                int prevWidth = Resources.imageWidth(Resources.tableValue(151, prev, 0));
                if(GameMenuScreen.overlaps1D(cloudPositions[cloud], cloudPositions[cloud] + cloudWidth, prevX, prevX + prevWidth)) {
                    cloudPositions[cloud] = prevX + prevWidth;
                }
            }
        }
        GameMenuScreen.layoutItems();
    }

    /**
     * Layers sit at fixed offsets below the banner and move down with cameraOffsetY, which at its
     * cap cancels viewShift. The band scrolls at one eighth of cameraX plus a drift from
     * scrollOffset; the strip scrolls at one eighth of cameraX without drift.
     */
    private static final void drawBackground(Graphics graphics) {
        GameMenuScreen.paintBanner(graphics, -viewShift + cameraOffsetY);
        int bannerHeight = GameMenuScreen.getBannerHeight();
        GameMenuScreen.drawScroll(bannerHeight - viewShift + cameraOffsetY);
        // The shift binds after the sum, so the offset is (cameraX + scrollOffset) / 8 wrapped to
        // one tile.
        graphics.drawImage(groundImage, -((cameraX + scrollOffset >> 3) % Resources.imageWidth(86)), bannerHeight - viewShift + cameraOffsetY, 0);
        int spacing = Screen.frameWidth(18);
        int count = Screen.getWidth() / spacing + 2;
        int offsetX = (cameraX >> 3) % spacing;
        int drawn = 0;
        for(int x = 0; drawn < count; x += spacing) {
            Screen.drawFrame(18, x - offsetX, bannerHeight + Resources.imageHeight(86) - viewShift + cameraOffsetY, animFrame);
            ++drawn;
        }

        graphics.setColor(0xE9B96F);
        int fillTop = Screen.getHeight() - groundLift + cameraOffsetY;
        graphics.fillRect(0, fillTop, Screen.getWidth(), Screen.getHeight() - fillTop);
        moveClouds(false);
    }

    /**
     * Clouds keep world positions and move with the camera. One fully off the left edge is moved
     * one to two screen widths ahead of the camera and past the first cloud it overlaps, and is
     * not drawn in that pass. Column 1 of table 151 is its height above the ground line and picks
     * the pass: negative only in front, positive only behind, zero in both.
     */
    private static final void moveClouds(boolean front) {
        for(int cloud = 0; cloud < 12; ++cloud) {
            int spriteId = Resources.tableValue(151, cloud, 0);
            int dx = cloudPositions[cloud] - cameraX;
            int width = Resources.imageWidth(spriteId);
            int height = Resources.imageHeight(spriteId);
            if(dx + width < 0) {
                cloudPositions[cloud] = cameraX + Screen.getWidth() + Screen.random(0, Screen.getWidth());
                int other;
                for(other = 0; other < 12; ++other) {
                    if(cloud != other) {
                        int otherX = cloudPositions[other];
                        int otherWidth = Resources.imageWidth(Resources.tableValue(151, other, 0));
                        if(GameMenuScreen.overlaps1D(cloudPositions[cloud], cloudPositions[cloud] + width, otherX, otherX + otherWidth)) {
                            cloudPositions[cloud] = otherX + otherWidth;
                            break;
                        }
                    }
                }
            } else {
                int layer = Resources.tableValue(151, cloud, 1);
                if(layer < 0 && !front) {
                    continue;
                }
                if(layer > 0 && front) {
                    continue;
                }
                Screen.drawSprite(spriteId, dx, groundY - layer - height + cameraOffsetY);
            }
        }
    }

    /**
     * animTick runs 0 to 3, so animFrame advances on every fourth call and wraps at sprite 18's
     * frame count; scrollOffset grows by one per call.
     */
    private static final void advanceAnimation() {
        ++scrollOffset;
        if(animTick > 2) {
            animTick = 0;
            ++animFrame;
            if(animFrame >= Screen.frameCount(18)) {
                animFrame = 0;
            }
        } else {
            ++animTick;
        }
    }

    /**
     * Free objects use sprite 11. The ridden one uses sprite 12 and a touched-down one uses sprite
     * 11, both with a ground shadow sized from sprite 12.
     */
    private static final void drawObjects(Graphics graphics) {
        int sprite;
        for(int index = 0; index < objectCount; ++index) {
            int base = index * 6;
            int kind = objects[base + 5];
            boolean shadow = false;
            switch(kind) {
                case 0:
                	sprite = 11;
                    break;
                case 1:
                	sprite = 12;
                    shadow = true;
                    break;
                case 2:
                    sprite = 11;
                    shadow = true;
                    break;
                default:
                    continue;
            }
            if(shadow) {
                int shadowW = Screen.frameWidth(12) - (Screen.frameWidth(12) >> 4);
                int shadowH = Screen.frameHeight(12) / 7;
                drawShadow(graphics, (objects[base + 0] >> 10) - cameraX, objects[base + 1] >> 10, -5, shadowW, shadowH);
            }
            Screen.drawFrame(sprite, (objects[base + 0] >> 10) - cameraX, groundY - (objects[base + 1] >> 10) + cameraOffsetY, objects[base + 2]);
        }
    }

    /**
     * Draws an ellipse on the ground line whose colour blends from 0xA38350 at minHeight to
     * 0xDDAF67 at skyHeight + 140; above that height nothing is drawn. With skyHeight 40 and
     * minHeight -5, a height of 87.5 is halfway.
     */
    private static final void drawShadow(Graphics graphics, int x, int height, int minHeight, int width, int shadowH) {
        int maxHeight = skyHeight + 140;
        if(height > maxHeight) return;
        if(height < minHeight) {
            height = minHeight;
        }
        int color = Easing.lerpColor(0xA38350, 0xDDAF67, Screen.divFixed(height - minHeight << 10, maxHeight - minHeight << 10));
        graphics.setColor(color);
        graphics.fillArc(x, groundY - (shadowH >> 1) + cameraOffsetY, width, shadowH, 0, 360);
    }

    /**
     * Selects the figure sprite by phase; the flight shadow appears only on the way down.
     */
    private static final void drawPlayer(Graphics graphics) {
        int id;
        switch(phase) {
            case 0:
            case 1:
                id = 15;
                break;
            case 2:
                id = 13;
                break;
            case 3:
                id = 19;
                break;
            case 4:
                id = 20;
                break;
            default:
                return;
        }
        if(phase == 2 && velocity.y < 0) {
            drawShadow(graphics, (player.x >> 10) - cameraX, player.y >> 10, skyHeight - Screen.frameHeight(id), Screen.frameWidth(id), Screen.frameHeight(id) / 7);
        }
        Screen.drawFrame(id, (player.x >> 10) - cameraX, groundY - (player.y >> 10) + cameraOffsetY, playerFrame());
    }

    /**
     * Sprite 16 shows the side animation's step at a fixed world spot left of centre.
     */
    private static final void drawTimerIcon() {
        Screen.drawFrame(16, ((Screen.getWidth() >> 1)) - 35 - cameraX, groundY - 88 + cameraOffsetY, subCount);
    }

    /**
     * Sprite 17 shows bonusFlag at the same world x that anchors the distance signs and the score.
     */
    private static final void drawStatusIcon() {
        Screen.drawFrame(17, ((Screen.getWidth() >> 1)) - 93 - cameraX, groundY - 31 + cameraOffsetY, bonusFlag);
    }

    /**
     * Scrolls only to the right: the offset is how far the tracked centre passes the screen
     * middle, or 0. Modes 0 to 2 track nothing, mode 5 tracks the ridden object, and the rest
     * track the figure. Width 240, x 300 and half-width 16 give 300 + 16 - 120 = 196.
     */
    private static final int computeViewOffset() {
        int half = 0;
        int pos = 0;
        int value;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            default:                                                                            
                break;
            case 3:
            case 4:
            case 6:
            case 7:
                half = playerHalfWidth();
                value = player.x;
                pos = value >> 10; 
                break;
            case 5:
                half = playerHalfWidth();
                value = objects[activeIndex * 6 + 0];
                pos = value >> 10; 
                break;
        }
        int offset = 0;
        if (pos + half > (Screen.getWidth() >> 1)) {
            offset = pos + half - (Screen.getWidth() >> 1);
        }
        return offset;
    }

    /**
     * Half the figure's sprite width for camera centring; during the ride the phase stays 2, so
     * sprite 13 is used.
     */
    private static final int playerHalfWidth() {
        switch(phase) {
            case 2:
                return Screen.frameWidth(13) >> 1;
            case 3:
                return Screen.frameWidth(19) >> 1;
            case 4:
                return Screen.frameWidth(20) >> 1;
            default:
                return 0;
        }
    }

    /**
     * Linear map in 10-bit fixed point: value at low gives from, at high gives to. From 0 to 10240
     * over 0..20480, value 5120 gives 2560.
     */
    private static final int interpolate(int from, int to, int low, int high, int value) {
        return from + Screen.mulFixed(to - from, Screen.divFixed(value - low, high - low));
    }

    /**
     * Draws the title sign at the anchor and a sign every 1500 pixels after it, labelled 100, 200
     * and so on. Starting at cameraX / 1500 and stopping past the right edge keeps the work to
     * visible signs; step 0 is skipped because the title sits there. cameraX 3200 starts with the
     * 200 sign at screen x left - 200.
     */
    private static final void drawDistanceMarks(Graphics graphics) {
        int left = ((Screen.getWidth() >> 1)) - 93 + (Screen.frameWidth(17) >> 1) - (Resources.imageWidth(41) >> 1);
        drawTitle(graphics, left - cameraX, groundY - 100 + cameraOffsetY);
        int step = cameraX / 1500;
        int x;
        do {
            x = left + step * 1500 - cameraX;
            if(x > -Resources.imageWidth(41) && x <= Screen.getWidth() && step > 0) {
                drawLabel(graphics, x, groundY - 100 + cameraOffsetY, "" + step * 100);
            }
            ++step;
        } while(x <= Screen.getWidth());
    }

    /**
     * Caches text 99 as characters with each menu-font width less 1, so drawTitle sets them 1
     * pixel tighter and titleWidth centres the result.
     */
    private static final void buildTitle() {
        titleChars = Resources.getText(99).toCharArray();
        charWidths = new int[titleChars.length];
        titleWidth = 0;
        for(int i = 0; i < titleChars.length; ++i) {
            int w = Screen.charWidth(titleChars[i], Screen.menuFont) - 1;
            titleWidth += w;
            charWidths[i] = w;
        }
    }

    /**
     * Draws sign 41 and the title centred on it, character by character at the cached widths. The
     * text is centred in a 24-pixel band starting 6 pixels down.
     */
    private static final void drawTitle(Graphics graphics, int x, int y) {
        Screen.drawSprite(41, x, y);
        int startX = Resources.imageWidth(41) - titleWidth >> 1;
        int baseY = 6 + ((24 - Screen.fontHeight(Screen.menuFont)) >> 1);
        int offsetX = 0;
        for(int i = 0; i < titleChars.length; ++i) {
            Screen.drawText(graphics, Screen.menuFont, 0xFFFFFF, "" + titleChars[i], x + startX + offsetX, y + baseY, 20);
            offsetX += charWidths[i];
        }
    }

    /**
     * Draws sign 41 with a centred label in the same band that drawTitle uses.
     */
    private static final void drawLabel(Graphics graphics, int x, int y, String text) {
        Screen.drawSprite(41, x, y);
        int startX = (Resources.imageWidth(41) - Screen.stringWidth(text)) >> 1;
        int baseY = 6 + ((24 - Screen.fontHeight(Screen.menuFont)) >> 1);
        Screen.drawText(graphics, Screen.menuFont, 0xFFFFFF, text, x + startX, y + baseY, 20);
    }
}
