/*
 * Runs a five-reel slot machine with three bonus games and a fireworks screen on a 128 by 160
 * canvas. Each paint passes key events to handleInput, advances four millisecond timer channels,
 * and then calls one draw method chosen by gameState. Those methods both draw and move the game on
 * by calling setState, which frees the old screen's images, loads or prepares the next screen and
 * restarts timer channels 0 and 1. Assets load on a separate thread that starts on entering state
 * 2. A spin runs from state 4 through states 6 and 5 to evaluateSpin, then on to payout, gamble or
 * bonus states, and back to 4, where any win drains into the static coins count.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
    implements Runnable, AnimationData
{

    /**
     * Quarter-period table read from resource "/0". sineAt and cosineAt mirror and negate it over
     * a period of four times its length. Callers divide the results by sineScale, so a table value
     * equal to sineScale scales to the full radius or speed they multiply by.
     */
    private static int waveTable[] = null;
    private static int sineScale = 0;
    // settle offsets applied while a reel comes to rest
    private static final int settleOffsets[] = {
        0, -1, -2, -1, 0, 3
    };
    /**
     * Indexed by a positive bounceStep as it counts down to 0: the hop after a catch or hit.
     */
    private static final int bounceOffsets[] = {
        0, 1, 1, 2, 3, 2
    };
    /**
     * Indexed by -bounceStep, which starts at -7 after a bad catch and counts up to 0.
     */
    private static final int bounceOrder[] = {
        0, 1, 2, 4, 6, 7, 5, 3
    };
    /**
     * Index 0 is a 128 by 1 gradient drawn along the top and bottom edges, and index 1 is a 1 by
     * 160 gradient drawn down the left and right edges. Both are built by makeGradient in
     * loadAssets.
     */
    private Image borderStrips[];
    private Image rightLabel;
    private Image headerImages[];
    private Image catcherImages[];
    private Image targetImages[];
    private Image progressFill;
    private Image titleImage;
    private Image activeFrames[];
    private Image arrowLeft;
    private Image arrowRight;
    /**
     * The first index is the blur level 0-2, chosen by reelBlur, and the second is the symbol
     * 0-10. Level 0 comes from resource "/0". Levels 1 and 2 are blurImage copies of radius 4 and
     * 8, so they are 8 and 16 pixels taller.
     */
    private Image symbolLevels[][];
    private Image background;
    private Image digitFont;
    private Image digitShadow;
    private Image digitOrange;
    private Image digitRed;
    /**
     * Offscreen 121 by 63 copy of the reel window, drawn at (4, 42). Reels are rendered into it
     * when a spin ends, so later screens can show and dim a frozen result without redrawing the
     * reels.
     */
    private Image boardBuffer;
    private Graphics boardGraphics;
    private Image loseImage;
    private Image hintImage;
    private Image hintImageAlt;
    private Image cardImage;
    private Image digitSheet;
    private Image bottomRowImages[];
    private Image payoutImages[];
    private Image marker;
    private Image bonusSymbolImages[];
    private Image titleLogo;
    private Image gameBackground;
    private Image scoreBoard;
    private Image doorImages[];
    private Image cursorImage;
    private Image badItemImage;
    /**
     * Source and tinted copies of the card strip built by renderCard. tintCard fills pixelsOut
     * from pixels on each frame, and drawCard blits it. They are allocated once, so every card
     * strip must have the same size.
     */
    private int pixels[];
    private int pixelsOut[];
    private Image collectButtonImages[];
    private Image gambleButtonImages[];
    private Image gambleButtonFade[];
    private Image collectButtonFade[];
    /**
     * Four-frame fades made by blendFrames from the spin button's image sets 9 and 4. activeFrames
     * points at one of these, or at a fade built for the selected button, and drawButtons cycles
     * the highlighted button through it.
     */
    private Image frameA[];
    private Image frameB[];
    private Image tileImage;
    private Image tileHalfA;
    private Image tileHalfB;
    private Image topImage;
    private Image sideImage;
    private Image sideImageAlt;
    /**
     * Per reel, a pixel offset along the strip in 0..reelLength-1. position / reelStep is the
     * strip index at the centre row, and position % reelStep is the scroll within one symbol, as
     * read by drawReelRow and evaluateSpin.
     */
    private int reelPositions[];
    private int reelStartPositions[];
    private int reelTargets[];
    /**
     * Total strip height in pixels, 64 * reelStep, where reelStep is one symbol's height plus a
     * two-pixel gap.
     */
    private int reelLength;
    private int reelStep;
    private int reelWidth;
    /**
     * Per-reel blur level, used as the first index of symbolLevels: 0 is sharp, and 1 and 2 are
     * increasingly blurred while the reel spins fast.
     */
    private int reelBlur[];
    private int settleSteps[];
    /**
     * Four timer channels, updated by updateFrameTimers on each paint. Channels 0 and 1 restart on
     * every setState, and channel 1 also restarts for phases inside a state. Channel 2 restarts on
     * each key press, so frameTime[2] is the time since the last press.
     */
    private long frameStart[];
    private long frameCurrent[];
    private long framePrev[];
    private int frameCount[];
    private int frameTime[];
    private int frameDelta[];
    /**
     * Countdown used by fireConfirmed. It is 200 after a fire press, above 0 inside the confirm
     * window, negative once fire has been held past the window, and 0 when disarmed. setState
     * clears it.
     */
    private int fireConfirmTimer;
    /**
     * Set by keyReleased. paint acts on it and then clears all key fields at the end of that
     * frame.
     */
    private static boolean releasePending = false;
    private int lastKeyCode;
    private int gameAction;
    /**
     * 0 means no key, 1 pressed since the last paint, and 2 still held. keyPressed sets 1 and
     * paint turns it into 2 after drawing, so a press counts as new in exactly one paint.
     */
    private int keyState;
    /**
     * State of the multiplicative generator in nextRandom. It starts at -1. Java's remainder keeps
     * the dividend's sign and every product stays within int range, so the seed stays negative or
     * zero.
     */
    private static int randomSeed = -1;
    /**
     * Seeded from the clock in loadAssets and used for reel targets, prizes and lamp choices, so
     * those calls need the assets to be loaded first.
     */
    private static Random random = null;
    /**
     * Screen number that paint dispatches on. Change it only through setState, which pairs each
     * entry with its set-up and each exit with its tear-down.
     */
    public int gameState;
    public static GameCanvas instance;
    /**
     * Set by setState and hideNotify. Screens that draw the static machine parts only once repaint
     * them while this is true, then clear it.
     */
    private boolean needsRedraw;
    public static boolean assetsLoaded = false;
    /**
     * Progress counter. readImage increments it for each image and loadAssets after each load
     * phase, and loadAssets resets it to 0 at the start.
     */
    public static int loadStep = 0;
    /**
     * Fireworks particles, each an int[14]. Slots 0-2 hold position x, y, z and 3-5 velocity, in
     * 1/1024 units. 6-8 hold the velocity pull, 9 the response divisor, 10 the drag, 11 the life
     * left in ms, 12 is 0 for a shell or 1 for a spark, and 13 is the RGB colour.
     */
    private Vector particles;
    /**
     * ARGB pixels of each sharp symbol image plus sideImageAlt, built on entering state 24.
     * spawnBurst reads each one as a 19 by 19 grid, so these images need at least 361 pixels.
     */
    private int hitMaps[][];
    /**
     * Height in pixels hidden from the top of progressFill by drawFrame. It grows from 0 to the
     * full height over the bonus game's time limit.
     */
    private int progressHeight;
    private int hitTargetIndex;
    /**
     * Catch game hardness. Each good catch adds 1 and each bad item adds 40, and the value is
     * capped at 50 on every frame. Higher values lower the push from a key and weaken the damping
     * of catcherSpeed.
     */
    private int difficulty;
    private int catcherSpeed;
    /**
     * Catcher offset from the centre in 1/10000 pixel. drawCatchResult reads it, so the catcher
     * stays where the game ended.
     */
    private int catcherX;
    /**
     * Selected door 0, 1 or 2, drawn at x 24, 64 and 104.
     */
    private int doorIndex;
    /**
     * Bonus bit (256, 512 or 1024) of the symbol evaluateSpin found on reel 2, or 0. drawWinResult
     * picks the door, target or catch game from it.
     */
    private int symbolBit;
    /**
     * Positive values index bounceOffsets and negative values index bounceOrder. The catch game
     * steps it toward 0 once per paint.
     */
    private int bounceStep;
    /**
     * Step of the payout animation in drawSymbolMeterFrame; 0 when idle.
     */
    private int winAnimStep;
    /**
     * Target game shot: 0 while aiming, 1 in flight, 2 while a hit is shown.
     */
    private int shotState;
    /**
     * Reverses the direction of the aim sweep after each miss or hit.
     */
    private boolean aimMirrored;
    /**
     * Catch game items, each a long[4]: 1 for a bad item or 0 for a good one, the x centre, the
     * spawn time in ms, and the last drawn y, which is used to detect crossing the catch line.
     */
    private Vector fallingItems;
    /**
     * Shot position and velocity relative to (64, -2), scaled by sineScale, so dividing by
     * sineScale gives pixels.
     */
    private int shotPos[];
    private int shotVel[];
    /**
     * Targets left in the throwing game, each an int[3] of x, y and prize.
     */
    private Vector targets;
    /**
     * Multiplier per pay line from the last spin, or 0. drawGambleOffer multiplies the active
     * lines' sum by the coin value.
     */
    private int linePayouts[];
    private int coinIndex;
    /**
     * Set when the stake has been chosen or confirmed. drawSlots blinks the bet until it is set
     * and starts the spin once it is.
     */
    private boolean stakeConfirmed;
    private int lineCountIndex;
    /**
     * The same for the line count: drawSlots blinks the active pay lines until it is set.
     */
    private boolean linesConfirmed;
    /**
     * Part of the bet still to take from coins. drawSlots takes it a quarter at a time, or all at
     * once on a confirmed fire.
     */
    private int pendingBet;
    /**
     * Win of the current round. State 4 banks it into coins gradually, and leaving state 4 or
     * opening the menu banks the rest at once.
     */
    private int roundWin;
    /**
     * Lamp animation sequences, each an index into AnimationData.FRAMES. winLampSequence is 1 or 5
     * on win screens, and lampSequence is 0, 3 or 4 otherwise.
     */
    private int winLampSequence;
    private int lampSequence;
    /**
     * Free spins left. A bonus symbol sets it to 10, and each entry to state 6 decrements it.
     * While it is above 0, drawSlots keeps bonus symbols off reel 2.
     */
    private int freeSpins;
    /**
     * Current value per lamp. It is kept between paints because drawLamps only applies the entries
     * whose time has come.
     */
    private int lampStates[];
    /**
     * true when the gamble choice is highlighted in state 12, false for collect.
     */
    private boolean gambleChosen;
    /**
     * The sign gives the side the gamble light is on, and the magnitude the paints left before it
     * switches. drawWinResult treats any non-zero value as a gamble just won.
     */
    private int gambleSide;
    /**
     * Gambles won in this round. drawCounter stacks one arrow pair per win, and a fifth win leads
     * to state 20.
     */
    private int doublings;
    /**
     * Player balance, persisted by saveSettings and loadSettings.
     */
    public static int coins;
    /**
     * Stake per spin, lineCounts[lineCountIndex] * coinValues[coinIndex].
     */
    private int betAmount;
    private String errorMessage;
    /**
     * Highlighted button 0-8 on the main menu, laid out as in buttonPositions. loadAssets starts
     * it at 4.
     */
    private int selectedButton;
    /**
     * Image sets per button. Sets 0-3 and 5-8 have five frames and sets 4 and 9 have three.
     * drawButtons never asks the spin button for a frame above 2.
     */
    private Image buttonImages[][];
    /**
     * Top-left corners of the nine buttons. 0-3 and the spin button 4 are on the upper row, 5-8 on
     * the lower. 0-3 pick lineCountIndex 1-4 and 5-8 pick coinIndex 1-4.
     */
    private static final int buttonPositions[][] = {
        {
            40, 110
        }, {
            54, 110
        }, {
            67, 110
        }, {
            79, 110
        }, {
            92, 111
        }, {
            34, 121
        }, {
            51, 121
        }, {
            67, 121
        }, {
            82, 121
        }
    };
    /**
     * Dot patterns for the three-row meter, decoded by drawMeter. Index 20 is the resting pattern.
     * drawSymbolMeterFrame steps through all 46 entries, one every 250 ms, while a line button is
     * highlighted.
     */
    private static final int meterMasks[] = {
        0, 1, 3, 7, 15, 31, 256, 768, 1792, 3840, 
        7936, 65536, 196608, 458752, 983040, 2031616, 1, 3, 1027, 525315, 
        1573891, 16, 24, 1048, 132120, 197656, 1, 513, 262657, 264705, 
        264721, 1048576, 1050624, 1050628, 1051140, 1116676, 1, 513, 1537, 3585, 
        1052161, 16, 2064, 3088, 3600, 69136
    };
    /**
     * Row last used on the main menu, true for the upper one. It decides where left and right go
     * from the spin button.
     */
    private boolean trackUp;
    /**
     * One polyline per pay line, indexed like lineRowOffsets and linePayouts, in board pixels
     * before drawPathLine adds (+8, +48). y 4, 25 and 46 are the top, middle and bottom rows.
     */
    private static final int pathPoints[][][] = {
        {
            {
                0, 25
            }, {
                94, 25
            }
        }, {
            {
                0, 4
            }, {
                94, 4
            }
        }, {
            {
                0, 46
            }, {
                94, 46
            }
        }, {
            {
                0, 50
            }, {
                23, 50
            }, {
                73, 0
            }, {
                94, 0
            }
        }, {
            {
                0, 0
            }, {
                23, 0
            }, {
                73, 50
            }, {
                94, 50
            }
        }, {
            {
                0, 8
            }, {
                13, 8
            }, {
                33, 28
            }, {
                61, 28
            }, {
                81, 8
            }, {
                94, 8
            }
        }, {
            {
                0, 12
            }, {
                14, 12
            }, {
                47, 45
            }, {
                80, 12
            }, {
                94, 12
            }
        }, {
            {
                0, 38
            }, {
                14, 38
            }, {
                47, 5
            }, {
                80, 38
            }, {
                94, 38
            }
        }, {
            {
                0, 42
            }, {
                13, 42
            }, {
                34, 21
            }, {
                60, 21
            }, {
                81, 42
            }, {
                94, 42
            }
        }
    };

    /**
     * Registers the instance that the loader thread runs on and starts in state 1, so the first
     * paint runs drawLoading.
     */
    public GameCanvas()
    {
        trackUp = true;
        fallingItems = new Vector();
        shotPos = new int[2];
        shotVel = new int[2];
        targets = new Vector();
        frameStart = new long[4];
        frameCurrent = new long[4];
        framePrev = new long[4];
        frameCount = new int[4];
        frameTime = new int[4];
        frameDelta = new int[4];
        instance = this;
        gameState = 1;
        setFullScreenMode(true);
    }

    /**
     * Builds a full period of 4 * length from the quarter table. Quadrant 0 reads the table
     * forward, 1 reversed and negated, 2 forward and negated, and 3 reversed. Negative angles are
     * first raised by whole periods.
     */
    private static int sineAt(int angle)
    {
        while(angle < 0) 
            angle += waveTable.length * 4;
        switch((angle / waveTable.length) % 4)
        {
        case 0:
            return waveTable[angle % waveTable.length];

        case 1:
            return -waveTable[(waveTable.length - 1) - (angle % waveTable.length)];

        case 2:
            return -waveTable[angle % waveTable.length];

        case 3:
            return waveTable[(waveTable.length - 1) - (angle % waveTable.length)];
        }
        return 0;
    }

    /**
     * Walks the same table as sineAt, shifted by one quadrant: 0 reversed, 1 forward, 2 reversed
     * and negated, 3 forward and negated.
     */
    private static int cosineAt(int angle)
    {
        while(angle < 0) 
            angle += waveTable.length * 4;
        switch((angle / waveTable.length) % 4)
        {
        case 0:
            return waveTable[(waveTable.length - 1) - (angle % waveTable.length)];

        case 1:
            return waveTable[angle % waveTable.length];

        case 2:
            return -waveTable[(waveTable.length - 1) - (angle % waveTable.length)];

        case 3:
            return -waveTable[angle % waveTable.length];
        }
        return 0;
    }

    /**
     * channel < 0 restarts all four channels; otherwise only that channel restarts.
     */
    private void resetFrameTimers(int channel)
    {
        long l = System.currentTimeMillis();
        if(channel < 0)
        {
            for(int j = 4; j-- > 0;)
            {
                framePrev[j] = frameCurrent[j] = frameStart[j] = l;
                frameTime[j] = frameDelta[j] = 0;
                frameCount[j] = 0;
            }

        } else
        {
            framePrev[channel] = frameCurrent[channel] = frameStart[channel] = l;
            frameTime[channel] = frameDelta[channel] = 0;
            frameCount[channel] = 0;
        }
    }

    /**
     * frameTime is the ms since the channel's reset and frameDelta the ms since the previous
     * paint. Each paint also bumps frameCount, which drives the lamp and stripe animations.
     */
    private void updateFrameTimers()
    {
        long l = System.currentTimeMillis();
        for(int i = 4; i-- > 0;)
        {
            frameCount[i]++;
            framePrev[i] = frameCurrent[i];
            frameCurrent[i] = l;
            frameTime[i] = (int)(frameCurrent[i] - frameStart[i]);
            frameDelta[i] = (int)(frameCurrent[i] - framePrev[i]);
        }

    }

    public final void showError(String s)
    {
        App.exit();
    }

    /**
     * Returns |seed| - 1. From the initial -1, the seed becomes -125, -15625, -1953125, then
     * -244140625 % 2796203 = -870964, so the first results are 124, 15624, 1953124 and 870963.
     * Results are 0 or more unless the seed reaches 0.
     */
    public static final int nextRandom()
    {
        return Math.abs(randomSeed = randomSeed * 125 % 2796203) - 1;
    }

    /**
     * Input is handled before the timers advance and the screen draws, so a state change caused by
     * a key is drawn in the same paint. Any exception in a screen ends the application through
     * showError.
     */
    public final void paint(Graphics g)
    {
        handleInput();
        updateFrameTimers();
        try
        {
            switch(gameState)
            {
            case 1:
                drawLoading(g);
                break;

            case 2:
                drawInfoOrLoader(g);
                break;

            case 23:
                MenuRenderer.paint(g);
                break;

            case 21:
                SlotScreen.paint(g);
                break;

            case 4:
                drawMainMenu(g);
                break;

            case 6:
                drawSlots(g);
                break;

            case 12:
                drawGambleOffer(g);
                break;

            case 9:
                drawPayout(g);
                break;

            case 11:
                drawWinResult(g);
                break;

            case 14:
                drawDoorGame(g);
                break;

            case 10:
                drawLoseScreen(g);
                break;

            case 13:
                drawGamble(g);
                break;

            case 5:
                drawSpinAnimation(g);
                break;

            case 15:
                drawDoorResult(g);
                break;

            case 16:
                drawTargetGame(g);
                break;

            case 17:
                drawTargetResult(g);
                break;

            case 18:
                drawCatchGame(g);
                break;

            case 19:
                drawCatchResult(g);
                break;

            case 20:
                drawDoublingLimit(g);
                break;

            case 24:
                drawFireworks(g);
                break;

            case 7:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 160);
                g.setColor(0);
                g.drawString("Error: " + errorMessage, 0, 0, 20);
                break;
            }
            if(keyState == 1)
                keyState = 2;
            // A release is kept until the end of the paint after it arrives, so fireConfirmed can
            // still see it; then all key fields are cleared.
            if(releasePending)
                clearInput();
            App.frameRendered();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            showError(exception.getMessage());
        }
    }

    /**
     * State 1 applies the resetState defaults first. loadSettings then overwrites only what the
     * saved record holds. Any failure here ends the application.
     */
    private void drawLoading(Graphics g)
    {
        try
        {
            resetState();
            loadSettings();
            MenuData.initMenu();
        }
        catch(Exception exception)
        {
            App.exit();
        }
    }

    /**
     * State 2: until the loader thread sets assetsLoaded, the menu renderer paints; after that,
     * MenuData.start takes over.
     */
    private void drawInfoOrLoader(Graphics g)
    {
        if(!assetsLoaded)
            MenuRenderer.paint(g);
        else
            MenuData.start();
    }

    /**
     * Turns a bursting shell into one spark for each pixel whose alpha is above 96 in a randomly
     * chosen hit map, so the sparks fly out in that picture's shape. j and k tilt the burst in
     * depth by -5..4 per pixel step, and l adds 1 or 2 times a quarter of the squared radius.
     */
    private void spawnBurst(int shell[])
    {
        int i = Math.abs(random.nextInt()) % hitMaps.length;
        int j = nextRandom() % 10 - 5;
        int k = nextRandom() % 10 - 5;
        int l = nextRandom() % 2 + 1;
        for(int j1 = 19; j1-- > 0;)
        {
            for(int k1 = 19; k1-- > 0;)
                if((hitMaps[i][j1 * 19 + k1] >> 24 & 0xff) > 96)
                {
                    int ai1[] = new int[14];
                    ai1[0] = shell[0];
                    ai1[1] = shell[1];
                    ai1[2] = shell[2];
                    ai1[12] = 1;
                    ai1[9] = 3000;
                    ai1[13] = hitMaps[i][j1 * 19 + k1] & 0xffffff;
                    // The pixel's offset from the grid centre (9, 9) sets the spark's spread. For
                    // example, the pixel at column 18, row 9 adds 9 * 11 = 99 whole units per
                    // second to the x velocity.
                    int i1 = k1 - 9;
                    int l1 = j1 - 9;
                    ai1[3] = shell[3] + (i1 * 11 << 10);
                    ai1[4] = shell[4] + (l1 * 11 << 10);
                    ai1[5] = shell[5] + ((l1 * k + i1 * j + (i1 * i1 + l1 * l1) * l / 4) << 10);
                    // Sparks drift downward: with drag 5 their vertical velocity tends to 30720 /
                    // 5 = 6144, which is 6 whole units per second, and they live for 5000 ms.
                    ai1[7] = 30720;
                    ai1[10] = 5;
                    ai1[11] = 5000;
                    particles.addElement(ai1);
                }

        }

    }

    /**
     * Launches a shell from world x 42..105 at y 106 and depth 120, all shifted left by 10 bits;
     * 42 + i << 10 groups as (42 + i) << 10. A sideways speed of 16 - i / 2 leans the shell toward
     * the centre. A depth speed of -16..-9 brings it closer, so its brightness 512 * life /
     * depth^2 rises; at depth 120 with 5000 ms of life it is 177.
     */
    private void spawnShell()
    {
        int ai[] = new int[14];
        int i = nextRandom() % 64;
        ai[0] = 42 + i << 10;
        ai[1] = 108544;
        ai[2] = 122880;
        ai[12] = 0;
        ai[9] = 100000;
        ai[13] = 0xff0000;
        ai[3] = -i / 2 + 16 << 10;
        // Starts moving up at 72..81 units while ai[7] pulls down, so the shell slows and turns.
        // drawFireworks bursts it once ai[4] turns positive.
        ai[4] = -72 - nextRandom() % 160 / 16 << 10;
        ai[5] = nextRandom() % 8 - 16 << 10;
        // With drag 10 and divisor 100000, the vertical pull drives the speed toward 512000. A
        // shell climbing at -73728 therefore gains about 2928 per 50 ms frame.
        ai[7] = 5120000;
        ai[10] = 10;
        ai[11] = 5000;
        particles.addElement(ai);
    }

    /**
     * State 24 advances every particle by the last frame's delta and bursts shells once they start
     * falling. It launches a new shell when the longest remaining life drops under 2000 ms, or now
     * and then when none are left. A fire press restarts the SlotScreen view.
     */
    private void drawFireworks(Graphics g)
    {
        SoundPlayer.play(0);
        int i = frameDelta[0];
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        int j = 0;
        for(int k = 0; k < particles.size(); k++)
        {
            int ai[] = (int[])particles.elementAt(k);
            if(ai[4] > 0 && ai[12] == 0)
            {
                spawnBurst(ai);
                // k-- keeps the loop index on the element that slides into the removed slot.
                particles.removeElementAt(k--);
            } else
            if(ai[11] >= 0)
            {
                if(ai[11] > j)
                    j = ai[11];
                ai[11] -= i;
                // Each velocity eases toward ai[6..8] / ai[10] at a rate of ai[10] * dt / ai[9]
                // per frame, so drag and pull are scaled by the frame's length.
                ai[3] += ((ai[6] - ai[3] * ai[10]) * i) / ai[9];
                ai[4] += ((ai[7] - ai[4] * ai[10]) * i) / ai[9];
                ai[5] += ((ai[8] - ai[5] * ai[10]) * i) / ai[9];
                // Positions advance by velocity * ms / 1000, so velocities are in position units
                // per second.
                ai[0] += ai[3] * i / 1000;
                ai[1] += ai[4] * i / 1000;
                ai[2] += ai[5] * i / 1000;
                if(!drawParticle(g, ai))
                    particles.removeElementAt(k--);
            } else
            {
                particles.removeElementAt(k--);
            }
        }

        if(j < 2000)
            spawnShell();
        if(particles.size() < 1 && nextRandom() % 20 == 0)
            spawnShell();
        // topImage is drawn last so it overlays the sparks.
        g.drawImage(topImage, 0, 0, 20);
        if(keyState == 1)
            SlotScreen.restart();
    }

    /**
     * Projects with focal length 100 around screen point (64, 80): x 74 << 10 at depth 100 << 10
     * lands on column 74. Brightness is 512 * life / depth^2 in whole units, capped at 255.
     * particle[2] >> 10 is a divisor and must not be 0. Returns false when the particle has faded
     * or left the screen, and the caller then removes it.
     */
    private boolean drawParticle(Graphics g, int particle[])
    {
        int i = particle[2] >> 10;
        int j = (512 * particle[11]) / (i * i);
        if(j < 0)
            return false;
        if(j > 0xff)
            j = 0xff;
        int k = (particle[0] - 65536) * 100 / particle[2] + 64;
        int i1 = (particle[1] - 81920) * 100 / particle[2] + 80;
        if(k < 0 || k > 128 || i1 > 160)
            return false;
        int j1 = particle[13];
        int k1 = 0;
        // Scales each colour byte, red at shift 16 down to blue at 0, by brightness / 255. For
        // example, 0xff0000 at brightness 128 becomes 0x800000.
        for(int l1 = 24; (l1 -= 8) >= 0;)
        {
            int i2 = j1 >> l1 & 0xff;
            i2 = (i2 * j) / 0xff;

            if(i2 < 0)
                i2 = 0;
            k1 += (i2 & 0xff) << l1;
        }

        g.setColor(k1);
        // Each particle is a five-pixel plus sign centred on (k, i1).
        g.fillRect(k, i1 - 1, 1, 3);
        g.fillRect(k - 1, i1, 3, 1);
        return true;
    }

    /**
     * Runs the old state's tear-down, then the new state's set-up, then assigns gameState. Input
     * is cleared first, so the key that caused the change does not act again in the new state.
     */
    public final void setState(int newState)
    {
        clearInput();
        switch(gameState)
        {
        // Leaving the main menu banks whatever the payout animation has not yet moved into coins.
        case 4:
            coins += roundWin;
            roundWin = 0;
            winAnimStep = 0;
            break;

        case 21:
            SlotScreen.clearImages();
            break;

        case 23:
            if(newState != gameState)
            {
                if(assetsLoaded)
                    MenuRenderer.show(null, 1);
                MenuData.unload();
            }
            break;

        // Leaving the spin snaps every reel to its target and clears blur, so the board matches
        // what evaluateSpin read.
        case 5:
            for(int j = 5; j-- > 0;)
            {
                reelBlur[j] = 0;
                reelPositions[j] = reelTargets[j];
            }

            break;

        case 12:
            gambleButtonFade = null;
            collectButtonFade = null;
            break;

        case 24:
            hitMaps = null;
            topImage = null;
            sideImageAlt = null;
            break;

        // Bonus art is released in stages through fall-through. States 14, 16 and 18 keep
        // everything when moving to 15, 17 or 19; 14 also keeps it when moving to 17 or 19, and 16
        // when moving to 19. Other moves fall to the release steps: leaving 15 frees the door art
        // and everything below, 17 the target art and the shared art, and 19 only the shared art.
        case 14:
            if(newState == 15)
                break;
            // fall through

        case 16:
            if(newState == 17)
                break;
            // fall through

        case 18:
            if(newState == 19)
                break;
            // fall through

        case 15:
            doorImages = null;
            scoreBoard = null;
            // fall through

        case 17:
            targetImages = null;
            // fall through

        case 19:
            catcherImages = null;
            cursorImage = null;
            badItemImage = null;
            gameBackground = null;
            titleImage = null;
            headerImages = null;
            rightLabel = null;
            progressFill = null;
            titleLogo = null;
            break;
        }
        // Lets the released images be reclaimed before the next state loads its own.
        System.gc();
        Thread.yield();
        fireConfirmTimer = 0;
        switch(newState)
        {
        // State 2 starts the loader thread, whose run calls loadAssets; drawInfoOrLoader waits for
        // assetsLoaded.
        case 2:
            (new Thread(instance)).start();
            break;

        // Entering the main menu sets MenuData.continueEnabled and reloads the machine art if a
        // bonus game or the menus released it.
        case 4:
            MenuData.continueEnabled = true;
            loadGameImages();
            break;

        case 5:
            pickLampSequence();
            SoundPlayer.play(9);
            break;

        // A spin uses one free spin if any are left, and queues the full bet in pendingBet for
        // drawSlots to deduct.
        case 6:
            if(freeSpins > 0)
                freeSpins--;
            activeFrames = frameB;
            pendingBet = betAmount;
            break;

        // Win screens choose one of the two win lamp sequences at random.
        case 11:
            if(Math.abs(random.nextInt()) % 2 == 0)
                winLampSequence = 1;
            else
                winLampSequence = 5;
            activeFrames = frameB;
            break;

        // Gamble offer. gambleButtonFade and collectButtonFade are four-frame fades of the two
        // choice buttons, dropped again on leaving state 12.
        case 12:
            pickLampSequence();
            gambleChosen = true;
            gambleButtonFade = blendFrames(gambleButtonImages[0], gambleButtonImages[1], 2);
            collectButtonFade = blendFrames(collectButtonImages[0], collectButtonImages[1], 2);
            activeFrames = frameA;
            renderCard(roundWin);
            break;

        case 13:
            pickLampSequence();
            // Gives -1, 0 or 1; drawGamble turns 0 into a fresh random run.
            gambleSide = random.nextInt() % 2;
            SoundPlayer.play(14);
            activeFrames = frameB;
            break;

        // Losing clears the round's win before the lose screen shows.
        case 10:
            pickLampSequence();
            activeFrames = frameB;
            roundWin = 0;
            SoundPlayer.play(3);
            break;

        case 9:
            if(Math.abs(random.nextInt()) % 2 == 0)
                winLampSequence = 1;
            else
                winLampSequence = 5;
            break;

        case 20:
            renderCard(roundWin);
            if(Math.abs(random.nextInt()) % 2 == 0)
                winLampSequence = 1;
            else
                winLampSequence = 5;
            break;

        case 7:
            App.exit();
            break;

        case 14:
            loadDoorGame();
            break;

        // Bonus result screens play the win sound only for a positive prize, and render the prize
        // card once.
        case 15:
            if(roundWin > 0)
                SoundPlayer.play(13);
            else
                SoundPlayer.play(3);
            renderCard(roundWin);
            break;

        case 16:
            loadTargetGame();
            break;

        case 17:
            if(roundWin > 0)
                SoundPlayer.play(13);
            else
                SoundPlayer.play(3);
            renderCard(roundWin);
            break;

        case 18:
            loadCatchGame();
            break;

        case 19:
            if(roundWin > 0)
                SoundPlayer.play(13);
            else
                SoundPlayer.play(3);
            renderCard(roundWin);
            break;

        // Fireworks skip blocks 0-18 of resource "/2" to read topImage and sideImageAlt, then
        // cache symbol pixels for spawnBurst.
        case 24:
            try
            {
                DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/2"));
                skipBlocks(datainputstream, 19);
                topImage = readImage(datainputstream);
                sideImageAlt = readImage(datainputstream);
                datainputstream.close();
            }
            catch(Exception exception) { }
            hitMaps = new int[symbolLevels[0].length + 1][];
            // k starts at length - 2 because the post-decrement runs before the body. The last
            // slot is filled from sideImageAlt below.
            for(int k = hitMaps.length - 1; k-- > 0;)
            {
                hitMaps[k] = new int[symbolLevels[0][k].getWidth() * symbolLevels[0][k].getHeight()];
                symbolLevels[0][k].getRGB(hitMaps[k], 0, symbolLevels[0][k].getWidth(), 0, 0, symbolLevels[0][k].getWidth(), symbolLevels[0][k].getHeight());
            }

            hitMaps[hitMaps.length - 1] = new int[sideImageAlt.getWidth() * sideImageAlt.getHeight()];
            sideImageAlt.getRGB(hitMaps[hitMaps.length - 1], 0, sideImageAlt.getWidth(), 0, 0, sideImageAlt.getWidth(), sideImageAlt.getHeight());
            particles.removeAllElements();
            spawnShell();
            break;
        }
        // Timers 0 and 1 restart after set-up, so any loading inside setState is not counted in
        // the new screen's frameTime.
        gameState = newState;
        System.gc();
        Thread.yield();
        resetFrameTimers(0);
        resetFrameTimers(1);
        System.gc();
        needsRedraw = true;
    }

    /**
     * Drops the slot machine art that loadGameImages reads, so bonus games and the menus can load
     * their own. loadGameImages reloads it only when background is null.
     */
    private void releaseImages()
    {
        background = null;
        bonusSymbolImages = null;
        tileHalfA = null;
        tileHalfB = null;
        loseImage = null;
        hintImage = null;
        hintImageAlt = null;
        payoutImages = null;
        gambleButtonImages = null;
        collectButtonImages = null;
        boardBuffer = null;
        sideImage = null;
        boardGraphics = null;
        frameA = null;
        frameB = null;
        activeFrames = null;
        System.gc();
    }

    /**
     * Reads resource "/3" in a fixed order that must match its layout, ignoring any read error. It
     * then prepares the highlight fade for the selected button and clears both confirmations, so
     * the next spin shows its blinking previews again.
     */
    private void loadGameImages()
    {
        if(background == null)
            try
            {
                DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/3"));
                background = readImage(datainputstream);
                bonusSymbolImages = readImages(datainputstream, 3);
                tileHalfA = readImage(datainputstream);
                tileHalfB = readImage(datainputstream);
                loseImage = readImage(datainputstream);
                hintImage = readImage(datainputstream);
                hintImageAlt = readImage(datainputstream);
                payoutImages = readImages(datainputstream, 7);
                collectButtonImages = readImages(datainputstream, 2);
                gambleButtonImages = readImages(datainputstream, 2);
                boardBuffer = Image.createImage(121, 63);
                boardGraphics = boardBuffer.getGraphics();
                sideImage = readImage(datainputstream);
                frameA = blendFrames(buttonImages[9][0], buttonImages[9][1], 2);
                frameB = blendFrames(buttonImages[4][0], buttonImages[4][1], 2);
                datainputstream.close();
            }
            catch(Exception exception) { }
        SoundPlayer.stop();
        pickLampSequence();
        // The spin button fades through frameA; any other button fades between its frames 1 and 3.
        if(selectedButton == 4)
            activeFrames = frameA;
        else
            activeFrames = blendFrames(buttonImages[selectedButton][1], buttonImages[selectedButton][3], 2);
        linesConfirmed = false;
        stakeConfirmed = false;
    }

    /**
     * Each block in the resource files is a 16-bit length followed by that many bytes, the same
     * framing readImage uses, so skipping count blocks skips count images.
     */
    public static final void skipBlocks(DataInputStream datainputstream, int count)
        throws IOException
    {
        while(count-- > 0) 
        {
            datainputstream.skip(datainputstream.readShort());
        }
    }

    /**
     * Reads blocks 0-5, 8, 13-15, 17 and 18 of resource "/2". The three bonus loaders share blocks
     * 0-5 and take blocks 6, 7 or 8 as titleLogo. Resets the round's win, items, difficulty and
     * speed.
     */
    private void loadCatchGame()
    {
        releaseImages();
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/2"));
            gameBackground = readImage(datainputstream);
            titleImage = readImage(datainputstream);
            headerImages = readImages(datainputstream, 2);
            rightLabel = readImage(datainputstream);
            progressFill = readImage(datainputstream);
            skipBlocks(datainputstream, 2);
            titleLogo = readImage(datainputstream);
            skipBlocks(datainputstream, 4);
            catcherImages = readImages(datainputstream, 3);
            skipBlocks(datainputstream, 1);
            cursorImage = readImage(datainputstream);
            badItemImage = readImage(datainputstream);
            datainputstream.close();
        }
        catch(Exception exception) { }
        roundWin = 0;
        fallingItems.removeAllElements();
        difficulty = 0;
        catcherSpeed = 0;
    }

    /**
     * Reads blocks 0-5, 7, 14, 16 and 17 of resource "/2", with block 14 as the front target layer
     * and block 16 as the back. Places one target for each x, y pair of a random targetLayouts
     * row, 10 pixels higher, with a prize of 10, 20 or 30 times the coin value, so 20, 40 or 60 at
     * coin value 2.
     */
    private void loadTargetGame()
    {
        releaseImages();
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/2"));
            gameBackground = readImage(datainputstream);
            titleImage = readImage(datainputstream);
            headerImages = readImages(datainputstream, 2);
            rightLabel = readImage(datainputstream);
            progressFill = readImage(datainputstream);
            skipBlocks(datainputstream, 1);
            titleLogo = readImage(datainputstream);
            skipBlocks(datainputstream, 6);
            targetImages = new Image[2];
            targetImages[1] = readImage(datainputstream);
            skipBlocks(datainputstream, 1);
            targetImages[0] = readImage(datainputstream);
            cursorImage = readImage(datainputstream);
            datainputstream.close();
        }
        catch(Exception exception) { }
        roundWin = 0;
        aimMirrored = true;
        shotState = 0;
        targets.removeAllElements();
        int i = Math.abs(random.nextInt()) % targetLayouts.length;
        for(int j = targetLayouts[i].length / 2; j-- > 0;)
        {
            int ai[] = new int[3];
            ai[0] = targetLayouts[i][j * 2 + 0];
            ai[1] = targetLayouts[i][j * 2 + 1] - 10;
            ai[2] = (Math.abs(random.nextInt()) % 3 + 1) * 10 * coinValues[coinIndex];
            targets.addElement(ai);
        }

    }

    /**
     * Reads blocks 0-6 and 9-12 of resource "/2". The round starts with no win and the middle door
     * selected.
     */
    private void loadDoorGame()
    {
        releaseImages();
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/2"));
            gameBackground = readImage(datainputstream);
            titleImage = readImage(datainputstream);
            headerImages = readImages(datainputstream, 2);
            rightLabel = readImage(datainputstream);
            progressFill = readImage(datainputstream);
            titleLogo = readImage(datainputstream);
            skipBlocks(datainputstream, 2);
            doorImages = readImages(datainputstream, 3);
            scoreBoard = readImage(datainputstream);
            datainputstream.close();
        }
        catch(Exception exception) { }
        roundWin = 0;
        doorIndex = 1;
    }

    /**
     * Tiles gameBackground four by four, starting at (2, 2) inside the frame.
     */
    private void drawBackdrop(Graphics g)
    {
        int i = gameBackground.getWidth();
        int j = gameBackground.getHeight();
        for(int k = 4; k-- > 0;)
        {
            for(int i1 = 4; i1-- > 0;)
                g.drawImage(gameBackground, 2 + k * i, 2 + i1 * j, 20);

        }

    }

    /**
     * Shared bonus-game frame: gradient border, title, headers, the time bar, coins and the round
     * win.
     */
    private void drawFrame(Graphics g, int i)
    {
        g.setClip(0, 0, 128, 160);
        g.drawImage(borderStrips[0], 0, 0, 20);
        g.drawImage(borderStrips[1], 0, 0, 20);
        g.drawImage(borderStrips[0], 0, 159, 20);
        g.drawImage(borderStrips[1], 127, 0, 20);
        g.setColor(0);
        g.drawRect(1, 1, 125, 157);
        g.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, 1, 20);
        g.drawImage(titleLogo, (128 - titleLogo.getWidth()) / 2, 2, 20);
        g.drawImage(headerImages[0], 2, 2, 20);
        g.drawImage(headerImages[1], 126 - headerImages[1].getWidth(), 2, 20);
        int j = 4 + headerImages[1].getHeight();
        g.drawImage(rightLabel, (128 - rightLabel.getWidth()) - 3, j, 20);
        // Until three quarters of the time has passed the bar is always drawn; after that it
        // blinks 250 ms on and 250 ms off.
        if(progressHeight < (progressFill.getHeight() * 3) / 4 || frameTime[0] % 500 > 250)
        {
            // The clip starts progressHeight pixels below the bar's top, hiding the part of the
            // fill that time has used.
            g.setClip(0, j + 14 + progressHeight, 128, rightLabel.getHeight());
            g.drawImage(progressFill, (128 - rightLabel.getWidth()) - 1, j + 14, 20);
        }
        drawNumber(g, coins, 5, headerImages[0].getWidth() - 8, headerImages[0].getHeight() - 2, 0);
        drawNumber(g, roundWin, 5, 121, headerImages[0].getHeight() - 2, 0);
    }

    /**
     * State 20 shows the win card over the board for 3 s, or until fire is confirmed, and then
     * returns to the main menu, which pays the win out.
     */
    private void drawDoublingLimit(Graphics g)
    {
        if(keyState != 0 && fireConfirmed())
        {
            setState(4);
            return;
        }
        if(frameTime[0] > 3000)
        {
            setState(4);
            return;
        } else
        {
            drawHud(g);
            drawCard(g, 53, 61);
            return;
        }
    }

    /**
     * State 18 is a 30 s catch game. Left and right drive the catcher, items spawn until 28 s, and
     * the state ends once no items remain after 30 s.
     */
    private void drawCatchGame(Graphics g)
    {
        if(frameTime[0] < 30000)
            progressHeight = (frameTime[0] * progressFill.getHeight()) / 30000;
        else
            progressHeight = progressFill.getHeight();
        if(fallingItems.size() == 0 && frameTime[0] > 30000)
        {
            setState(19);
            return;
        }
        int i = (128 - catcherImages[0].getWidth()) / 2 - 5;
        if(difficulty > 50)
            difficulty = 50;
        // Push per ms from a held key: 20 at difficulty 0 and 5 at 50, since 100 - 71 = 29 and 29
        // * 20 / 100 = 5.
        int j = ((100 - (difficulty * 10) / 7) * 20) / 100;
        // Physics runs in sub-steps shorter than 50 ms, so long frames do not skip damping or item
        // spawns. A 120 ms frame gives k = 3 steps of 40 ms.
        int k = frameDelta[0] / 50 + 1;
        int i1 = frameDelta[0] / k;
        for(; k-- > 0;)
        {
            if(lastKeyCode != 0)
                if(gameAction == LEFT)
                    catcherSpeed -= i1 * j;
                else
                if(gameAction == RIGHT)
                    catcherSpeed += i1 * j;
            // Each sub-step keeps 70% of the speed at difficulty 0 and 90% at difficulty 50, so
            // higher difficulty makes the catcher slide further.
            catcherSpeed = (catcherSpeed * (7000 + (20000 * difficulty) / 500)) / 10000;
            catcherX += catcherSpeed * i1;
            // catcherX is in 1/10000 pixel and is held within i pixels either side of the centre.
            if(catcherX < -10000 * i)
                catcherX = -10000 * i;
            if(catcherX > 10000 * i)
                catcherX = 10000 * i;
            // Each sub-step before 28 s has a one in ten chance of spawning an item. One item in
            // twenty is bad, and x falls in 15..112.
            if(frameTime[0] < 28000 && nextRandom() % 10 == 0)
            {
                long al[] = new long[4];
                al[0] = Math.abs(nextRandom() % 20) != 0 ? 0 : 1;
                al[1] = Math.abs(nextRandom() % 98) + 15;
                al[2] = System.currentTimeMillis();
                fallingItems.addElement(al);
            }
        }

        int l = catcherX / 10000;
        drawBackdrop(g);
        g.setClip(0, 0, 128, 160);
        // catcherImages[0] is drawn before the items and [1] after them, both offset by the bounce
        // tables, so items appear between the two layers.
        if(bounceStep >= 0)
            g.drawImage(catcherImages[0], (128 - catcherImages[0].getWidth()) / 2 + l, 127 + bounceOffsets[bounceStep], 20);
        else
            g.drawImage(catcherImages[0], (128 - catcherImages[0].getWidth()) / 2 + l, 127 + bounceOrder[-bounceStep], 20);
        for(int j1 = fallingItems.size(); j1-- > 0;)
        {
            long al1[] = (long[])fallingItems.elementAt(j1);
            int k2 = (int)(System.currentTimeMillis() - al1[2]);
            // The fall distance grows with the square of age, y = t * t / 20000. An item reaches
            // the catch line at y 137 after about 1655 ms and is dropped once past 160.
            k2 = ((k2 * k2) / 2) / 10000;
            // A catch needs the item to cross y 137 during this paint, with its last y at or above
            // the line and its new y at or below, and to lie within 15 pixels of the catcher's
            // centre. Each item therefore gets one catch test however long the frame.
            if(al1[3] <= 137L && k2 >= 137)
            {
                if(Math.abs((64 + l) - (int)al1[1]) < 15)
                {
                    // A bad item raises difficulty by 40 and starts the longer bounceOrder hop. A
                    // good one pays 5 coin values and raises difficulty by 1.
                    if(al1[0] == 1L)
                    {
                        SoundPlayer.play(16);
                        difficulty += 40;
                        bounceStep = -(bounceOrder.length - 1);
                    } else
                    {
                        SoundPlayer.play(15);
                        difficulty++;
                        roundWin += coinValues[coinIndex] * 5;
                        bounceStep = bounceOffsets.length - 1;
                    }
                    fallingItems.removeElementAt(j1);
                    continue;
                }
            }
            if(k2 > 160)
            {
                fallingItems.removeElementAt(j1);
                continue;
            }
            if(al1[0] == 0L)
            {
                // Good items animate through four 10-pixel cells of cursorImage every 100 ms,
                // offset by 120 ms per index so they do not flash in step.
                int k3 = (frameTime[0] + j1 * 120) / 100 % 4;
                g.setClip((int)al1[1] - 5, k2 - 5, 10, 10);
                g.drawImage(cursorImage, ((int)al1[1] - 5) - k3 * 10, k2 - 5, 20);
            } else
            {
                g.setClip(0, 0, 128, 160);
                g.drawImage(badItemImage, (int)al1[1] - badItemImage.getWidth() / 2, k2 - badItemImage.getHeight() / 2, 20);
            }
            // Stores this paint's y for the next paint's crossing test.
            al1[3] = k2;
        }

        g.setClip(0, 0, 128, 160);
        g.drawImage(catcherImages[2], (128 - catcherImages[2].getWidth()) / 2 + l, 152, 20);
        if(bounceStep >= 0)
            g.drawImage(catcherImages[1], (128 - catcherImages[0].getWidth()) / 2 + l, 127 + bounceOffsets[bounceStep], 20);
        else
            g.drawImage(catcherImages[1], (128 - catcherImages[0].getWidth()) / 2 + l, 127 + bounceOrder[-bounceStep], 20);
        // Steps the bounce toward 0 once per paint, so each hop lasts as many paints as its table
        // has entries.
        if(bounceStep > 0)
            bounceStep--;
        else
        if(bounceStep < 0)
            bounceStep++;
        drawFrame(g, 2);
    }

    /**
     * State 19 draws the catcher below the 160-pixel screen and shows the prize card from 250 to
     * 2750 ms. It returns to the main menu at 3 s, or on a press after 100 ms.
     */
    private void drawCatchResult(Graphics g)
    {
        if(keyState == 1 && frameTime[0] > 100)
        {
            setState(4);
            return;
        }
        drawBackdrop(g);
        int i = catcherX / 10000;
        g.drawImage(catcherImages[2], (128 - catcherImages[2].getWidth()) / 2 + i, 210, 20);
        g.drawImage(catcherImages[0], (128 - catcherImages[0].getWidth()) / 2 + i, 175, 20);
        g.drawImage(catcherImages[1], (128 - catcherImages[0].getWidth()) / 2 + i, 175, 20);
        if(frameTime[0] > 250 && frameTime[0] < 2750)
            drawCard(g, 64, 56);
        else
        if(frameTime[0] > 3000)
        {
            setState(4);
            return;
        }
        drawFrame(g, 2);
    }

    /**
     * State 17 draws the remaining targets and the prize card on the same schedule as the catch
     * result.
     */
    private void drawTargetResult(Graphics g)
    {
        if(keyState == 1 && frameTime[0] > 100)
        {
            setState(4);
            return;
        }
        drawBackdrop(g);
        for(int i = targets.size(); i-- > 0;)
        {
            int ai[] = (int[])targets.elementAt(i);
            g.drawImage(targetImages[1], ai[0], ai[1], 3);
            g.drawImage(targetImages[0], ai[0], ai[1], 3);
        }

        if(frameTime[0] > 250 && frameTime[0] < 2750)
            drawCard(g, 64, 56);
        else
        if(frameTime[0] > 3000)
        {
            setState(4);
            return;
        }
        drawFrame(g, 1);
    }

    /**
     * Ping-pongs between 0 and peak with period 2 * peak; for peak = 3, t = 0..6 gives 0, 1, 2, 3,
     * 2, 1, 0. Expects t >= 0.
     */
    public static final int triangleWave(int t, int peak)
    {
        t %= peak << 1;
        return peak - Math.abs(t - peak);
    }

    /**
     * State 16 is a 30 s throwing game. The aim point sits at 24 * sineAt / sineScale and 24 *
     * cosineAt / sineScale from (64, -2), and fire throws along the current angle. A shot that
     * hits a target adds its prize and removes the target after a 2 s animation.
     */
    private void drawTargetGame(Graphics g)
    {
        drawBackdrop(g);
        if(frameTime[0] < 30000)
            progressHeight = (frameTime[0] * progressFill.getHeight()) / 30000;
        else
            progressHeight = progressFill.getHeight();
        int i = -10;
        int j = -10;
        int k = -10;
        int i1 = -10;
        int j1 = 0;
        if(shotState == 0)
        {
            int k1;
            // For the first length / 2 ticks of 10 ms the angle rises from 0 and the cursor holds
            // frame 2. After that it swings between length / 2 and 3 * length / 2 through
            // triangleWave, and only then may a shot start.
            if(frameTime[1] / 10 < waveTable.length / 2)
            {
                k1 = frameTime[1] / 10;
                j1 = 1;
            } else
            {
                k1 = triangleWave(frameTime[1] / 10 - waveTable.length / 2, waveTable.length) + waveTable.length / 2;
            }
            // Mirroring maps k1 to 2 * length - k1, which runs the swing over the same range in
            // reverse.
            if(aimMirrored)
                k1 = waveTable.length * 2 - k1;
            i = (sineAt(k1) * 24) / sineScale;
            j = (cosineAt(k1) * 24) / sineScale;
            if(lastKeyCode != 0)
                if(frameTime[1] / 10 > waveTable.length / 2 && gameAction == FIRE && keyState == 1)
                {
                    // The position keeps the sineScale factor so the flight can add steps smaller
                    // than a pixel. Speed is 100 * table / sineScale pixels per second on each
                    // axis.
                    shotPos[0] = i * sineScale;
                    shotPos[1] = j * sineScale;
                    shotVel[0] = sineAt(k1) * 100;
                    shotVel[1] = cosineAt(k1) * 100;
                    shotState = 1;
                }
        } else
        if(shotState == 1)
        {
            // k and i1 hold the position before this frame's move, for the swept hit test below.
            k = shotPos[0] / sineScale;
            i1 = shotPos[1] / sineScale;
            shotPos[0] += (shotVel[0] * frameDelta[1]) / 1000;
            shotPos[1] += (shotVel[1] * frameDelta[1]) / 1000;
            i = shotPos[0] / sineScale;
            j = shotPos[1] / sineScale;
            // A shot that leaves through the bottom or the sides misses: the aim reverses and
            // channel 1 restarts the sweep.
            if(j > 160 || i < -64 || i > 64)
            {
                aimMirrored = !aimMirrored;
                shotState = 0;
                resetFrameTimers(1);
            }
        }
        i += 64;
        j -= 2;
        k += 64;
        i1 -= 2;
        if(shotState < 2)
        {
            for(int l = targets.size(); l-- > 0;)
            {
                int ai[] = (int[])targets.elementAt(l);
                g.drawImage(targetImages[0], ai[0], ai[1], 3);
            }

            for(int i2 = targets.size(); i2-- > 0;)
            {
                int ai1[] = (int[])targets.elementAt(i2);
                g.drawImage(targetImages[1], ai1[0], ai1[1], 3);
                if(shotState == 1)
                {
                    // The hit line lies a quarter of the target's height above its centre, with a
                    // half-width of 3/8 of its width. A shot hits if this frame's move crossed the
                    // line and either end of the move lies within that half-width, so fast shots
                    // cannot pass through.
                    int l1 = ai1[1] - targetImages[0].getHeight() / 4;
                    int l2 = (targetImages[0].getWidth() * 3) / 8;
                    if(j >= l1 && i1 <= l1 && (Math.abs(i - ai1[0]) < l2 || Math.abs(k - ai1[0]) < l2))
                    {
                        roundWin += ai1[2];
                        bounceStep = bounceOffsets.length - 1;
                        shotState = 2;
                        hitTargetIndex = i2;
                        resetFrameTimers(1);
                        SoundPlayer.play(15);
                    }
                }
            }

            if(shotState == 1)
            {
                int j2 = frameTime[1] / 50 % 4;
                g.setClip(i - 5, j - 5, 10, 10);
                g.drawImage(cursorImage, (i - 5) - j2 * 10, j - 5, 20);
                g.setClip(0, 0, 128, 160);
            }
        } else
        {
            // While a hit is shown, the hit target hops through bounceOffsets. Its prize then
            // rises for 750 ms while the target blinks until 1500 ms. The target is removed at
            // 2000 ms, when aiming resumes in the other direction.
            for(int j3 = targets.size(); j3-- > 0;)
            {
                int ai2[] = (int[])targets.elementAt(j3);
                if(j3 == hitTargetIndex)
                {
                    if(frameTime[1] > 2000)
                    {
                        aimMirrored = !aimMirrored;
                        targets.removeElementAt(hitTargetIndex);
                        shotState = 0;
                        resetFrameTimers(1);
                        continue;
                    }
                    if(bounceStep > 0)
                    {
                        int j4 = bounceOffsets[bounceStep--];
                        g.drawImage(targetImages[0], ai2[0], ai2[1] + j4, 3);
                        g.drawImage(targetImages[1], ai2[0], ai2[1] + j4, 3);
                        continue;
                    }
                    if(frameTime[1] < 1500)
                    {
                        int k3 = ai2[1] - (100 * frameTime[1]) / 1250;
                        if(frameTime[1] < 500 || frameTime[1] % 500 > 250)
                        {
                            g.drawImage(targetImages[0], ai2[0], ai2[1], 3);
                            g.drawImage(targetImages[1], ai2[0], ai2[1], 3);
                        }
                        if(frameTime[1] < 750)
                            drawDigits(g, ai2[2], ai2[0], k3);
                        g.setClip(0, 0, 128, 160);
                    }
                } else
                {
                    g.drawImage(targetImages[0], ai2[0], ai2[1], 3);
                    g.drawImage(targetImages[1], ai2[0], ai2[1], 3);
                }
            }

        }
        drawFrame(g, 1);
        if(shotState == 0)
        {
            int i3;
            if(j1 == 0)
                i3 = frameTime[1] / 50 % 4;
            else
                i3 = 2;
            g.setClip(i - 5, j - 5, 10, 10);
            g.drawImage(cursorImage, (i - 5) - i3 * 10, j - 5, 20);
            g.setClip(0, 0, 128, 160);
        }
        // An emptied field ends the game at once. Otherwise the game ends at 30 s unless a hit is
        // still animating.
        if(targets.size() == 0)
        {
            setState(17);
            return;
        }
        if((frameTime[0] > 30000 || targets.size() == 0) && shotState != 2)
            setState(17);
    }

    /**
     * State 15 opens the chosen door, image 2 for a prize and image 1 otherwise, and floats the
     * prize 50 pixels upward during the first 500 ms. It then shows the card from 1 to 3 s.
     */
    private void drawDoorResult(Graphics g)
    {
        if(keyState == 1 && frameTime[0] > 100)
        {
            setState(4);
            return;
        }
        drawBackdrop(g);
        g.drawImage(scoreBoard, (128 - scoreBoard.getWidth()) / 2, 98, 20);
        for(int i = 3; i-- > 0;)
            if(i == doorIndex)
                g.drawImage(doorImages[roundWin <= 0 ? 1 : 2], 64 + (i - 1) * 40, 104, 3);
            else
                g.drawImage(doorImages[0], 64 + (i - 1) * 40, 104, 3);

        if(frameTime[0] < 500 && roundWin > 0)
        {
            drawDigits(g, roundWin, 64 + (doorIndex - 1) * 40, 100 - (50 * frameTime[0]) / 500);
        } else
        if(frameTime[0] > 1000 && frameTime[0] < 3000)
            drawCard(g, 64, 56);
        else
        if(frameTime[0] >= 3000)
        {
            setState(4);
            return;
        }
        drawFrame(g, 0);
    }

    /**
     * State 14: left and right move between the three doors. Fire after 500 ms sets a prize of 5,
     * 10, 15 or 20 coin values and opens the result. Letting 5 s pass opens the result with no
     * prize.
     */
    private void drawDoorGame(Graphics g)
    {
        if(lastKeyCode != 0)
            if(gameAction == FIRE && keyState == 1 && frameTime[0] > 500)
            {
                roundWin = ((Math.abs(random.nextInt()) % 4 + 1) * 5) * coinValues[coinIndex];
                setState(15);
                return;
            }
            else
            if(gameAction == LEFT && keyState == 1)
            {
                if(doorIndex > 0)
                    doorIndex--;
            } else
            if(gameAction == RIGHT && keyState == 1 && doorIndex < 2)
                doorIndex++;
        if(frameTime[0] < 5000)
            progressHeight = (frameTime[0] * progressFill.getHeight()) / 5000;
        else
            progressHeight = progressFill.getHeight();
        drawBackdrop(g);
        g.drawImage(scoreBoard, (128 - scoreBoard.getWidth()) / 2, 98, 20);
        for(int i = 3; i-- > 0;)
            if(i == doorIndex)
                g.drawImage(doorImages[1], 64 + (i - 1) * 40, 104, 3);
            else
                g.drawImage(doorImages[0], 64 + (i - 1) * 40, 104, 3);

        drawFrame(g, 0);
        if(frameTime[0] > 5000)
            setState(15);
    }

    /**
     * Each won gamble adds a left and a right arrow, 8 pixels higher each time, starting from y
     * 94. During a gamble the lit side shows one level above the stack.
     */
    private void drawCounter(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        for(int i = doublings; i-- > 0;)
        {
            g.drawImage(arrowLeft, 112, 102 - 8 * (i + 1), 20);
            g.drawImage(arrowRight, 118, 102 - 8 * (i + 1), 20);
        }

        g.setClip(0, 0, 128, 160);
        if(gambleSide > 0)
            g.drawImage(arrowRight, 118, 102 - 8 * (doublings + 1), 20);
        else
        if(gambleSide < 0)
            g.drawImage(arrowLeft, 112, 102 - 8 * (doublings + 1), 20);
    }

    /**
     * State 13 gamble: the light alternates sides, staying 1..5 frames on each. Fire while it is
     * on the right (gambleSide > 0) loses the win via state 10; on the left it doubles roundWin
     * and returns to state 11.
     */
    private void drawGamble(Graphics g)
    {
        if(lastKeyCode != 0 && frameTime[0] > 100)
            if(keyState == 1 && gameAction == FIRE)
            {
                if(gambleSide > 0)
                    setState(10);
                else
                {
                    roundWin *= 2;
                    SoundPlayer.play(12);
                    setState(11);
                }
                return;
            }
        drawHud(g);
        drawCard(g, 55, 61);
        drawCounter(g);
        g.drawImage(marker, 110, 43, 20);
        // Moves gambleSide one step toward 0, and on reaching 0 jumps to 1..5 on the other side.
        // For example, 2 goes to 1, then 0, then -1..-5. A starting 0 becomes -1.
        int i = gambleSide >= 0 ? 0 : 1;
        gambleSide += i != 0 ? 1 : -1;
        if(gambleSide == 0)
        {
            gambleSide = Math.abs(random.nextInt() % 5) + 1;
            if(i == 0)
                gambleSide = -gambleSide;
        }
    }

    /**
     * State 12: when roundWin is 0, as after a line win, it is rebuilt as the sum of the active
     * linePayouts times the coin value; payouts 5, 0 and 3 at coin value 2 give 16. Any arrow
     * toggles between collect and gamble. A confirmed fire either collects into the main menu or
     * starts the gamble.
     */
    private void drawGambleOffer(Graphics g)
    {
        if(roundWin == 0)
            for(int i = lineCounts[lineCountIndex]; i-- > 0;)
            {
                roundWin += linePayouts[i] * coinValues[coinIndex];
                renderCard(roundWin);
            }

        if(lastKeyCode != 0 && frameTime[0] > 100)
        {
            if((gameAction == UP || gameAction == LEFT || gameAction == DOWN || gameAction == RIGHT) && keyState == 1)
            {
                SoundPlayer.play(4);
                if(gambleChosen)
                    activeFrames = frameB;
                else
                    activeFrames = frameA;
                gambleChosen = !gambleChosen;
            } else
            if(fireConfirmed())
            {
                SoundPlayer.play(1);
                if(!gambleChosen)
                    setState(4);
                else
                    setState(13);
                return;
            }
        }
        drawHud(g);
        if(frameTime[0] % 500 > 250)
            g.drawImage(marker, 110, 43, 20);
        drawCounter(g);
        // The chosen button fades through its four frames, stepping every 100 ms through 0, 1, 2,
        // 3, 2, 1, a 600 ms cycle.
        int j = triangleWave((frameTime[0] * 4) / 400, 3);
        if(!gambleChosen)
        {
            g.drawImage(collectButtonFade[j], 30, 88, 3);
            g.drawImage(gambleButtonImages[0], 80, 88, 3);
        } else
        {
            g.drawImage(gambleButtonFade[j], 80, 88, 3);
            g.drawImage(collectButtonImages[0], 30, 88, 3);
        }
        drawCard(g, 55, 61);
    }

    /**
     * State 11 waits for a confirmed fire after 500 ms, or for 2750 ms. A non-zero gambleSide
     * marks a gamble just won and counts a doubling. A fifth doubling leads to state 20, a bonus
     * symbol to its game, and anything else to the gamble offer.
     */
    private void drawWinResult(Graphics g)
    {
        boolean flag = false;
        if(lastKeyCode != 0 && frameTime[0] > 500 && fireConfirmed())
            flag = true;
        if(frameTime[0] > 2750)
            flag = true;
        if(flag)
        {
            if(gambleSide != 0)
            {
                gambleSide = 0;
                doublings++;
            }
            if(doublings > 4)
                setState(20);
            else
            if(symbolBit == 256)
                setState(14);
            else
            if(symbolBit == 512)
                setState(16);
            else
            if(symbolBit == 1024)
                setState(18);
            else
                setState(12);
            return;
        }
        drawHud(g);
        drawCounter(g);
        if(frameTime[0] < 2250)
        {
            if(gambleSide != 0)
                g.drawImage(hintImage, 30, 48, 20);
            // The result image shows from 500 to 750 ms, then again from 1000 ms until it hides at
            // 2250 ms.
            if((frameTime[0] - 250) % 500 > 250 || frameTime[0] > 1000)
                if(gambleSide != 0)
                    g.drawImage(hintImageAlt, 30, 48, 20);
                else
                if(symbolBit == 256)
                    g.drawImage(bonusSymbolImages[0], 30, 48, 20);
                else
                if(symbolBit == 512)
                    g.drawImage(bonusSymbolImages[1], 30, 48, 20);
                else
                if(symbolBit == 1024)
                    g.drawImage(bonusSymbolImages[2], 30, 48, 20);
                else
                    g.drawImage(hintImage, 30, 48, 20);
        }
    }

    /**
     * Redraws the static machine only when needsRedraw is set. Every paint then refreshes the
     * frozen board, the buttons and the lamp strip above y 23.
     */
    private void drawHud(Graphics g)
    {
        if(needsRedraw)
        {
            g.drawImage(background, 0, 0, 20);
            g.drawImage(sideImage, 128, 160, 40);
            g.drawImage(bottomRowImages[bottomRowImages.length - 1], 17, 124, 20);
            drawMeter(g, 20);
            drawAllButtons(g);
            drawNumber(g, betAmount, 2, 118, 35, 0);
            drawNumber(g, coins, 6, 74, 35, 0);
            needsRedraw = false;
        }
        g.setClip(0, 0, 128, 160);
        g.drawImage(boardBuffer, 4, 42, 20);
        drawButtons(g, true);
        g.setClip(21, 0, 135, 23);
        g.drawImage(background, 0, 0, 20);
        if(gameState == 9 || gameState == 20 || gameState == 11)
            drawLamps(g, winLampSequence, frameCount[0] / 2 % AnimationData.FRAME_COUNTS[winLampSequence]);
        else
            drawLamps(g, lampSequence, frameCount[0] / 2 % AnimationData.FRAME_COUNTS[lampSequence]);
    }

    // darkens the board image to half brightness and frames it
    private void dimBoard()
    {
        // Masking with 0xfefefe before the shift halves each channel without a low bit spilling
        // into the next, so 0x80ff40 becomes 0x407f20. The mask also zeroes alpha, which drawRGB
        // ignores because processAlpha is false.
        boardGraphics.setClip(0, 0, 103, 63);
        int ai[] = new int[103 * 63];
        boardBuffer.getRGB(ai, 0, 103, 0, 0, 103, 63);
        for(int i = ai.length; i-- > 0;)
            ai[i] = (ai[i] & 0xfefefe) >> 1;

        boardGraphics.drawRGB(ai, 0, 103, 0, 0, 103, 63, false);
        // The frame is drawn after dimming, so it keeps full brightness.
        boardGraphics.setColor(15243533);
        boardGraphics.drawRect(0, 1, 102, 61);
    }

    /**
     * State 9 blinks the winning lines for 1 s, then dims the board and moves to state 11. A
     * confirmed fire after 500 ms goes straight to the gamble offer.
     */
    private void drawPayout(Graphics g)
    {
        if(lastKeyCode != 0 && frameTime[0] > 500 && fireConfirmed())
        {
            dimBoard();
            setState(12);
        }
        drawHud(g);
        if(frameTime[0] < 1000)
        {
            for(int i = lineCounts[lineCountIndex]; i-- > 0;)
                if(frameTime[0] % 500 > 250 && linePayouts[i] > 0)
                    drawPathLine(g, i);

        } else
        {
            dimBoard();
            setState(11);
        }
    }

    /**
     * State 10 shows loseImage on the same blink schedule as the win result. It returns to the
     * main menu after 2.5 s or on a confirmed fire.
     */
    private void drawLoseScreen(Graphics g)
    {
        if(lastKeyCode != 0 && frameTime[0] > 500 && fireConfirmed())
            setState(4);
        else
        if(frameTime[0] > 2500)
            setState(4);
        else
        {
            drawHud(g);
            drawCounter(g);
            if((frameTime[0] - 250) % 500 > 250 || frameTime[0] > 1000)
                g.drawImage(loseImage, 30, 48, 20);
        }
    }

    /**
     * A bonus symbol (bits 0x700) anywhere in reel 2's three visible rows wins at once and skips
     * line pays. Otherwise each active line reads one symbol per reel, at row offset
     * lineRowOffsets[line][reel], and takes the first payTable row whose masks all match. Returns
     * true if anything won.
     */
    private boolean evaluateSpin()
    {
        boolean flag = false;
        roundWin = 0;
        doublings = 0;
        gambleSide = 0;
        symbolBit = 0;
        // Reel 2's visible rows are strip indexes centre - 1 to centre + 1; at centre index 0 they
        // are 63, 0 and 1.
        int i = ((reelPositions[2] / reelStep - 1) + reelStrips[2].length) % reelStrips[2].length;
        for(int j = 0; j < 3; j++)
        {
            int l1 = (i + j) % reelStrips[2].length;
            if((symbolBits[reelStrips[2][l1]] & 0x700) > 0)
            {
                symbolBit = symbolBits[reelStrips[2][l1]];
                return true;
            }
        }

        int ai[] = new int[5];
        for(int k = lineCounts[lineCountIndex]; k-- > 0;)
        {
            linePayouts[k] = 0;
            for(int i2 = lineRowOffsets[k].length; i2-- > 0;)
            {
                // A row offset of +1 reads the strip index drawn above the centre and -1 the one
                // drawn below, matching the y values in pathPoints.
                int i1 = (reelPositions[i2] / reelStep + lineRowOffsets[k][i2] + reelStrips[i2].length) % reelStrips[i2].length;
                ai[i2] = reelStrips[i2][i1];
            }

            for(int j2 = 0; j2 < payTable.length; j2++)
            {
                boolean flag1 = true;
                for(int j1 = lineRowOffsets[k].length; j1-- > 0;)
                    if((payTable[j2][j1] & symbolBits[ai[j1]]) == 0)
                    {
                        flag1 = false;
                        break;
                    }

                // Worked example with reels showing 6, 7, 6, 5, 3. Symbol 7's bit 128 is in mask
                // 129, but symbol 5's bit 2 fails the four- and five-reel rows, so the row 1, 129,
                // 129, 0xffff, 0xffff pays 5.
                if(flag1)
                {
                    flag = true;
                    linePayouts[k] = payTable[j2][5];
                    break;
                }
            }

        }

        return flag;
    }

    /**
     * State 6 prepares and charges the spin. While lines are unconfirmed it blinks the active
     * lines for 1 s. It then blinks the bet for 750 ms, takes the bet from coins a quarter per
     * paint, picks reel targets and enters state 5. A confirmed fire skips both blinks and charges
     * the whole remaining bet at once.
     */
    private void drawSlots(Graphics g)
    {
        g.drawImage(background, 0, 0, 20);
        g.drawImage(sideImage, 128, 160, 40);
        g.drawImage(bottomRowImages[bottomRowImages.length - 1], 17, 124, 20);
        drawMeter(g, 20);
        drawAllButtons(g);
        g.drawImage(boardBuffer, 4, 42, 20);
        drawNumber(g, coins, 6, 74, 35, 0);
        if(lastKeyCode != 0 && fireConfirmed())
        {
            if(!linesConfirmed)
            {
                if(lineCountIndex == 0)
                {
                    lineCountIndex = 1;
                    betAmount = lineCounts[lineCountIndex] * coinValues[1];
                    pendingBet = betAmount;
                }
                resetFrameTimers(1);
                linesConfirmed = true;
            }
            if(!stakeConfirmed)
            {
                if(coinIndex == 0)
                {
                    coinIndex = 1;
                    betAmount = lineCounts[lineCountIndex] * coinValues[coinIndex];
                    pendingBet = betAmount;
                }
                resetFrameTimers(1);
                stakeConfirmed = true;
            }
            if(pendingBet > 0)
            {
                coins -= pendingBet;
                pendingBet = 0;
            }
        }
        if(!linesConfirmed)
        {
            if(lineCountIndex == 0)
            {
                lineCountIndex = 1;
                betAmount = lineCounts[lineCountIndex] * coinValues[1];
                pendingBet = betAmount;
            }
            if(frameTime[1] < 1000)
            {
                if(frameTime[1] % 500 > 250)
                    for(int i = lineCounts[lineCountIndex]; i-- > 0;)
                        drawPathLine(g, i);

                drawNumber(g, betAmount, 2, 118, 35, 0);
                return;
            }
            resetFrameTimers(1);
            linesConfirmed = true;
            return;
        }
        if(stakeConfirmed)
        {
            if(pendingBet > 0)
            {
                // A pending 45, for example, is taken as 11, 8, 6, 5, 3, 3, 2, 1, 1, 1, 1 and a
                // final 3.
                int j = pendingBet / 4;
                if(j == 0)
                    j = pendingBet;
                coins -= j;
                pendingBet -= j;
                return;
            }
            drawNumber(g, betAmount, 2, 118, 35, 0);
            for(int k = 5; k-- > 0;)
            {
                // Each target is a whole-symbol stop, a strip index of 0..63 times reelStep, so
                // the reels end aligned.
                reelTargets[k] = Math.abs(random.nextInt() % 64) * reelStep;
                // during free spins the middle reel may not stop on a bonus symbol
                if(k == 2 && freeSpins > 0)
                    do
                    {
                        // Uses the same top-row formula as evaluateSpin, so the check sees the
                        // three rows that reel 2 will show.
                        int l = ((reelTargets[k] / reelStep - 1) + 64) % 64;
                        boolean flag = false;
                        for(int j1 = 0; j1 < 3; j1++)
                        {
                            int i2 = (l + j1) % reelStrips[2].length;
                            if((symbolBits[reelStrips[2][i2]] & 0x700) > 0)
                                flag = true;
                        }

                        if(flag)
                            reelTargets[k] = Math.abs(random.nextInt() % 64) * reelStep;
                        else
                            break;
                    } while(true);
                // Starts one pixel behind the current position, wrapping at reelLength. The
                // animation measures its distance from reelStartPositions.
                reelPositions[k] = reelPositions[k] + reelLength - 1;
                reelPositions[k] %= reelLength;
                reelStartPositions[k] = reelPositions[k];
                // Settle index into settleOffsets, counted down to 0 as the reel comes to rest.
                settleSteps[k] = 5;
            }

            setState(5);
            return;
        }
        if(coinIndex == 0)
        {
            coinIndex = 1;
            betAmount = lineCounts[lineCountIndex] * coinValues[coinIndex];
            pendingBet = betAmount;
        }
        if(frameTime[1] >= 750)
        {
            resetFrameTimers(1);
            stakeConfirmed = true;
            return;
        }
        if(frameTime[1] % 500 > 250)
            drawNumber(g, betAmount, 2, 118, 35, 0);
    }

    private void drawReelsRow(Graphics g)
    {
        drawReelRow(g, 0, 42);
    }

    /**
     * State 5: reel i starts at 200 + 100 * i ms, speeds up for 1700 ms and then runs at constant
     * speed. From 3200 ms a slowing curve places each reel and brings it into its target, where it
     * settles at 4750 + 500 * i ms. At 7400 ms, or on a confirmed fire, the spin ends and is
     * evaluated.
     */
    private void drawSpinAnimation(Graphics g)
    {
        boolean flag = false;
        if(lastKeyCode != 0)
            if(fireConfirmed())
                flag = true;
        // spin easing and stop logic
        for(int i = 5; i-- > 0;)
        {
            if(frameTime[0] < 3200)
            {
                if(frameTime[0] > i * 100 + 200)
                {
                    int j = frameTime[0] - i * 100 - 200;
                    if(j < 1700)
                    {
                        // The distance j * j / 3000 reaches 963 at 1700 ms, at a speed of 2 * 1700
                        // / 3000 = 1.13 pixels per ms. The constant phase below uses the same
                        // speed, 1700 / 1500, so the reel does not jerk. Blur rises at 566 and
                        // 1275 ms.
                        reelPositions[i] = (reelStartPositions[i] + (j * j) / 3000) % reelLength;
                        if(j > 566)
                            reelBlur[i] = 1;
                        if(j > 1275)
                            reelBlur[i] = 2;
                    } else
                    {
                        reelPositions[i] = (reelStartPositions[i] + 963 + ((j - 1700) * 1700) / 1500) % reelLength;
                    }
                }
            } else
            if(frameTime[0] < 7400)
            {
                int k = 4900 - frameTime[0] + i * 500;
                if(4900 - frameTime[0] > -i * 500 + 150)
                {
                    // k counts down to this reel's stop. The position is target + 15 - k * k /
                    // 3000, wrapped, so the reel slows as k falls and reaches target + 8 at k =
                    // 150. Blur drops to 1 and then 0 as k passes 1275 and 850.
                    reelPositions[i] = ((reelLength - ((k * k) / 3000) % reelLength) + reelTargets[i] + 15) % reelLength;
                    if(k < 1416)
                        reelBlur[i] = 2;
                    if(k < 1275)
                        reelBlur[i] = 1;
                    if(k < 850)
                        reelBlur[i] = 0;
                } else
                {
                    // Settles through settleOffsets from index 5 down to 0: +3, 0, -1, -2, -1, 0.
                    reelPositions[i] = reelTargets[i] + settleOffsets[settleSteps[i]];
                    if(settleSteps[i] > 0)
                        settleSteps[i]--;
                    reelBlur[i] = 0;
                }
            } else
            {
                flag = true;
            }
        }

        // On the first paint of the spin the board buffer is cleared to the background, so the
        // last spin's dimmed result does not remain.
        if(needsRedraw)
        {
            g.drawImage(background, 0, 0, 20);
            g.drawImage(sideImage, 128, 160, 40);
            g.drawImage(bottomRowImages[bottomRowImages.length - 1], 17, 124, 20);
            drawMeter(g, 20);
            drawAllButtons(g);
            drawNumber(g, betAmount, 2, 118, 35, 0);
            drawNumber(g, coins, 6, 74, 35, 0);
            boardGraphics.drawImage(background, -4, -42, 20);
            needsRedraw = false;
        }
        drawHud(g);
        drawReelsRow(g);
        if(gameState == 9 || gameState == 20 || gameState == 11)
            drawLamps(g, winLampSequence, frameCount[0] / 2 % AnimationData.FRAME_COUNTS[winLampSequence]);
        else
            drawLamps(g, lampSequence, frameCount[0] / 2 % AnimationData.FRAME_COUNTS[lampSequence]);
        // Ending the spin renders the stopped reels into the board buffer once, so later states
        // can show and dim them. Both confirmations reset, so the next spin shows its previews
        // again.
        if(flag)
        {
            for(int l = 5; l-- > 0;)
            {
                reelBlur[l] = 0;
                reelPositions[l] = reelTargets[l];
            }

            stakeConfirmed = false;
            linesConfirmed = false;
            SoundPlayer.stop();
            boardGraphics.drawImage(background, -4, -42, 20);
            drawReelRow(boardGraphics, -4, 0);
            if(evaluateSpin())
            {
                // A bonus symbol grants 10 free spins and goes through state 11 to its bonus game.
                // A line win goes to the payout screen, and no win goes to the lose screen.
                if(symbolBit != 0)
                {
                    freeSpins = 10;
                    SoundPlayer.play(13);
                    dimBoard();
                    setState(11);
                } else
                {
                    SoundPlayer.play(11);
                    setState(9);
                }
            } else
            {
                dimBoard();
                setState(10);
            }
            return;
        }
        else
        {
            return;
        }
    }

    private void drawAllButtons(Graphics g)
    {
        drawButtons(g, true);
    }

    /**
     * Frame per button: 0 idle, 1 highlighted, 2 highlighted while fire is down, and 3 for the
     * current line-count or coin choice. Outside the main menu every button except the spin button
     * uses frame 4. The highlighted button, unless pressed, cycles through activeFrames instead.
     */
    private void drawButtons(Graphics g, boolean all)
    {
        g.setClip(0, 0, 128, 160);
        for(int i = 9; i-- > 0;)
        {
            if(!all && i != selectedButton)
                continue;
            int j = 0;
            if(selectedButton == i)
            {
                j = 1;
                if(lastKeyCode != 0 && gameAction == FIRE)
                    j = 2;
            }
            if((coinIndex <= 0 ? -1 : coinIndex + 4) == i && j != 2)
                j = 3;
            if(lineCountIndex - 1 == i && j != 2)
                j = 3;
            int l = i;
            // The spin button uses image set 9 in states 4, 12 and 13, and set 4 elsewhere.
            if(i == 4)
                if(gameState == 4 || gameState == 12 || gameState == 13)
                    l = 9;
                else
                    l = 4;
            else
            if(gameState != 4)
                j = 4;
            if(i == selectedButton && j != 2)
            {
                // triangleWave(frameTime / 100, 3) walks frames 0-3 and back every 600 ms.
                g.drawImage(activeFrames[triangleWave((frameTime[0] * 4) / 400, 3)], buttonPositions[i][0], buttonPositions[i][1], 20);
                continue;
            }
            g.drawImage(buttonImages[l][j], buttonPositions[i][0], buttonPositions[i][1], 20);
        }

    }

    /**
     * Cells of tileImage are squares of its height. The main cell plays 0, 1, 2, 3, 2, 1, 0 from
     * its start tick and then hides. Each sparkle shows cell 3 only on its own tick. tick runs
     * 0..79.
     */
    private void drawFloatingIcon(Graphics g, int layout[], int tick)
    {
        int j = tileImage.getHeight();
        int k = layout[0];
        int l = layout[1];
        int i1 = layout[2];
        int l1;
        // iconLayouts[0] starts its main cell at tick 3, so ticks 3-9 show cells 0, 1, 2, 3, 2, 1,
        // 0 and tick 10 gives -1, which hides it. A negative start tick, as in the second layout,
        // never shows the main cell.
        if(i1 >= 0 && (l1 = tick - i1 > 3 ? 6 - (tick - i1) : tick - i1) >= 0)
        {
            g.setClip(k - j / 2, l - j / 2, j, j);
            g.drawImage(tileImage, (k - j / 2) - l1 * j, l - j / 2, 20);
        }
        // Sparkles are the (dx, dy, tick) triples after the first, placed relative to the main
        // cell. The loop stops before index 0.
        for(int k1 = layout.length / 3; k1-- > 1;)
        {
            int j1 = layout[k1 * 3 + 0];
            int i2 = layout[k1 * 3 + 1];
            if(tick == layout[k1 * 3 + 2])
            {
                g.setClip((k + j1) - j / 2, (l + i2) - j / 2, j, j);
                g.drawImage(tileImage, ((k + j1) - j / 2) - j * 3, (l + i2) - j / 2, 20);
            }
        }

    }

    /**
     * Each FRAMES entry is (lamp, or -1 for all lamps; duration; value). Entries apply while frame
     * still covers their duration, so later entries override earlier ones. Each lamp's
     * regions are then painted from tileHalfA (1) or tileHalfB (2), while 0 leaves the background.
     * lampStates has 13 slots, so REGIONS must not hold more lamps.
     */
    private void drawLamps(Graphics g, int sequence, int frame)
    {
        for(int k = 0; k < AnimationData.FRAMES[sequence].length; k++)
        {
            // Subtracting each duration turns the entries into a timeline: with non-negative
            // durations, entry k applies once frame reaches the sum of the durations up to and
            // including it, and every later entry is skipped. For example, with durations 3 and 2
            // at frame 4, 4 - 3 = 1 applies the first entry and 1 - 2 = -1 skips the second.
            if((frame -= AnimationData.FRAMES[sequence][k][1]) < 0)
                continue;
            if(AnimationData.FRAMES[sequence][k][0] < 0)
            {
                for(int j1 = lampStates.length; j1-- > 0;)
                    lampStates[j1] = AnimationData.FRAMES[sequence][k][2];

                continue;
            }
            lampStates[AnimationData.FRAMES[sequence][k][0]] = AnimationData.FRAMES[sequence][k][2];
        }

        for(int l = AnimationData.REGIONS.length; l-- > 0;)
        {
            for(int i1 = AnimationData.REGIONS[l].length; i1-- > 0;)
            {
                // Regions are offset by (15, 1), where tileHalfA and tileHalfB are drawn, so the
                // clip cuts each lamp's area out of the lit image.
                g.setClip(15 + AnimationData.REGIONS[l][i1][0], 1 + AnimationData.REGIONS[l][i1][1], AnimationData.REGIONS[l][i1][2], AnimationData.REGIONS[l][i1][3]);
                if(lampStates[l] == 1)
                    g.drawImage(tileHalfA, 15, 1, 20);
                else
                if(lampStates[l] == 2)
                    g.drawImage(tileHalfB, 15, 1, 20);
            }

        }

        g.setClip(0, 0, 128, 160);
    }

    /**
     * Main menu animation. The bottom row cycles while a coin button is highlighted and the meter
     * while a line button is, and any win drains into coins. Two floating icons sparkle, and the
     * lamps switch to sequence 2 after 5 s without a key press.
     */
    private void drawSymbolMeterFrame(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        if(selectedButton > 4 && selectedButton < 9)
        {
            // With 10 images the index runs from 0 up to 9 and down to -1 over 20 steps of 250 ms,
            // so the row is blank for one step per cycle.
            int i = (bottomRowImages.length - 1) - Math.abs(frameTime[0] / 250 % (bottomRowImages.length * 2) - (bottomRowImages.length - 1));
            if(i >= 0)
                g.drawImage(bottomRowImages[i], 17, 124, 20);
        } else
        {
            g.drawImage(bottomRowImages[bottomRowImages.length - 1], 17, 124, 20);
        }
        if(selectedButton > -1 && selectedButton < 4)
            drawMeter(g, frameTime[0] / 250 % meterMasks.length);
        else
            drawMeter(g, 20);
        if(winAnimStep > 0 || roundWin > 0)
        {
            // winAnimStep stays within 0..13, so payoutImages[winAnimStep / 2] stays inside its
            // seven images. Odd steps move a quarter of roundWin into coins, or all of it when
            // under 4.
            g.drawImage(payoutImages[winAnimStep / 2], 39, 150, 20);
            if(winAnimStep % 2 == 1 && roundWin > 0)
            {
                int k = roundWin / 4;
                if(k == 0)
                    k = roundWin;
                coins += k;
                roundWin -= k;
            }
            // Once the win is paid the step heads to the end: 7 becomes 8 and then 10, then 11,
            // 12, 13 and 14, which resets it to 0. That shows payoutImages 5 and then 6 before
            // stopping. While paying, it loops through 6..11.
            if(roundWin > 0 || winAnimStep < 3)
            {
                winAnimStep++;
                if(winAnimStep > 11)
                    winAnimStep = 6;
            } else
            if(++winAnimStep < 11)
                winAnimStep = 10 + winAnimStep % 2;
            else
            if(winAnimStep > 13)
                winAnimStep = 0;
        }
        // The tick advances every 100 ms over an 8 s cycle, and the second icon runs half a cycle
        // later.
        drawFloatingIcon(g, iconLayouts[0], (frameTime[0] / 100) % 80);
        drawFloatingIcon(g, iconLayouts[1], (frameTime[0] / 100 + 40) % 80);
        if(frameTime[2] > 5000)
            drawLamps(g, 2, frameCount[0] / 2 % AnimationData.FRAME_COUNTS[2]);
        else
            drawLamps(g, lampSequence, frameCount[0] / 2 % AnimationData.FRAME_COUNTS[lampSequence]);
        // A random sound 5-8 plays on the first paint after each multiple of 3900 ms. That is the
        // only paint where the remainder is smaller than the frame delta.
        if(frameTime[0] % 3900 - frameDelta[0] < 0)
            SoundPlayer.play(5 + Math.abs(random.nextInt()) % 4);
    }

    /**
     * Three rows of five single-pixel dots, each lower row one pixel further left. Row r takes
     * bits 8r..8r+4 of meterMasks[mask].
     */
    private void drawMeter(Graphics g, int mask)
    {
        g.setColor(0);
        for(int j = 1, l = 0; l < 3; l++)
        {
            int i1 = 27 + (2 - l);
            int j1 = 113 + l * 2;
            for(int l1 = 0; l1 < 5; l1++)
            {
                if((meterMasks[mask] & j) > 0)
                    g.drawLine(i1, j1, i1, j1);
                i1 += 2;
                j <<= 1;
            }

            j <<= 3;
        }

    }

    /**
     * Defaults for a new player: 100 coins, one line, coin value 1. loadSettings runs after this
     * and replaces them with saved values.
     */
    public final void resetState()
    {
        coins = 100;
        coinIndex = 1;
        stakeConfirmed = false;
        lineCountIndex = 1;
        linesConfirmed = false;
        betAmount = 1;
    }

    /**
     * Confirm test for FIRE. A press arms a 200 ms window. Releasing inside the window returns true
     * on that frame, and holding past it returns true on every frame until release. Any other
     * action disarms it. Each call made while fire is held subtracts frameDelta.
     */
    private boolean fireConfirmed()
    {
        if(gameAction != FIRE)
        {
            fireConfirmTimer = 0;
            return false;
        }
        if(gameAction == FIRE && keyState == 1)
            fireConfirmTimer = 200;
        else
        if(gameAction == FIRE && keyState == 2 && fireConfirmTimer > 0)
        {
            fireConfirmTimer -= frameDelta[0];
            // A timer that reaches exactly 0 is moved to -1, so a hold that ends the window lands
            // in the held state and does not look disarmed.
            if(fireConfirmTimer == 0)
                fireConfirmTimer = -1;
        }
        return gameAction == FIRE && releasePending && fireConfirmTimer > 0 || fireConfirmTimer < 0;
    }

    /**
     * Left and right walk 0..8 through the spin button 4, and up and down switch rows by 5.
     * trackUp records the last row used, so from button 4 left goes to 3 or 8 and right to 0 or 5.
     * Fire on 0-3 sets lineCountIndex, and on 5-8 sets coinIndex. A spin needs a confirmed fire on
     * button 4 after 500 ms in the state.
     */
    private void drawMainMenu(Graphics g)
    {
        if(lastKeyCode != 0)
        {
            // i remembers the button before the move. If it differs afterwards, the move sound
            // plays and a new highlight fade is built; setting i to -1 after a choice forces that
            // rebuild without the sound.
            int i = selectedButton;
            if(gameAction == LEFT && keyState == 1)
            {
                if(selectedButton == 4 && !trackUp)
                    selectedButton = 8;
                else
                if(selectedButton > 0)
                    selectedButton--;
                else
                    selectedButton = 4;
            } else
            if(gameAction == RIGHT && keyState == 1)
            {
                if(selectedButton == 4 && trackUp)
                    selectedButton = 0;
                else
                if(selectedButton < 8)
                    selectedButton++;
                else
                    selectedButton = 4;
            } else
            if(gameAction == UP && keyState == 1)
            {
                if(selectedButton >= 5)
                {
                    trackUp = true;
                    selectedButton -= 5;
                }
            } else
            if(gameAction == DOWN && keyState == 1)
            {
                if(selectedButton < 4)
                {
                    trackUp = false;
                    selectedButton += 5;
                }
            } else
            if(gameAction == FIRE && keyState == 1)
            {
                if(selectedButton == 4)
                {
                    // Arms fireConfirmed on the press paint. The spin starts only from the check
                    // below, once the confirm completes.
                    fireConfirmed();
                }
                else
                if(selectedButton > 4 && selectedButton < 9)
                {
                    SoundPlayer.play(1);
                    coinIndex = selectedButton - 4;
                    // The stake updates at once from the chosen coin and the current lines; coin
                    // value 3 on 5 lines gives 15.
                    betAmount = coinValues[coinIndex] * lineCounts[lineCountIndex != 0 ? lineCountIndex : 1];
                    stakeConfirmed = true;
                    i = -1;
                } else
                if(selectedButton > -1 && selectedButton < 4)
                {
                    SoundPlayer.play(1);
                    lineCountIndex = selectedButton + 1;
                    betAmount = coinValues[coinIndex != 0 ? coinIndex : 1] * lineCounts[lineCountIndex];
                    linesConfirmed = true;
                    i = -1;
                }
            }
            if(fireConfirmed() && frameTime[0] > 500 && selectedButton == 4)
            {
                SoundPlayer.play(1);
                setState(6);
                return;
            }
            if(i != selectedButton)
            {
                if(i >= 0)
                    SoundPlayer.play(4);
                // A button that holds the current choice fades between frames 1 and 3, other
                // buttons between 0 and 1, and the spin button uses frameA.
                if(coinIndex == selectedButton - 4 && selectedButton > 4 && selectedButton < 9 || lineCountIndex == selectedButton + 1 && selectedButton > -1 && selectedButton < 4)
                    activeFrames = blendFrames(buttonImages[selectedButton][1], buttonImages[selectedButton][3], 2);
                else
                if(selectedButton == 4)
                    activeFrames = frameA;
                else
                    activeFrames = blendFrames(buttonImages[selectedButton][0], buttonImages[selectedButton][1], 2);
            }
        }
        // After a redraw request the stopped reels are rendered into the board buffer again, which
        // removes any dimming from the last round.
        if(needsRedraw)
        {
            g.setClip(0, 0, 128, 160);
            boardGraphics.drawImage(background, -4, -42, 20);
            drawReelRow(boardGraphics, -4, 0);
            needsRedraw = false;
        }
        g.setClip(0, 0, 128, 160);
        g.drawImage(background, 0, 0, 20);
        g.drawImage(sideImage, 128, 160, 40);
        drawAllButtons(g);
        g.drawImage(boardBuffer, 4, 42, 20);
        // With a coin button highlighted, the bet field previews the bet that coin would give:
        // steady orange for the current coin, blinking otherwise.
        if(selectedButton > 4 && selectedButton < 9)
        {
            int j = coinValues[selectedButton - 4];
            j *= lineCounts[lineCountIndex != 0 ? lineCountIndex : 1];
            if(coinIndex == selectedButton - 4)
                drawNumber(g, j, 2, 118, 35, 0xff7f00);
            else
            if(frameTime[0] % 500 > 250)
                drawNumber(g, j, 2, 118, 35, 0);
        } else
        {
            drawNumber(g, betAmount, 2, 118, 35, 0);
        }
        // With a line button highlighted, its pay lines blink, or stay lit if that count is
        // already chosen.
        if(selectedButton > -1 && selectedButton < 4)
            if(frameTime[0] % 500 > 250 || lineCountIndex == selectedButton + 1)
                for(int l = lineCounts[selectedButton + 1]; l-- > 0;)
                    drawPathLine(g, l);

        drawNumber(g, coins, 6, 74, 35, 0);
        drawSymbolMeterFrame(g);
    }

    /**
     * Draws the line as a black outline one pixel above and below, then the coloured core. The
     * colour comes from ai[line], so there must be one per pay line.
     */
    private void drawPathLine(Graphics g, int line)
    {
        g.setClip(0, 0, 128, 160);
        int ai[] = {
            504844, 16777215, 47848, 1173729, 12124022, 410545, 16714242, 16504654, 16711896
        };
        g.setColor(0);
        for(int j = pathPoints[line].length - 1; j-- > 0;)
        {
            int k = pathPoints[line][j][0] + 8;
            int k1 = pathPoints[line][j][1] + 48;
            int l1 = pathPoints[line][j + 1][0] + 8;
            int j2 = pathPoints[line][j + 1][1] + 48;
            // Sloped segments draw their upper outline with one end shifted by a pixel. Horizontal
            // segments also get vertical caps at the line's first and last points.
            if(k1 != j2)
            {
                if(k1 > j2)
                    g.drawLine(k, k1 - 2, l1 - 1, j2 - 1);
                else
                    g.drawLine(k + 1, k1 - 1, l1 + 1, j2 - 1);
            } else
            {
                g.drawLine(k, k1 - 1, l1, j2 - 1);
                if(j == 0)
                    g.drawLine(k - 1, k1 - 1, k - 1, k1 + 1);
                if(j + 2 == pathPoints[line].length)
                    g.drawLine(l1 + 1, k1 - 1, l1 + 1, k1 + 1);
            }
            g.drawLine(k, k1 + 1, l1, j2 + 1);
        }

        g.setColor(ai[line]);
        for(int l = pathPoints[line].length - 1; l-- > 0;)
        {
            int i1 = pathPoints[line][l][0] + 8;
            int l1 = pathPoints[line][l][1] + 48;
            int k2 = pathPoints[line][l + 1][0] + 8;
            int l2 = pathPoints[line][l + 1][1] + 48;
            // Sloped segments add a second core line one pixel off, which thickens the slope.
            if(l1 > l2)
                g.drawLine(i1, l1 - 1, k2 - 1, l2);
            else
            if(l1 < l2)
                g.drawLine(i1 + 1, l1, k2 + 1, l2);
            g.drawLine(i1, l1, k2, l2);
        }

    }

    /**
     * Renders the card centred, with value's digits aligned to the bottom, into a strip as wide as
     * the card minus 12 and as tall as digitSheet. Caches the strip's pixels for tintCard; call
     * again whenever the value changes, because drawCard only redraws the cache.
     */
    public final void renderCard(int value)
    {
        Image image = Image.createImage(cardImage.getWidth() - 12, digitSheet.getHeight());
        Graphics g = image.getGraphics();
        g.drawImage(cardImage, image.getWidth() / 2, image.getHeight() / 2, 3);
        drawDigits(g, value, image.getWidth() / 2, image.getHeight());
        // The buffers are made once. Every card strip has the same size because cardImage and
        // digitSheet are assigned only in loadAssets.
        if(pixels == null)
        {
            pixels = new int[image.getWidth() * digitSheet.getHeight()];
            pixelsOut = new int[pixels.length];
        }
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), digitSheet.getHeight());
    }

    /**
     * Draws the card with the value centred on x and its bottom 5 pixels below y, without the
     * stripe effect.
     */
    public final void drawCardWithValue(Graphics g, int x, int y, int value)
    {
        g.drawImage(cardImage, x, y, 3);
        drawDigits(g, value, x, y + 5);
    }

    /**
     * Draws the plain card, then the tinted strip over its centre at (x - width / 2, y - digit
     * height / 2).
     */
    public final void drawCard(Graphics g, int x, int y)
    {
        g.drawImage(cardImage, x, y, 3);
        tintCard();
        int k = cardImage.getWidth() - 12;
        g.drawRGB(pixelsOut, 0, k, x - k / 2, y - digitSheet.getHeight() / 2, k, digitSheet.getHeight(), false);
    }

    // brightens reddish pixels along moving diagonal stripes
    private void tintCard()
    {
        // A pixel lies in a stripe when (frameCount + 2 * width - (x + y)) % 20 is under 5, so 5
        // diagonals in every 20 light up and shift by one on each paint. Only pixels with red >
        // green > blue gain 128 per channel, capped at 255.
        int i = cardImage.getWidth() - 12;
        for(int j = i; j-- > 0;)
        {
            for(int k = digitSheet.getHeight(); k-- > 0;)
                if(Math.abs((frameCount[0] + i * 2 - (j + k)) % 20) < 5)
                {
                    int l = (pixels[k * i + j] >> 16) & 0xff;
                    int i1 = (pixels[k * i + j] >> 8) & 0xff;
                    int j1 = (pixels[k * i + j] >> 0) & 0xff;
                    if(l > j1 && i1 > j1 && l > i1)
                    {
                        l += 128;
                        i1 += 128;
                        j1 += 128;
                        if(l > 0xff)
                            l = 0xff;
                        if(i1 > 0xff)
                            i1 = 0xff;
                        if(j1 > 0xff)
                            j1 = 0xff;
                        // The new value has no alpha byte, which drawRGB ignores because
                        // processAlpha is false.
                        pixelsOut[k * i + j] = (l << 16) + (i1 << 8) + (j1 << 0);
                    } else
                    {
                        pixelsOut[k * i + j] = pixels[k * i + j];
                    }
                } else
                {
                    pixelsOut[k * i + j] = pixels[k * i + j];
                }

        }

    }

    /**
     * Counts decimal digits, with 0 counting as one digit. Expects a value of 0 or more.
     */
    private int countDigits(int value)
    {
        int j = 1;
        for(value /= 10; value > 0; value /= 10)
            j++;

        return j;
    }

    /**
     * Large digits centred on x, with the bottom edge at bottom. Cells are 9 pixels apart, glyph d
     * is at d * 7 in digitSheet, and cell 10 is the minus sign. Values over eight digits are
     * clamped to the largest eight-digit value.
     */
    private void drawDigits(Graphics g, int value, int x, int bottom)
    {
        int l = 0;
        int i1 = x;
        int j1 = 0;
        if(value < 0)
        {
            j1 = 1;
            value = -value;
        }
        int l1;
        if((l1 = countDigits(value)) > 8)
        {
            l1 = 8;
            value = 99999999;
        }
        if(j1 != 0)
            l1++;
        // The l == 0 test draws a single 0 when the value is 0.
        while(value > 0 || l == 0) 
        {
            int j2 = value % 10;
            value /= 10;
            // Digits are placed right to left from the units. For 250 there are three cells: the
            // units sit at x + 6, the tens at x - 3 and the hundreds at x - 12.
            i1 = (x - l * 9 - 7) + (l1 * 9) / 2;
            g.setClip(i1, bottom - 11, 7, 11);
            g.drawImage(digitSheet, i1 - j2 * 7, bottom - 11, 20);
            l++;
        }
        if(j1 != 0)
        {
            i1 -= 9;
            g.setClip(i1, bottom - 11, 7, 11);
            g.drawImage(digitSheet, i1 - 10 * 7, bottom - 11, 20);
        }
    }

    /**
     * Right-aligned number ending at x right, with its bottom edge at bottom, in a field of cells
     * cells 7 pixels apart. Glyph d sits at d * 6 in the digit sheets, and unused cells get
     * digitShadow. Negatives draw in red with a minus bar; a non-zero highlight draws in orange.
     */
    private void drawNumber(Graphics g, int value, int cells, int right, int bottom, int highlight)
    {
        int j1 = 0;
        int k1 = right - 6;
        boolean negative = false;
        int l1 = 0;
        if(value < 0)
        {
            negative = true;
            value = -value;
        }
        j1 = countDigits(value);
        int j2 = 0;
        // numbers wider than the field scroll back and forth on the main menu
        if((j2 = j1 - cells) > 0 && gameState == 4)
        {
            // For example, 7 digits in 6 cells give one extra digit and a 2600 ms cycle. The
            // number holds for 1000 ms, slides 7 pixels over 300 ms, holds for 1000 ms, then
            // slides back over 300 ms.
            int i2 = 300 * j2;
            int i3 = frameTime[0] % ((1000 + i2) * 2);
            if(i3 > 2000 + i2)
            {
                i3 = i2 - (i3 - 2000 - i2);
                l1 = (i3 * j2 * 7) / i2;
            } else
            if(i3 > 1000 + i2)
                l1 = j2 * 7;
            else
            if(i3 > 1000)
            {
                i3 -= 1000;
                l1 = (i3 * j2 * 7) / i2;
            }
        }
        int j3 = 7;
        int k3 = cells * j3 - 1;
        for(j1 = 0; value > 0 || j1 == 0; j1++)
        {
            int j4 = value % 10;
            value /= 10;
            k1 = right - j1 * j3 - 6 + l1;
            // The field clip keeps scrolled digits inside the field's cells.
            g.setClip(right - k3, bottom - 8, k3, 8);
            g.clipRect(k1, bottom - 8, 6, 8);
            if(negative)
                g.drawImage(digitRed, k1 - j4 * 6, bottom - 8, 20);
            else
            if(highlight == 0)
                g.drawImage(digitFont, k1 - j4 * 6, bottom - 8, 20);
            else
                g.drawImage(digitOrange, k1 - j4 * 6, bottom - 8, 20);
        }

        // A negative number gives one cell to the minus bar, so one fewer shadow cell is drawn.
        if(negative)
            cells--;
        // Unused cells to the left get the shadow glyph.
        for(; j1 < cells; j1++)
        {
            k1 = (right - j1 * j3) - 6;
            g.setClip(k1, bottom - 8, 6, 8);
            g.drawImage(digitShadow, k1, bottom - 8, 20);
        }

        if(negative)
        {
            g.setColor(0);
            k1 -= j3;
            g.setClip(k1, bottom - 8, 6, 8);
            g.fillRect(k1 + 1, bottom - 4 - 1, 4, 2);
        }
    }

    /**
     * Draws five reels at offset (dx, dy). For each reel, pos / reelStep is the strip index at the
     * centre and pos % reelStep the pixel offset. Five symbols, from two above to two below, cover
     * the 62-pixel window, and reelBlur picks the blur level.
     */
    private void drawReelRow(Graphics g, int dx, int dy)
    {
        int ai[] = {
            6, 26, 46, 66, 86
        };
        g.setClip(6 + dx, dy + 1, 103, 62);
        for(int i1 = 5; i1-- > 0;)
        {
            int k = reelPositions[i1] / reelStep;
            int l = reelPositions[i1] % reelStep;
            // Symbols are centred on column ai + 9 of each reel, shifted by dx.
            int i2 = (ai[i1] + dx + 9) - reelWidth / 2;
            // j2 runs from 2 down to -2. Higher strip indexes draw higher on screen, so a growing
            // position scrolls the reel downward. Blurred symbols are taller and are centred by
            // their own height.
            for(int j2 = 3; j2-- > -2;)
            {
                Image image = symbolLevels[reelBlur[i1]][reelStrips[i1][(k + 64 - j2) % 64]];
                g.drawImage(image, i2, (dy + 32 + l) - image.getHeight() / 2 + j2 * reelStep, 20);
            }

        }

    }

    /**
     * Reads one block, an unsigned 16-bit length and that many bytes, and decodes it with
     * Image.createImage. The yield lets the paint thread run between images while the loader
     * thread reads.
     */
    public static final Image readImage(DataInputStream datainputstream)
        throws IOException
    {
        loadStep++;
        Thread.yield();
        byte abyte0[] = new byte[datainputstream.readUnsignedShort()];
        datainputstream.readFully(abyte0);
        return Image.createImage(abyte0, 0, abyte0.length);
    }

    public static final Image[] readImages(DataInputStream datainputstream, int count)
        throws IOException
    {
        Image aimage[] = new Image[count];
        for(int j = 0; j < count; j++)
            aimage[j] = readImage(datainputstream);

        return aimage;
    }

    /**
     * Returns steps + 2 frames: image, steps blends, then image1. Frame n weighs image1 by
     * n / (steps + 1); for steps = 2, frame 1 is (2a + b) / 3 and frame 2 is (a + 2b) / 3. Alpha
     * comes from image only, and both images must be the same size.
     */
    private Image[] blendFrames(Image image, Image image1, int steps)
    {
        int j = image.getWidth();
        int k = image.getHeight();
        int ai[] = new int[j * k];
        image.getRGB(ai, 0, j, 0, 0, j, k);
        int ai1[] = new int[j * k];
        image1.getRGB(ai1, 0, j, 0, 0, j, k);
        Image aimage[] = new Image[steps + 2];
        aimage[0] = image;
        aimage[steps + 1] = image1;
        int ai2[] = new int[ai.length];
        for(int l = steps; l-- > 0;)
        {
            for(int i1 = ai2.length; i1-- > 0;)
            {
                ai2[i1] = ai[i1] & 0xff000000;
                for(int j1 = 24; (j1 -= 8) >= 0;)
                {
                    int k1 = (ai[i1] >> j1 & 0xff) * (steps - l);
                    int l1 = (ai1[i1] >> j1 & 0xff) * (l + 1);
                    ai2[i1] += ((k1 + l1) / (steps + 1) & 0xff) << j1;
                }

            }

            aimage[l + 1] = null;
            aimage[l + 1] = Image.createRGBImage(ai2, j, k, true);
        }

        return aimage;
    }

    /**
     * Runs on the loader thread. Reads resource "/0" in a fixed order that must match its layout,
     * then builds the derived images, the wave table and the reel geometry. assetsLoaded is set
     * last, so drawInfoOrLoader moves on only when everything is ready.
     */
    private void loadAssets()
        throws Exception
    {
        loadStep = 0;
        buttonImages = new Image[10][];
        selectedButton = 4;
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/0"));
        arrowLeft = readImage(datainputstream);
        arrowRight = readImage(datainputstream);
        symbolLevels = new Image[3][];
        symbolLevels[0] = readImages(datainputstream, 11);
        buttonImages[9] = readImages(datainputstream, 3);
        buttonImages[4] = readImages(datainputstream, 3);
        buttonImages[5] = readImages(datainputstream, 5);
        buttonImages[6] = readImages(datainputstream, 5);
        buttonImages[7] = readImages(datainputstream, 5);
        buttonImages[8] = readImages(datainputstream, 5);
        buttonImages[0] = readImages(datainputstream, 5);
        buttonImages[1] = readImages(datainputstream, 5);
        buttonImages[2] = readImages(datainputstream, 5);
        buttonImages[3] = readImages(datainputstream, 5);
        digitFont = readImage(datainputstream);
        // The shadow, orange and red digits are tinted copies of digitFont, not separate
        // resources.
        digitShadow = tintImage(digitFont, 39710);
        digitOrange = tintImage(digitFont, 0xff7f00);
        digitRed = tintImage(digitFont, 0xff0000);
        cardImage = readImage(datainputstream);
        tileImage = readImage(datainputstream);
        digitSheet = readImage(datainputstream);
        bottomRowImages = readImages(datainputstream, 10);
        marker = readImage(datainputstream);
        // The 16-bit value before the wave table is read and discarded. The table is an int count
        // followed by that many ints, and then sineScale.
        datainputstream.readUnsignedShort();
        waveTable = new int[datainputstream.readInt()];
        for(int i = waveTable.length; i-- > 0;)
            waveTable[i] = datainputstream.readInt();

        sineScale = datainputstream.readInt();
        loadStep++;
        // SoundPlayer.load reads the rest of the stream, so it has to come after the wave table.
        SoundPlayer.load(datainputstream);
        datainputstream.close();
        loadStep++;
        loadStep++;
        random = new Random(System.currentTimeMillis());
        reelPositions = new int[5];
        reelStartPositions = new int[5];
        reelTargets = new int[5];
        reelBlur = new int[5];
        settleSteps = new int[5];
        for(int j = 5; j-- > 0;)
        {
            reelPositions[j] = 0;
            reelBlur[j] = 0;
        }

        reelWidth = symbolLevels[0][0].getWidth();
        // reelStep is a sharp symbol's height plus 2, so 18-pixel symbols would give a reelStep of
        // 20 and a reelLength of 1280.
        reelStep = symbolLevels[0][0].getHeight() + 2;
        reelLength = 64 * reelStep;
        loadStep++;
        symbolLevels[1] = new Image[11];
        symbolLevels[2] = new Image[11];
        for(int k = 11; k-- > 0;)
        {
            // Level 1 is blurred with radius 4 and level 2 with radius 8, both from the sharp
            // image.
            symbolLevels[2][k] = symbolLevels[1][k] = blurImage(symbolLevels[0][k], 4);
            symbolLevels[2][k] = blurImage(symbolLevels[0][k], 8);
        }

        loadStep++;
        pendingBet = 0;
        // One payout slot per pay line.
        linePayouts = new int[lineRowOffsets.length];
        // Thirteen lamp slots, the limit that drawLamps depends on.
        lampStates = new int[13];
        lampSequence = 0;
        loadStep++;
        borderStrips = new Image[2];
        borderStrips[0] = makeGradient(128, 1, 16754463, 16775922);
        borderStrips[1] = makeGradient(1, 160, 16754463, 16775922);
        particles = new Vector();
        loadStep++;
        // Sound and music start enabled unless SoundPlayer.paused is set.
        SoundPlayer.soundEnabled = SoundPlayer.musicEnabled = !SoundPlayer.paused;
        assetsLoaded = true;
    }

    /**
     * edgeColour at both ends blends to midColour at the middle, where half is half the longer
     * side. At distance d from an end a channel is (mid * d + edge * (half - d)) / half. The mirror
     * is drawn about 128 or 160, so this suits only full-width or full-height strips.
     */
    private Image makeGradient(int width, int height, int edgeColour, int midColour)
    {
        int ai[] = new int[3];
        int ai1[] = new int[3];
        for(int i1 = 0; i1 < 3; i1++)
        {
            ai[i1] = (edgeColour >> i1 * 8) & 0xff;
            ai1[i1] = (midColour >> i1 * 8) & 0xff;
        }

        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // The loop runs d from half - 1 down to 0 and draws each colour at d and again mirrored at
        // 128 - d or 160 - d.
        int k1 = width <= height ? height / 2 : width / 2;
        for(int j1 = k1; j1-- > 0;)
        {
            int l1 = 0;
            for(int j2 = 0; j2 < 3; j2++)
            {
                int i2 = ai1[j2] * j1 + ai[j2] * (k1 - j1);
                i2 /= k1;
                i2 &= 0xff;
                l1 += i2 << j2 * 8;
            }

            g.setColor(l1);
            if(width > height)
            {
                g.drawLine(j1, 0, j1 + 1, height - 1);
                g.drawLine(128 - j1, 0, 128 - j1 - 1, height - 1);
            } else
            {
                g.drawLine(0, j1, width - 1, j1 + 1);
                g.drawLine(0, 160 - j1, width - 1, 160 - j1 - 1);
            }
        }

        return image;
    }

    /**
     * ORs the colour into every pixel: black glyph pixels take the colour, white pixels stay
     * white, and alpha is kept because the colour has no alpha bits. For example, 0xff000000 with
     * 0xff7f00 becomes 0xffff7f00.
     */
    private Image tintImage(Image image, int colour)
    {
        int ai[] = new int[image.getHeight() * image.getWidth()];
        image.getRGB(ai, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for(int j = ai.length; j-- > 0;)
            ai[j] |= colour;

        return Image.createRGBImage(ai, image.getWidth(), image.getHeight(), true);
    }

    // vertical box blur that extends the image by radius pixels above and below
    private Image blurImage(Image image, int radius)
    {
        int j = image.getWidth();
        int k = image.getHeight();
        int ai[] = new int[j * k];
        int ai1[] = new int[j * (k + radius * 2)];
        image.getRGB(ai, 0, j, 0, 0, j, k);
        for(int l = 0; l < j; l++)
        {
            for(int i1 = 0; i1 < k + radius * 2; i1++)
            {
                int j1 = i1 - radius;
                int k1;
                // Rows outside the image and fully transparent pixels read as 0x00ffffff,
                // transparent white, so averaging fades alpha at the edges without darkening the
                // colour.
                if(j1 >= 0 && j1 < k)
                    k1 = ai[l + j1 * j];
                else
                    k1 = 0xffffff;
                if((k1 >> 24 & 0xff) == 0)
                    k1 = 0xffffff;
                int l1 = k1 >> 24 & 0xff;
                int i2 = k1 >> 16 & 0xff;
                int j2 = k1 >> 8 & 0xff;
                int k2 = k1 >> 0 & 0xff;
                // The centre is read first and then at offsets +-j3 for j3 = radius - 1 down to 0,
                // so it counts three times. Radius 4 gives 3 + 6 = 9 = 2 * 4 + 1 samples, reaching
                // 3 rows either side.
                for(int j3 = radius; j3-- > 0;)
                {
                    int l3;
                    if(j1 - j3 >= 0 && j1 - j3 < k)
                        l3 = ai[l + ((j1 - j3) * j)];
                    else
                        l3 = 0xffffff;
                    if((l3 >> 24 & 0xff) == 0)
                        l3 = 0xffffff;
                    int i4 = l3 >> 24 & 0xff;
                    int j4 = l3 >> 16 & 0xff;
                    int k4 = l3 >> 8 & 0xff;
                    int l4 = l3 >> 0 & 0xff;
                    l1 += i4;
                    i2 += j4;
                    j2 += k4;
                    k2 += l4;
                    if(j1 + j3 < k && j1 + j3 >= 0)
                        l3 = ai[l + ((j1 + j3) * j)];
                    else
                        l3 = 0xffffff;
                    if((l3 >> 24 & 0xff) == 0)
                        l3 = 0xffffff;
                    int j5 = l3 >> 24 & 0xff;
                    int k5 = l3 >> 16 & 0xff;
                    int l5 = l3 >> 8 & 0xff;
                    int i6 = l3 >> 0 & 0xff;
                    l1 += j5;
                    i2 += k5;
                    j2 += l5;
                    k2 += i6;
                }

                // Each channel is the mean of 2 * radius + 1 samples. The output is 2 * radius rows
                // taller so the blur trail is not cut off.
                ai1[l + i1 * j] = ((l1 / (1 + radius * 2)) << 24) + ((i2 / (1 + radius * 2)) << 16) + ((j2 / (1 + radius * 2)) << 8) + k2 / (1 + radius * 2);
            }

        }

        return Image.createRGBImage(ai1, j, k + radius * 2, true);
    }

    /**
     * Picks lamp sequence 0, 3 or 4 with equal chance.
     */
    private void pickLampSequence()
    {
        switch(Math.abs(random.nextInt()) % 3)
        {
        case 0:
            lampSequence = 0;
            break;

        case 1:
            lampSequence = 3;
            break;

        case 2:
            lampSequence = 4;
            break;
        }
    }

    /**
     * Records the key for the next paint. '#' exits and '0' toggles sound without reaching any
     * screen. Codes -11, -7 and -6 and keys 1, 3, 7 and 9 map to fixed actions, and other keys go
     * through getGameAction. Each press restarts timer channel 2.
     */
    public final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        if(lastKeyCode == KEY_POUND)
        {
            App.exit();
            clearInput();
            return;
        }
        if(lastKeyCode == KEY_NUM0)
        {
            SoundPlayer.stop();
            // If either was on, both go off; if both were off, both go on.
            SoundPlayer.musicEnabled = SoundPlayer.soundEnabled = !SoundPlayer.musicEnabled && !SoundPlayer.soundEnabled;
            clearInput();
            return;
        }
        if(lastKeyCode == -11 || lastKeyCode == -7)
            gameAction = 13;
        else
        if(lastKeyCode == -6)
            gameAction = FIRE;
        else
        if(lastKeyCode == KEY_NUM1)
            gameAction = GAME_A;
        else
        if(lastKeyCode == KEY_NUM3)
            gameAction = GAME_B;
        else
        if(lastKeyCode == KEY_NUM7)
            gameAction = GAME_C;
        else
        if(lastKeyCode == KEY_NUM9)
            gameAction = GAME_D;
        else
            try
            {
                // getGameAction throws for a code that is not a valid key, and gameAction then
                // keeps its previous value.
                gameAction = getGameAction(lastKeyCode);
            }
            catch(Exception exception) { }
        keyState = 1;
        resetFrameTimers(2);
    }

    /**
     * Forwards presses to the menu or picture room when it is showing. Otherwise the soft key
     * banks roundWin, frees the slot art and opens menu 2, and '*' (42) opens the picture room.
     * Both keys are ignored while loading, in menus and in bonus games.
     */
    private void handleInput()
    {
        try
        {
            // Key presses and releases reach MenuRenderer or SlotScreen here, before the screen's
            // own draw; exceptions they throw are ignored.
            if(keyState == 1)
                if(gameState == 23)
                    MenuRenderer.keyPressed(gameAction);
                else
                if(gameState == 21)
                    SlotScreen.keyPressed(gameAction);
            if(releasePending && gameState == 21)
                SlotScreen.keyReleased(gameAction);
        }
        catch(Exception exception) { }
        // After 5 s without a key press on the main menu, a new lamp sequence is picked on every
        // paint.
        if(gameState == 4 && frameTime[2] > 5000)
            pickLampSequence();
        if(keyState == 1)
            switch(lastKeyCode)
            {
            case -11: 
            case -7: 
                switch(gameState)
                {
                case 2:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 23:
                case 24:
                    return;

                case 5:
                    SoundPlayer.stop();
                    break;
                }
                // Banks the round win before switching to the menu, which also covers states whose
                // exit does not bank it.
                coins += roundWin;
                roundWin = 0;
                releaseImages();
                setState(23);
                MenuRenderer.show(MenuData.screens[MenuData.HEADER_MENU]);
                return;

            case KEY_STAR: 
                switch(gameState)
                {
                case 2:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 23:
                case 24:
                    return;

                case 5:
                    SoundPlayer.stop();
                    break;
                }
                releaseImages();
                SlotScreen.enter(false);
                break;
            }
    }

    private void clearInput()
    {
        lastKeyCode = 0;
        gameAction = 0;
        keyState = 0;
        releasePending = false;
    }

    /**
     * Maps the code the same way keyPressed does and marks the release. paint clears all key
     * fields at the end of that frame, so one paint sees the release.
     */
    public final void keyReleased(int keyCode)
    {
        lastKeyCode = keyCode;
        if(lastKeyCode == -11 || lastKeyCode == -7)
            gameAction = 13;
        else
        if(lastKeyCode == -6)
            gameAction = FIRE;
        else
        if(lastKeyCode == KEY_NUM1)
            gameAction = GAME_A;
        else
        if(lastKeyCode == KEY_NUM3)
            gameAction = GAME_B;
        else
        if(lastKeyCode == KEY_NUM7)
            gameAction = GAME_C;
        else
        if(lastKeyCode == KEY_NUM9)
            gameAction = GAME_D;
        else
            try
            {
                gameAction = getGameAction(lastKeyCode);
            }
            catch(Exception exception) { }
        releasePending = true;
    }

    /**
     * Loader thread body, started by setState(2). Any load failure exits the application.
     */
    public final void run()
    {
        try
        {
            instance.loadAssets();
        }
        catch(Exception exception)
        {
            App.exit();
        }
    }

    /**
     * Record 1 holds coins, coinIndex, lineCountIndex, volume, the picture room and the gameStarted
     * flag, in that order, and saveSettings must write the same order. betAmount is rebuilt from
     * the two indexes. On failure, fields already read keep their values and the rest keep their
     * defaults.
     */
    public final void loadSettings()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("parameters", true);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            coins = datainputstream.readInt();
            coinIndex = datainputstream.readInt();
            lineCountIndex = datainputstream.readInt();
            // betAmount is derived, not stored: coinIndex 2 and lineCountIndex 4 give 2 * 9 = 18.
            betAmount = coinValues[coinIndex] * lineCounts[lineCountIndex];
            SoundPlayer.volume = datainputstream.readInt();
            SlotScreen.load(datainputstream);
            MenuData.continueEnabled = datainputstream.readBoolean();
            recordstore.closeRecordStore();
            datainputstream.close();
        }
        catch(Exception exception)
        {
            // Closes the store if it was opened. If opening failed, recordstore is null, the call
            // throws, and the exception is ignored.
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
    }

    /**
     * Writes record 1 in the same field order that loadSettings reads; failures are ignored.
     */
    public final void saveSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(coins);
            dataoutputstream.writeInt(coinIndex);
            dataoutputstream.writeInt(lineCountIndex);
            dataoutputstream.writeInt(SoundPlayer.volume);
            SlotScreen.save(dataoutputstream);
            dataoutputstream.writeBoolean(MenuData.continueEnabled);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // An empty store gets the record added, and RecordStore numbers the first record 1;
            // later saves overwrite record 1.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            bytearrayoutputstream.close();
            dataoutputstream.close();
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Forces a full redraw of the static parts when the canvas shows again, and stops sound.
     */
    public final void hideNotify()
    {
        needsRedraw = true;
        SoundPlayer.stop();
    }

    // target positions (x, y pairs) for the throwing bonus game
    private static final int targetLayouts[][] = {
        {
            64, 127, 104, 145, 23, 145, 104, 109, 23, 109
        }, {
            64, 124, 104, 109, 23, 109, 91, 145, 38, 145, 
            64, 91
        }, {
            80, 145, 48, 145, 80, 91, 48, 91, 100, 119, 
            26, 119
        }, {
            15, 119, 47, 91, 47, 119, 79, 119, 79, 145, 
            111, 119
        }, {
            24, 144, 32, 110, 64, 145, 64, 91, 96, 126, 
            100, 95
        }, {
            21, 145, 107, 145, 81, 91, 47, 91, 34, 119, 
            94, 119, 66, 138
        }
    };
    /**
     * Per floating icon: the x, y and start tick of the main cell, then (dx, dy, tick) sparkle
     * triples, read by drawFloatingIcon.
     */
    private static final int iconLayouts[][] = {
        {
            20, 36, 3, -13, 0, 1, -7, -10, 2, 7, 
            -7, 3, 6, 2, 4, -7, -10, 5, 6, 2, 
            7, 7, -7, 8, -7, -10, 9, -13, 0, 10
        }, {
            95, 33, -1, 0, 0, 3, -12, -3, 4, 6, 
            4, 5, -16, 6, 6, -5, -10, 7, -7, -7, 
            11, 5, -1, 12, -6, 6, 13, -16, -6, 14, 
            -5, -13, 15
        }
    };
    /**
     * Active pay lines per lineCountIndex 1-4. Index 0 holds 0, and the code uses index 1 wherever
     * an index is 0.
     */
    private static final int lineCounts[] = {
        0, 1, 3, 5, 9
    };
    /**
     * Coin value per coinIndex 1-4. Index 0 is handled like lineCounts[0].
     */
    private static final int coinValues[] = {
        0, 1, 2, 3, 5
    };
    private static final int lineRowOffsets[][] = {
        {
            0, 0, 0, 0, 0
        }, {
            1, 1, 1, 1, 1
        }, {
            -1, -1, -1, -1, -1
        }, {
            -1, -1, 0, 1, 1
        }, {
            1, 1, 0, -1, -1
        }, {
            1, 0, 0, 0, 1
        }, {
            1, 0, -1, 0, 1
        }, {
            -1, 0, 1, 0, -1
        }, {
            -1, 0, 0, 0, -1
        }
    };
    /**
     * Rows of five per-reel symbol masks followed by a multiplier per coin value, read by
     * evaluateSpin. Masks 129 to 160 add bit 128, so symbol 7 can stand in for the row's symbol on
     * reels 1 to 4, counting from 0; the rows for symbol 0 do not accept it.
     */
    private static final int payTable[][] = {
        {
            1, 129, 129, 129, 129, 20
        }, {
            1, 129, 129, 129, 0xffff, 15
        }, {
            1, 129, 129, 0xffff, 0xffff, 5
        }, {
            1, 129, 0xffff, 0xffff, 0xffff, 3
        }, {
            2, 130, 130, 130, 130, 30
        }, {
            2, 130, 130, 130, 0xffff, 20
        }, {
            2, 130, 130, 0xffff, 0xffff, 10
        }, {
            4, 132, 132, 132, 132, 50
        }, {
            4, 132, 132, 132, 0xffff, 30
        }, {
            4, 132, 132, 0xffff, 0xffff, 15
        }, 
        {
            8, 136, 136, 136, 136, 300
        }, {
            8, 136, 136, 136, 0xffff, 100
        }, {
            8, 136, 136, 0xffff, 0xffff, 25
        }, {
            16, 144, 144, 144, 144, 3000
        }, {
            16, 144, 144, 144, 0xffff, 500
        }, {
            16, 144, 144, 0xffff, 0xffff, 100
        }, {
            32, 160, 160, 160, 160, 5000
        }, {
            32, 160, 160, 160, 0xffff, 1000
        }, {
            32, 160, 160, 0xffff, 0xffff, 200
        }, {
            64, 64, 64, 64, 64, 50000
        }, 
        {
            64, 64, 64, 64, 0xffff, 10000
        }, {
            64, 64, 64, 0xffff, 0xffff, 5000
        }
    };
    /**
     * Bit per symbol index 0-10. Symbols 0-6 take 64 down to 1, symbol 7 takes 128, and symbols
     * 8-10 take the bonus bits 256, 512 and 1024 that evaluateSpin tests with 0x700.
     */
    private static final int symbolBits[] = {
        64, 32, 16, 8, 4, 2, 1, 128, 256, 512, 
        1024
    };
    // reel strips
    private static final int reelStrips[][] = {
        {
            6, 4, 6, 5, 6, 6, 3, 6, 6, 5, 6, 2, 6, 6, 5, 4, 3, 4, 6, 5, 
            6, 6, 5, 6, 4, 5, 6, 5, 6, 5, 0, 4, 6, 5, 6, 6, 5, 1, 4, 6, 
            5, 6, 5, 1, 6, 3, 6, 5, 3, 6, 4, 2, 6, 3, 5, 2, 6, 4, 5, 6, 
            3, 6, 4, 6
        }, {
            6, 7, 4, 6, 6, 2, 6, 6, 1, 4, 6, 5, 6, 5, 3, 6, 4, 6, 6, 2, 
            6, 5, 6, 3, 6, 4, 5, 6, 1, 5, 4, 6, 4, 5, 6, 5, 5, 4, 6, 5, 
            6, 5, 4, 5, 6, 5, 6, 5, 3, 6, 5, 6, 3, 0, 6, 3, 6, 5, 6, 3, 
            6, 4, 2, 6
        }, {
            5, 6, 6, 8, 6, 4, 5, 6, 2, 0, 6, 5, 3, 4, 5, 6, 9, 6, 5, 6, 
            8, 6, 5, 3, 4, 6, 4, 3, 4, 6, 9, 5, 5, 6, 8, 6, 6, 2, 6, 5, 
            1, 4, 6, 5, 7, 6, 5, 2, 4, 6, 5, 3, 6, 1, 3, 6, 5, 6, 3, 6, 
            4, 6, 10, 6
        }, {
            1, 6, 5, 3, 5, 6, 5, 6, 2, 5, 6, 4, 6, 6, 4, 5, 6, 2, 6, 5, 
            6, 3, 6, 4, 6, 4, 5, 6, 4, 5, 6, 5, 3, 6, 0, 6, 5, 1, 5, 6, 
            5, 6, 4, 6, 3, 6, 7, 6, 6, 3, 6, 3, 6, 4, 5, 4, 6, 6, 2, 6, 
            4, 5, 6, 5
        }, {
            5, 6, 6, 5, 6, 4, 2, 5, 3, 6, 5, 6, 4, 6, 5, 6, 3, 6, 5, 3, 
            6, 5, 6, 5, 6, 6, 4, 6, 7, 4, 6, 5, 3, 6, 4, 6, 5, 6, 1, 2, 
            4, 6, 6, 3, 6, 3, 6, 4, 5, 6, 5, 6, 1, 6, 4, 6, 5, 4, 2, 5, 
            6, 0, 6, 5
        }
    };

}
