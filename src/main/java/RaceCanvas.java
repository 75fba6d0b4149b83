import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import player.SoundPlayer;

/**
 * Full-screen canvas that runs the whole game as a state machine. state values: 11 title, 12 main
 * menu, 20 exit, 30 switching, 31 loading, 32 score upload, 41 instructions, 42 about, 50 high
 * scores, 60 pre-race text, 70 finish, 90 race, 91 car select, 92 track select, 93 tune, 101
 * underground menu. Every screen is drawn into a 176x220 off-screen image and copied once per
 * paint. run() is the score upload worker.
 */
final class RaceCanvas extends Canvas implements Runnable {

    /**
     * The number of text lines shown at once: 8 on the info screens and 4 under the track map.
     * Paging moves scrollLimit - 1 lines.
     */
    byte scrollLimit = 8;
    byte menuState;
    byte selection;

    /**
     * 1-based track number (1..5). It is used as backgrounds[trackIndex - 1] and as
     * unlockedLevels[trackIndex].
     */
    static byte trackIndex;

    /**
     * Tick counter. During a race, 0..29 is the countdown and above 30 the race runs. Most screen
     * loads reset it to 0.
     */
    static int frame;
    /**
     * Pixel offset of scrolled text: zero or negative, changed in steps of 12 (one line).
     */
    static int scroll;
    static int scrollTarget;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Image roadImage;  // Road image drawn behind most menu screens
    static Image[] arrowImages;
    static SpriteManager sprites;
    String textLines[];
    String menuItems[];
    String pauseItems[];
    String modeItems[];
    String cityNames[];
    boolean paused;
    int state;
    /**
     * Sent as the f field with a score. It starts at 1 and is set to 0 after the first score reply
     * is read.
     */
    int uploadFlag;

    public int transitionWidth;
    public int transitionHeight;

    static Image[] carImages;
    static Image[] loadingImages;
    static Image[] mapImages;
    static Image[] upgradeStageImages;
    static Image[] upgradeImages;
    static Image[] backgrounds;
    static Image blurImage;
    static Image meterImage;

    static boolean carSwitching;
    static boolean brakeHeld;
    static boolean inputEnabled = true;
    static boolean showPrice;

    static int slideOffset;
    static int paletteChoice;
    static int raceType;
    /**
     * Recomputed each tick as 1 plus the number of opponents further along, so it stays within
     * 1..5.
     */
    static int position;        // Current race position of the player
    /**
     * Range 0..153. It is drawn directly as the width in pixels of the red bar.
     */
    static int nitroBar;        // Current fill of the nitro meter
    /**
     * 1..3, from the nitro upgrade level plus one. The meter fills one unit every 8 - nitroLevel
     * ticks.
     */
    static int nitroLevel;
    static int cash;            // Cash for buying upgrades

    static int finalPosition;

    static RoadRenderer roadRenderer;

    static byte carPalette[]; // The rgb palette used to draw the selected car
    static byte rawBytes[];
    static byte palBytes[];
    static CarSprite opponents[];

    /**
     * Base stats per car, indexed [car][stat] with stat 0 acceleration, 1 top speed, 2 handling.
     * Each point is a 7-pixel bar segment.
     */
    static int upgradeStats[][];
    /**
     * Price of the next level for tune items, indexed [item][ownedLevel]. Items 1..6 can be
     * bought; row 0 belongs to the palette slot, which is never purchased.
     */
    static int upgradePrices[][];
    /**
     * x, y of single-pixel lights over the main menu background. x moves with the background and
     * wraps within 0..176.
     */
    static int menuLights[][];
    /**
     * Same lights for the underground menu. The y values are 40 lower because that screen draws
     * the background at y 30 instead of 70.
     */
    static int undergroundLights[][];

    /**
     * Current acceleration, top speed and handling levels of the player car. resetRace turns them
     * into physics values.
     */
    static short carStats[];
    /**
     * Index 0 holds the chosen palette. Indices 1..6 hold upgrade levels 0..2.
     */
    static short upgradeOwned[];

    static int slideTimer;
    static int panelTimer;
    static int arrowTimer;

    static Image panelImage;
    static Image titleBarImage;
    static Image titleImage;
    static Image coverImage;
    static Image carBigImage;
    static Image wheelFront;
    static Image wheelBack;
    static Image logoImage;
    static Image[] steeringImages;
    static Image[] boosterImages;

    static byte arrowDirection;
    static byte statBarGrowth;
    static int finishTimer;
    static int raceTime;
    static int hours;
    static int minutes;
    static int seconds;
    static int cashWon;

    static int paletteIndex;
    static int paletteSize;
    static int raceId;
    static int championshipTime;
    static int animCounter;
    static byte carType;

    static Random random;

    static boolean nitroOn;
    static boolean championshipReady;  // Whether the user has completed all levels and is ready for the championship mode

    static boolean visible;

    static boolean carHit;
    static boolean resourcesLoaded;
    static boolean carChanged;           // True if the player has changed the car palette (triggers a re-render of the car)
    static boolean allLevelsDone;
    static boolean raceFinished;

    static String hourText;
    static String minuteText;
    static String secondText;
    static String positionSuffix;

    /**
     * Index 0 is -1 when there is no underground game or a championship has just ended. It is 0 in
     * a normal underground game. From 1 upward it is the current championship track (6 means all
     * done).
     */
    static short[] unlockedLevels;  // Championship state at index 0, completed flag per track after it
    /**
     * Championship races finished out of first place.
     */
    static short racesNotWon;

    // Music players
    static SoundPlayer introMusic;
    static SoundPlayer endingMusic;
    static SoundPlayer enterMusic;
    static SoundPlayer selectMusic;
    static SoundPlayer raceMusic;

    MainMidlet midlet;
    public SaveGame saveData;
    protected Timer timer;

    static int frameCount = 0;
    int bgScroll = 0;
    int bgRedraw;
    int slideLeft;
    int slideRight;
    int armSwing;

    public int transitionType;
    public int transitionNext;
    public int wipeStep;
    public int wipeCount;
    public boolean wipeDone;

    boolean connectFailed;

    Thread worker;
    String statusText = "";         // Text shown on the submit score screen (e.g. "Connecting...", "Your Ranking:")
    String subText = "";            // Secondary status line on the submit screen
    String messageText = "";        // Multi-line message (email address, error details, etc)
    public int uploadMode = 1;      // Score upload mode: 1 = phone number, 2 = phone + password, 3 = score submission

    /**
     * Sets up the off-screen buffer, the game timer, the music players and the fixed tables.
     * Loading of screen images is left to loadScreen.
     */
    public RaceCanvas(MainMidlet midlet) {

        this.midlet = midlet;

        // The buffer is static and created once. Later canvases draw into the same image.
        if(bufferGraphics == null) {
           bufferImage = Image.createImage(176, 220);
           bufferGraphics = bufferImage.getGraphics();
        }

        // An 83 ms period gives about 12 ticks per second. Game logic, timers, wipes and repaints
        // all advance on this one timer thread.
        if(timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                public final void run() {

                    // While hidden, nothing advances, including the wipe, so a transition in
                    // progress resumes where it stopped.
                    if (!visible) {
                        return;
                    }

                    /****************************** Update timers *******************************/
                    // Slowly decrease the various display timers that control
                    // slide-in/out animations, panel flicks, and arrow animations

                    if(slideTimer != 0)
                       slideTimer -= 4;

                    // panelTimer starts at 30 and falls by 3, landing exactly on 0 after 10 ticks.
                    // slideTimer above starts at 150 and falls by 4: 146 ... 2, -2 and further
                    // down. Its readers only compare it with 110.
                    if(panelTimer != 0)
                       panelTimer -= 3;

                    // A key press sets arrowTimer to 5 and arrowDirection to 1 or 2. The steering
                    // wheel shows the turned frame for 5 ticks, then returns to frame 0.
                    if(arrowTimer != 0)
                       arrowTimer--;

                    if(arrowTimer == 0)
                       arrowDirection = 0;

                    // Advance the menu background scroll counters (each runs for 8 ticks)
                    if(slideLeft < 8)
                       slideLeft++;

                    // Navigation sets one of these to 0. Each drawMainMenu call while it is below
                    // 8 shifts the background by 4 px, and the road is hidden until both are back
                    // at 8.
                    if (slideRight < 8)
                       slideRight++;

                    // State 30 is the gap between a finished cover wipe and the end of loading.
                    // The game logic must not run on half-loaded data then.
                    if (paused || state == 30) {
                        // Skip all updates if paused or transitioning between screens
                    } else {

                        /************************** Frame counter and periodic GC **************************/
                        frame++;
                        // Wrapping to 31 rather than 0 keeps frame above 30. A long race therefore
                        // never falls back into the 3-2-1 countdown or stops its clock and sprite
                        // updates.
                        if (frame == 9999) {
                            frame = 31; // Wrap around at 9999 to avoid overflow (skip the countdown frames)
                        }
                        // Every 100 ticks is about every 8.3 s.
                        if (frame % 100 == 0) {
                            System.gc();
                        }

                        /************************** Handle per-state logic **************************/
                        if (state == 90) // Racing state
                        {
                            // Update race logic when the race is running (not finish sequence)
                            if (finishTimer <= 0) {

                                position = 1; // Start position 1 (best)
                                // Check if the player is behind any AI opponent
                                for (int i = 0; i <= 3; i++) {
                                    if (roadRenderer.distance < opponents[i].distance) {
                                        position++; // Player is behind this opponent, worsen position
                                    }
                                }

                                // Increment nitro meter based on current nitro level upgrade
                                if (nitroBar < 153 && frame % (8 - nitroLevel) == 0) {
                                    // At nitro level 1 a full meter of 153 units takes 153 * 7 =
                                    // 1071 ticks, about 89 s. Level 3 takes 153 * 5 = 765 ticks.
                                    nitroBar++;
                                }
                                // Increment race time once per second (every 12 frames at ~12fps)
                                if (frame > 30 && frame % 12 == 0) {
                                    // finishTimer is -1 once the finish sequence ends, and the
                                    // enclosing block still runs for that value. This inner test
                                    // is what stops the clock after the finish. 12 ticks of 83 ms
                                    // = 996 ms per counted second.
                                    if (finishTimer == 0) {
                                       raceTime++;
                                    } else {
                                        // Race is finished, no more time increment
                                    }
                                }
                            }
                            // Update sprite animations after the 3-second countdown (frame > 30)
                            if (frame > 30) {
                                // Sprites stay frozen during the countdown and keep updating after
                                // the finish.
                                sprites.update();
                            }
                        } else if (state == 11 || state == 50 || state == 12) {
                            // Title, high scores, or main menu - no update needed
                        } else if (state == 31) {
                            // Loading screen - repaint the splash screen if it still exists
                            if (midlet.splash != null) {
                                // loadScreen(11) clears midlet.splash when the title is ready, so
                                // this stops once loading has finished.
                                midlet.splash.repaint();
                            }
                        } else if (state == 60) {
                            // Pre-race instructions screen - gradually scroll text toward target position
                            if(scroll > scrollTarget) {
                               // scroll moves 2 px per tick and stops once it is at or below
                               // scrollTarget.
                               scroll -= 2;
                            }
                        } else if (state == 91) {
                            // Car selection screen - handle car palette change after delay
                            if (carChanged) {
                                // The palette change is handled on the tick after the key press.
                                // That lets one paint show "Loading" before the slow re-encode,
                                // while input stays disabled.
                                animCounter++;
                                if(animCounter >= 1) {
                                    // Set the palette size based on car type
                                    if(carType == 0) {
                                        // Palette sizes 18, 16 and 20 belong to car types 0, 1 and
                                        // 2. The same mapping appears in initRace and loadScreen
                                        // and must stay identical.
                                        paletteSize = 18;
                                    } else if(carType == 1) {
                                        paletteSize = 16;
                                    } else {
                                        paletteSize = 20;
                                    }
                                    // Re-encode the car image with new palette color
                                    carImages[carType] = PngEncoder.encodeImage(120, 60, paletteSize,
                                          PngEncoder.readResource("/Car" + (carType + 1) + "Big.d"),
                                          PngEncoder.readResource("/Car"+(carType+1)+"Pal"+(paletteChoice+1)+".p"), 0, 0, 0, 0);

                                    carChanged = false;
                                    // Input was disabled by the palette key so that another change
                                    // cannot start during the re-encode.
                                    inputEnabled = true;
                                }
                            }
                        } else if (state == 20) {
                            // Exit screen - count frames then exit the app after a short delay
                            if (frame++ > 60) {
                                // frame is also incremented at the top of this tick, so it
                                // advances by 2 per tick here. Starting from 0 in loadScreen, the
                                // app exits after about 31 ticks (roughly 2.6 s).
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                        }
                    }
                    // Update the screen wipe transition; when complete, switch to the next screen
                    if (updateWipe() == 1) {
                        // transitionType doubles as the target: changeScreen stores the screen id
                        // there, and loadScreen uses 0 for the reveal that follows loading.
                        if (transitionType == 0) {
                            // A reveal wipe has finished: the new screen's animations start from
                            // frame 0 and keys are accepted again.
                            frame = 0;
                            inputEnabled = true;
                        } else if (state != 31) {
                            // State 31 is skipped because a race load has already been started by
                            // switchScreen. The wipe ending during the loading screen must not
                            // start a second load.
                            switchScreen(transitionType);
                        }
                    }

                    // Repaint the screen every frame (unless paused/minimized)
                    if (!paused) {
                        // serviceRepaints waits for the paint to finish, so each tick draws at
                        // most one frame.
                        repaint();
                        serviceRepaints();
                    } else {
                        // Do not repaint when paused or invisible
                    }

                }
            }, 0L, 83L); // Initial delay 0ms, period ~83ms (~12 fps)
        }
        // Volume is set once per player. The mute state is shared by toggling all five together,
        // and introMusic.enabled is read as the game-wide sound flag.
        setFullScreenMode(true);
        introMusic = new SoundPlayer("/Introduction.mid", "audio/midi");
        introMusic.setVolume(50);
        endingMusic = new SoundPlayer("/Ending.mid", "audio/midi");
        endingMusic.setVolume(50);
        enterMusic = new SoundPlayer("/Enter.mid", "audio/midi");
        enterMusic.setVolume(50);
        selectMusic = new SoundPlayer("/Select.mid", "audio/midi");
        selectMusic.setVolume(50);
        raceMusic = new SoundPlayer("/Bground2.mid", "audio/midi");
        raceMusic.setVolume(50);
        // 256-entry palette shared by the loading frames, arrows, track maps and tune icons.
        palBytes = PngEncoder.readResource("/Loading.p");
        // Three car types and five tracks size these arrays. Many loops below use 0..2 and 0..4 to
        // match.
        carImages = new Image[3];
        backgrounds = new Image[5];
        roadRenderer = new RoadRenderer();
        cityNames = (new String[]{
            "Las Vegas", "San Francisco", "Los Angeles",
            "Miami", "New York"});
        upgradeStats = (new int[][]{
            {
                2, 2, 1
            }, {
                1, 3, 1
            }, {
                2, 1, 2
            }
        });
        upgradePrices = (new int[][]{
            {
                500, 500
            }, {
                1000, 2000
            }, {
                700, 1400
            }, {
                1000, 2000
            }, {
                800, 1600
            }, {
                900, 1800
            }, {
                900, 1800
            }
        });
        carStats = (new short[]{
            0, 0, 0
        });
        upgradeOwned = (new short[]{
            2, 0, 0, 0, 0, 0, 0
        });
        menuLights = (new int[][]{
            {
                5, 101
            }, {
                38, 98
            }, {
                66, 100
            }, {
                89, 98
            }, {
                116, 82
            }, {
                141, 86
            }, {
                160, 96
            }
        });
        undergroundLights = (new int[][]{
            {
                5, 61
            }, {
                38, 58
            }, {
                66, 60
            }, {
                89, 58
            }, {
                116, 42
            }, {
                141, 46
            }, {
                160, 56
            }
        });

        // -1 at index 0 marks "no underground game" until a save is loaded or a new game is
        // started.
        unlockedLevels = (new short[]{
            -1, 0, 0, 0, 0, 0
        });
        mapImages = new Image[5];
        upgradeImages = new Image[7];
        upgradeStageImages = new Image[2];
        random = new Random();
        // The first score upload after start-up is sent with f=1.
        uploadFlag = 1;
        resourcesLoaded = false;
    }

    /**
     * State 30 matches no branch, so the buffer keeps the last frame while the wipe covers it.
     */
    public final void paint(Graphics graphics) {
        // Set the clip region to the full canvas area of 176x220
        bufferGraphics.setClip(0, 0, 176, 220);
        // Draw different screens based on current game state, using custom rendering methods
        if (state == 90) {
            drawRace();
        } else {
            if (state == 11 || state == 12) {
                drawMainMenu();
            } else {
                if (state == 31 || state == 32) {
                	drawLoading();
                } else {
                    if (state == 42 || state == 41 || state == 60) {
                    	drawInfo();
                    } else {
                        if (state == 50) {
                        	drawHighScores();
                        } else {
                            if (state == 91) {
                            	drawCarSelect();
                            } else {
                                if (state == 92) {
                                	drawTrackSelect();
                                } else {
                                    if (state == 101) {
                                    	drawUnderground();
                                    } else if (state == 93) {
                                    	drawTune();
                                    } else if (state == 70) {
                                    	drawFinish();
                                    } else if (state == 20) {
                                    	drawExit();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // During loading (31) no wipe overlay is drawn, so the loading screen stays fully visible.
        if(state != 31) {
        	drawWipe(bufferGraphics, roadImage);
        }
        bufferGraphics.setClip(0, 0, 176, 220);
        bufferGraphics.setColor(0, 0, 0);
        // The border is drawn last so no screen can paint over it.
        bufferGraphics.drawRect(0, 0, 175, 219);
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    /**
     * Called before every replay so that only one track plays at a time.
     */
    static final void stopAllMusic() {
        introMusic.stop();
        selectMusic.stop();
        enterMusic.stop();
        endingMusic.stop();
        raceMusic.stop();
    }

    protected final void showNotify() {
        visible = true;
        // A race stays paused after returning. hideNotify set menuState 2, and only the left soft
        // key resumes play.
        if (state != 90) {
            paused = false;
        } else if (introMusic.enabled) {

            stopAllMusic();
            raceMusic.replay(100);
        }
        repaint();
    }

    protected final void hideNotify() {
        visible = false;
        paused = true;
        if (state == 90) {
            // menuState 2 shows the Pause/Resume overlay instead of the menu.
            menuState = 2;
            raceMusic.stop();
        }
        repaint();
    }

    // Handle key press events on the game canvas
    protected final void keyPressed(int keyCode) {
        // Ignore all key input if input is disabled (e.g. during transitions or loading)
        if (inputEnabled) {
            // -6 is the left soft key and -7 the right one, as the labels drawn at x 3 and x 173
            // show. While inputEnabled is false (transitions, palette re-encode), every key is
            // ignored.
            if (state == 90) {
                // Racing state - delegate to race/pause menu key handler
            	handlePauseKey(keyCode);
            } else {
                if (state == 11 || state == 12) {
                    // Title or main menu - delegate to main menu key handler
                	handleMainMenuKey(keyCode);
                } else {
                    if (state == 50) {
                        // High scores screen - "Back" soft key returns to main menu
                        if (keyCode == -7) {
                            changeScreen(12);
                        } else if (keyCode == -6) {
                            // "Submit" soft key - a verified player sends the score, others log in first
                            if (!saveData.userId.equals("")) {
                                // A player with a stored userId goes straight to the score upload
                                // (mode 3). Otherwise the login asks for a phone number (mode 1)
                                // or uses the stored one with a password (mode 2).
                                uploadMode = 3;
                                loadScreen(32);
                            } else {
                                uploadMode = saveData.phoneNumber.equals("") ? 1 : 2;
                                midlet.showLogin();
                            }
                        }
                    } else {
                        if (state == 42 || state == 41 || state == 60) {
                            // Info/about/instructions screen - delegate to about key handler
                        	handleAboutKey(keyCode);
                        } else {
                            if (state == 91) {
                                // Car selection screen - delegate to car key handler
                            	handleCarSelectKey(keyCode);
                            } else {
                                if (state == 92) {
                                    // Track selection screen - delegate to track key handler
                                	handleTrackKey(keyCode);
                                } else {
                                    if (state == 93) {
                                        // Tune/upgrade screen - delegate to tune key handler
                                    	handleTuneKey(keyCode);
                                    } else {
                                        if (state == 101) {
                                            // Underground menu screen - delegate to underground key handler
                                        	handleUndergroundKey(keyCode);
                                        } else {
                                            if (state == 70) {
                                                // Finish screen - delegate to finish key handler
                                            	handleFinishKey(keyCode);
                                            } else {
                                                if (state == 32 && keyCode == -7) {
                                                    // Clearing worker makes the running upload thread
                                                    // drop its result at its next check.
                                                    worker = null;
                                                    switchScreen(50);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Handle key release events - relevant for continuous input like steering
    protected final void keyReleased(int keyCode) {
        // Releases are not gated by inputEnabled, so steering and braking are always cleared.
        if (state == 90) {
            // During race, delegate all key releases to the race key release handler
        	handleKeyRelease(keyCode);
        }
    }

    /**
     * Puts the opponents and the player car at the start of trackIndex. It is used by initRace and
     * by Restart in the pause menu.
     */
    public final void resetRace() {

        menuState = 0;

        // Reset all opponent car screen positions
        opponents[0].screenX = 74;
        opponents[0].screenY = 120;
        opponents[1].screenX = 90;
        opponents[1].screenY = 120;
        opponents[2].screenX = 74;
        opponents[2].screenY = 120;
        opponents[3].screenX = 90;
        opponents[3].screenY = 120;

        // Reset opponent cars to initial waiting state
        for(int i = 0; i <= 3; i++) {
           // The fixed accelerations, distances and speeds are assigned after reset().
           opponents[i].reset();
        }

        // Assign tiered acceleration values to each opponent
        // (shifted left by 28 bits to get fixed-point value)
        opponents[0].accel = 7 << 28;  // Highest acceleration
        opponents[1].accel = 6 << 28;
        opponents[2].accel = 5 << 28;
        opponents[3].accel = 4 << 28;  // Lowest acceleration

        // Assign initial distances to opponents (2200, 1900, 1400 and 850 in 16.16 fixed point)
        opponents[0].distance = 144179200L;
        // Opponent 0 starts furthest ahead and also has the highest acceleration and speed, so the
        // field stays ordered at the start.
        opponents[1].distance = 124518400L;
        opponents[2].distance = 91750400L;
        opponents[3].distance = 55705600L;

        // Set initial spacing for each opponent sprite
        for(int i = 0; i <= 3; i++) {
           opponents[i].spacing = 10;
        }

        // Scale opponent max speeds based on track index
        opponents[0].maxSpeed = trackIndex + 32 << 13 << 7;
        // Addition binds tighter than shifting, so each opponent gets (trackIndex + k) << 20. On
        // track 1 the opponent above gets 33 << 20 = 34603008, this one 32 << 20, and each
        // following opponent 1 << 20 less.
        opponents[1].maxSpeed = trackIndex + 31 << 13 << 7;
        opponents[2].maxSpeed = trackIndex + 30 << 13 << 7;
        opponents[3].maxSpeed = trackIndex + 29 << 13 << 7;

        // Reset the road renderer for the new track
        roadRenderer.reset(trackIndex);

        // Set the player car's acceleration
        if(carStats[0] > 4) {
           // Acceleration levels above 4 are held at 7 << 28 = 1879048192. Level 5 would give 8 <<
           // 28, which is past the int maximum (2147483647) and wraps to a negative value; 7 is
           // the largest multiplier that fits.
           roadRenderer.accel = 7 << 28;
        } else {
           roadRenderer.accel = carStats[0] + 3 << 28;
        }

        // Also (50 + topSpeed) << 20. With top speed 3 this is 53 << 20, which the speed readout
        // (speed >> 18) shows as 53 * 4 = 212.
        RoadRenderer.baseSpeedLimit = 50 + carStats[1] << 13 << 7;
        roadRenderer.steerRate = carStats[2];

        // upgradeOwned[5] is 0..2, giving nitro levels 1..3.
        nitroLevel = upgradeOwned[5] + 1;
        nitroBar = 0;

        // Reset all race state flags and timers
        nitroOn = false;
        finishTimer = 0;
        selection = 0;
        roadRenderer.finishInSight = false;

        // Suggest garbage collection before starting the new race to free memory
        System.gc();
        paused = false;
        // frame 0 restarts the countdown. The timer task shows 3-2-1 over frames 0..29 and starts
        // the clock after 30.
        frame = 0;
        raceTime = 0;
        allLevelsDone = false;
        raceFinished = false;

        // The road renderer tracks 120 lines, and their previous-frame state is cleared so the new
        // race does not inherit drift.
        for(int i = 0; i <= 119; i++) {
           roadRenderer.lastLine[i] = 0;
           roadRenderer.lineDrift[i] = 0;
        }
        // Start the racing background music
        stopAllMusic();
        raceMusic.replay(100);
    }

    /**
     * A new SpriteManager is made for every race, and four new opponents are added to it. Sprites
     * from an earlier race are dropped with the old manager.
     */
    public final void initRace() {
        // Create a fresh SpriteManager for all game sprites
        sprites = new SpriteManager();
        try {

            // Any exception while preparing the car images leaves the previous images in
            // RoadRenderer.carImages.
            CarSprite.loadCar();

            if(RoadRenderer.carImages == null) {
               RoadRenderer.carImages = new Image[5];
            }

            rawBytes = PngEncoder.readResource("/Car" + (carType + 1) + "Near.d");
            // The race uses paletteIndex, the confirmed palette, not paletteChoice from the
            // selection screen.
            carPalette = PngEncoder.readResource("/Car" + (carType + 1) + "Pal" + (paletteIndex + 1) + ".p");

            // Set the palette size based on car type
            if (carType == 0) {
                paletteSize = 18;
            } else if (carType == 1) {
                paletteSize = 16;
            } else {
                paletteSize = 20;
            }

            // Encode all 5 car image frames
            for(int i = 0; i <= 2; i++) {
               // Source frames 0..2 fill slots 0..2. Slots 3 and 4 reuse source frames 1 and 2
               // with the transform argument set to 4, as the third steering wheel frame does.
               RoadRenderer.carImages[i] = PngEncoder.encodeImage(61, 35, paletteSize, rawBytes, carPalette, 0, 0, i, 0);
            }

            RoadRenderer.carImages[3] = PngEncoder.encodeImage(61, 35, paletteSize, rawBytes, carPalette, 0, 4, 1, 0);
            RoadRenderer.carImages[4] = PngEncoder.encodeImage(61, 35, paletteSize, rawBytes, carPalette, 0, 4, 2, 0);

        } catch (Exception exception) {
            // Car images not found in resources, continue without them
        }

        if(opponents == null) {
           opponents = new CarSprite[4];
        }
       // Create the 4 AI opponent CarSprite instances and add them to the sprite manager
        for(int i = 0; i <= 3; i++) {
           opponents[i] = new CarSprite(20, 155, 176, 220, 10);
           sprites.add(opponents[i]);

        }
        // Load the track textures only once
        if (!resourcesLoaded) {
            // Track textures are read only the first time any race is started.
            roadRenderer.loadTextures(trackIndex);
            resourcesLoaded = true;

        }
        // Set up all racing variables for the fresh race
        resetRace();
    }

    /**
     * Fills textLines for screen 41, 42 or 92; any other id leaves textLines as it was. For 92 the
     * text follows selection (0..4).
     */
    public final void loadMenuText(int stateParam) {

    	if(stateParam == 42) {
    		textLines = new String[] {"",
    	              "Developed by:",
    	              "Nightfall Games",
    	              "www.nightfall.example"};
    	    return;
    	}

    	if(stateParam == 41) {
    	    textLines = new String[] {"The tracks are hot and",
    	             "ready for speed. Start",
    	             "your engines and gear up",
    	             "for the most exciting ride",
    	             "ever in the history of",
    	             "underground racing! With",
    	             "five challenging tracks",
    	             "and two game modes, now is",
    	             "the time to claim the",
    	             "title of speed demon in",
    	             "the underground racing",
    	             "scene.",
    	             " ", "The tracks are laid out",
    	             "and ready for groove. Its",
    	             "up to you, to make your",
    	             "move.",
    	             "", "Key Config", "Down/7/8/9: Brake", "Left/4: Turn left", "Right/6: Turn right", "Fire/5: On/Off nitro"};
    	    return;
    	}

    	if(stateParam == 92) {
    	    if(selection == 0) {
    	       textLines = new String[] {"Las Vegas",
    	                "Enjoy the sights, sounds",
    	                "and the sleek lit roads of",
    	                "Vegas! Rev up your engines",
    	                "for this fast paced track",
    	                "in the heart of the one",
    	                "and only Sin City! Viva",
    	                "Las Vegas!"};
    	    } else if(selection == 1) {
    	       textLines = new String[] {"San Francisco",
    	                "Rise like a phoenix from",
    	                "the ashes in this track",
    	                "set along the rolling",
    	                "hills and eclectic",
    	                "architectural mix of San",
    	                "Francisco! Test your",
    	                "wheels on this challenging",
    	                "ride down the hilly and",
    	                "picturesque terrain in",
    	                "California!"};
    	    } else if(selection == 2) {
    	       textLines = new String[] {"Los Angeles",
    	                "Cruise the balmy roads in",
    	                "the cosmopolitan Los",
    	                "Angeles with high-velocity",
    	                "energy typical of its",
    	                "vibrant lifestyle! Realize",
    	                "your dream as top dog in",
    	                "the famous City of Angels!"};
    	    } else if(selection == 3) {
    	       textLines = new String[] {"Miami",
    	                "Roll along the bayside",
    	                "roads in the cultural",
    	                "melting pot of Miami!",
    	                "Party along the beaches",
    	                "where everyday is like the",
    	                "Mardi Gras! Gas it up and",
    	                "tear down party tracks of",
    	                "Florida!"};
    	    } else if(selection == 4) {
    	       textLines = new String[] {"New York",
    	                "Rock on hard on the",
    	                "cosmopolitan roads of the",
    	                "Big Apple! Lights!",
    	                "Cameras! Sound! Action!",
    	                "Let loose and test your",
    	                "skill in this vast city of",
    	                "opportunity!"};
    	    }
    	}
    }

    /**
     * Moves to state 30 so the timer skips game logic and paint keeps the last frame. The actual
     * loading runs on a new thread. A race target first shows the loading screen (31) with its two
     * animation frames.
     */
    public final void switchScreen(final int targetScreen) {
        paused = true;
        state = 30;
        paused = false;
        if (targetScreen == 90) {
            // The loading frames are kept for the whole run, and releaseImages does not clear
            // them.
            if (loadingImages == null) {
                loadingImages = new Image[2];
                try {
                    rawBytes = PngEncoder.readResource("/Loading.d");
                    loadingImages[0] = PngEncoder.encodeImage(32, 32, 256, rawBytes, palBytes, 0, 0, 0, 0);
                    loadingImages[1] = PngEncoder.encodeImage(32, 32, 256, rawBytes, palBytes, 0, 0, 1, 0);
                } catch (Exception exception) {
                }
            }
            // The panel and title bar restart their slide-in animations on the loading screen.
            slideTimer = 150;
            panelTimer = 30;
            state = 31;
        }
        new Thread(){

        	int screen;

        	{
        		screen = targetScreen;
        	}

        	public final void run() {
        		try {
                    // The extra second lets the loading screen appear and animate before the heavy
                    // race load starts.
                    if(screen == 90) {
                        Thread.sleep(1000L);
                    }
                    Thread.sleep(50L);
        		} catch(Exception exception) {
        		}
        		loadScreen(screen);
        	}
        }.start();
    }

    /**
     * Starts a cover wipe with the target screen as its type. Keys stay disabled until the
     * following reveal wipe ends.
     */
    public final void changeScreen(int screen) {
        inputEnabled = false;
        startTransition(176, 220, screen, 2);
    }

    /**
     * Clears the screen-specific images before a load so that two screens' images are never held
     * at once. roadImage, blurImage, arrows, maps and loading frames are kept.
     */
    public final void releaseImages() {

        // Release all cached image objects to free memory before loading new screen

        if (coverImage != null) {
            coverImage = null;
        }

        if (titleImage != null) {
            titleImage = null;
        }

        if (carBigImage != null) {
            carBigImage = null;
        }

        if (meterImage != null) {
            meterImage = null;
        }

        // Release track background images (5 track backgrounds)
        for(int i = 0; i <= 4; i++) {
            if(backgrounds[i] != null) {
                backgrounds[i] = null;
            }
        }

        // Release car selection images (3 cars)
        for(int i = 0; i <= 2; i++) {
            if(carImages[i] != null) {
                carImages[i] = null;
            }
        }

        // Release tune/upgrade item images
        for(int i = 0; i <= 6; i++) {
            if(upgradeImages[i] != null) {
                upgradeImages[i] = null;
            }
        }

        // Release upgrade stage indicator images
        for(int i = 0; i <= 1; i++) {
            if(upgradeStageImages[i] != null) {
                upgradeStageImages[i] = null;
            }
        }

    }

    /**
     * Runs on the thread started by switchScreen. Each branch loads what its screen draws, then
     * state is set and a reveal wipe started; the title screen (11) appears without a wipe.
     */
    public final void loadScreen(int screen) {

        // Release previously loaded images to free RAM before loading new ones
        releaseImages();

        if (screen == 90) {
            // Race screen - load images used during the race
            try {

                if (blurImage == null)
                    blurImage = Image.createImage("/Blur.i");

                if (meterImage == null)
                    meterImage = Image.createImage("/Meter.i");

                // Load scrolling background image for the current track
                if (backgrounds[trackIndex - 1] == null) {
                    // backgrounds is 0-based while trackIndex is 1-based.
                    backgrounds[trackIndex - 1] = Image.createImage("/ScrollingBG" + trackIndex + ".i");
                }
            } catch (Exception exception) {
                // Images not found in resources, continue without them
            }
            // Image loading failures above are ignored so the race can still start.
            initRace();
        } else if (screen == 11) {
            // Title screen - load all menu UI images and set up player data
            try {
                // The short sleeps between loading stages let the timer thread run, including the
                // splash repaint.
                Thread.sleep(30L);
            } catch (Exception exception) {
            }

            String gid = "";

            try {
                // gid and uid are read from the application descriptor. If either read throws, the
                // save is opened with an empty user id.
                gid = midlet.getAppProperty("gid");           // Get game ID from JAD properties
                String uid = midlet.getAppProperty("uid");    // Get user ID from JAD properties
                saveData = new SaveGame(gid, uid);            // Create save data with player identity
            } catch (Exception exception) {
                // No user ID available - use an empty one
                saveData = new SaveGame(gid, "");
            }

            // If save data exists (first position is not -1), load all saved values
            if (saveData.unlockedLevels[0] != -1) {
                // -1 at index 0 of the saved levels means there is nothing saved, and the defaults
                // from the constructor stay.
                cash = saveData.cash;              // Load cash balance
                championshipTime = saveData.championshipTime; // Load the championship's winning times
                carType = saveData.carType;           // Load selected car type
                // The saved palette lives in slot 0 of the upgrade levels.
                paletteIndex = saveData.upgradeOwned[0]; // Load car palette/color selection

                // Load championship progress
                for(int i = 0; i <= 5; i++) {
                   unlockedLevels[i] = saveData.unlockedLevels[i];
                }

                // Load car stat levels
                for(int i = 0; i <= 2; i++) {
                   carStats[i] = saveData.carStats[i];
                }

                // Load owned upgrades
                for(int i = 0; i <= 6; i++) {
                   upgradeOwned[i] = saveData.upgradeOwned[i];
                }
                racesNotWon = saveData.racesNotWon;    // Championship races not won
            }

            try {
                Thread.sleep(30L);
            } catch (Exception exception) {
            }

            try {
                roadImage = Image.createImage("/Road.i");
                coverImage = Image.createImage("/Cover.i");

                // Load and encode arrow images
                arrowImages = new Image[4];
                byte lrudData[] = PngEncoder.readResource("/LRUD.d");
                // Frames 1, 3, 0 and 2 of the arrow strip are stored so that index 0/1 and 2/3
                // pair the arrows used by track select and the other screens.
                arrowImages[0] = PngEncoder.encodeImage(7, 7, 256, lrudData, palBytes, 0, 1, 0, 0);
                arrowImages[1] = PngEncoder.encodeImage(7, 7, 256, lrudData, palBytes, 0, 3, 0, 0);
                arrowImages[2] = PngEncoder.encodeImage(7, 7, 256, lrudData, palBytes, 0, 0, 0, 0);
                arrowImages[3] = PngEncoder.encodeImage(7, 7, 256, lrudData, palBytes, 0, 2, 0, 0);

                // Load menu panel image (bottom panel background)
                steeringImages = new Image[3];
                panelImage = Image.createImage("/Panel.i");

                // Load and encode the steering wheel frames
                byte steerPal[] = PngEncoder.readResource("/Steering.p");
                byte steerData[] = PngEncoder.readResource("/Steering.d");
                for(int i = 0; i < 2; i++) {
                   // Frames 0 and 1 are the centred and one turned steering wheel. Frame 2 is
                   // frame 1 with the transform argument 4, for the other direction.
                   steeringImages[i] = PngEncoder.encodeImage(86, 86, 16, steerData, steerPal, 15, 0, i, 0);
                }
                // Third frame is frame 1 drawn with a transform
                steeringImages[2] = PngEncoder.encodeImage(86, 86, 16, steerData, steerPal, 15, 4, 1, 0);

                // Load title bar image and title image
                titleBarImage = Image.createImage("/CarTop.i");
                titleImage = Image.createImage("/Title.i");

                // Load booster images once
                if(boosterImages == null) {
                   boosterImages = new Image[2];
                   boosterImages[0] = Image.createImage("/BoosterCenter.i");
                   boosterImages[1] = Image.createImage("/BoosterLeft.i");
                }
                // Load wheel images (front and back wheels)
                wheelFront = Image.createImage("/WheelF.i");
                wheelBack = Image.createImage("/WheelB.i");
                // Load the logo
                logoImage = Image.createImage("/Ozura.i");
            } catch (Exception exception) {
                System.out.println("Image not found\n" + exception);
            }

            try {
                Thread.sleep(30L);
            } catch (Exception exception2) {
            }

            // Stop all music and start the intro music
            stopAllMusic();
            introMusic.replay(1);
            frame = 0;                              // Reset animation frame counter
            // The game canvas replaces the splash only after everything for the title is loaded.
            midlet.display.setCurrent(midlet.gameScreen); // Switch display to the game canvas
            midlet.splash.logo = null;              // Release splash screen logo image
            // With splash cleared, the state 31 tick stops repainting it.
            midlet.splash = null;                   // Release splash screen resources
        } else if (screen == 12) {
            // Main menu screen - set up menu items
            if(menuItems != null) {
               // menuItems is only null on the first visit, when the title has already started the
               // intro music.
               stopAllMusic();
               introMusic.replay(1);
            }

            menuItems = (new String[]{
                        "Quick Race", "Go Underground", "Sound Off", "High Scores", "Help", "About", "Exit"
                    });
            pauseItems = (new String[]{
                        "Restart", "Main Menu", "Sound Off", "Exit"
                    });
            // Labels follow the current mute state, so they stay correct however the menu is
            // reached.
            if (!introMusic.enabled) {
                menuItems[2] = "Sound On";
                pauseItems[2] = "Sound On";
            }
            try {
                if (roadImage == null)
                    roadImage = Image.createImage("/Road.i");
                if (titleImage == null)
                    titleImage = Image.createImage("/Title.i");
                if (backgrounds[3] == null)
                    backgrounds[3] = Image.createImage("/ScrollingBG4.i");
            } catch (Exception exception) {
                System.out.println("Image not found\n" + exception);
            }
            frame = 0;
            slideTimer = 150;
            panelTimer = 30;

        } else if (screen != 42 && screen != 41 && screen != 60 && screen != 50) {
            // Screens 41, 42, 50 and 60 are handled by the final else.
            if (screen == 101) {
                // Underground menu screen - load mode selection options
                selection = 0;
                if(modeItems == null) {
                   modeItems = (new String[]{
                           "Free Run", "Race", "Garage", "Exit"
                    });
                }
                try {
                    if(roadImage == null) {
                       roadImage = Image.createImage("/Road.i");
                    }

                    // Determine the palette size for the saved car type
                    if (saveData.carType == 0) {
                        paletteSize = 18;
                    } else if (saveData.carType == 1) {
                        paletteSize = 16;
                    } else {
                        paletteSize = 20;
                    }

                    // The garage car always comes from the saved car type and palette, not from a
                    // quick race choice.
                    carBigImage = PngEncoder.encodeImage(120, 60, paletteSize,
                             PngEncoder.readResource("/Car" + (saveData.carType + 1) + "Big.d"),
                             PngEncoder.readResource("/Car" + (saveData.carType + 1) + "Pal" + (saveData.upgradeOwned[0] + 1) + ".p"), 0, 0, 0, 0);
                    if(backgrounds[3] == null)
                       backgrounds[3] = Image.createImage("/ScrollingBG4.i");
                } catch (Exception exception) {
                }
                carType = saveData.carType;
                paletteIndex = saveData.upgradeOwned[0];
                // The career car's stats, which a quick race's car choice overwrites
                for(int i = 0; i <= 2; i++) {
                   carStats[i] = saveData.carStats[i];
                }
                // The dialog is offered only in a normal underground game (index 0 is 0) when all
                // five track flags are set. {0,1,1,1,1,1} shows it; {0,1,0,1,1,1} does not. It is
                // recomputed on every visit.
                championshipReady = false;
                // Outside championship mode, check whether all 5 tracks have been won
                if (unlockedLevels[0] == 0) {
                    for(int i = 1; i <= 5; i++) {
                       if (unlockedLevels[i] == 0) {
                         championshipReady = false;
                         break;  // Not all tracks won, ready flag is false
                       } else {
                         championshipReady = true;
                       }
                    }
                }
                slideTimer = 150;
                panelTimer = 30;
                frame = 0;
            } else if (screen == 91) {
                // Car selection screen - load blur image and car images

                selection = 0;
                // The car list starts at car 0, with palette choice closed.
                menuState = 0;

                try {
                    if (blurImage == null)
                      blurImage = Image.createImage("/Blur.i");

                    if (backgrounds[4] == null) {
                      backgrounds[4] = Image.createImage("/ScrollingBG5.i");
                    }
                    // Each car is first shown in palette 1 with its own palette size (18, 16, 20).
                    if (carImages[0] == null)
                       carImages[0] = PngEncoder.encodeImage(120, 60, 18, PngEncoder.readResource("/Car1Big.d"), PngEncoder.readResource("/Car1Pal1.p"), 0, 0, 0, 0);
                    if (carImages[1] == null)
                       carImages[1] = PngEncoder.encodeImage(120, 60, 16,	PngEncoder.readResource("/Car2Big.d"), PngEncoder.readResource("/Car2Pal1.p"), 0, 0, 0, 0);
                    if (carImages[2] == null)
                       carImages[2] = PngEncoder.encodeImage(120, 60, 20, PngEncoder.readResource("/Car3Big.d"), PngEncoder.readResource("/Car3Pal1.p"), 0, 0, 0, 0);
                } catch (Exception exception) {
                }
                frame = 0;
                slideTimer = 150;
                panelTimer = 30;
                // The stat bars grow again from zero.
                statBarGrowth = 0;
            } else if (screen == 92) {
                // Track selection screen - load map and track background images
                menuState = 0;
                scroll = 0;
                // Only four description lines fit below the track map.
                scrollLimit = 4;

                try {
                    rawBytes = PngEncoder.readResource("/Map.d");

                    // Load map images for each track
                    for(int i = 0; i <= 4; i++) {
                        if (mapImages[i] == null)
                           mapImages[i] = PngEncoder.encodeImage(68, 53, 256, rawBytes, palBytes, 0, 0, i, 0);
                    }

                    // Load track background images for each track (5 tracks)
                    for(int i = 0; i <= 4; i++) {
                        if(backgrounds[i] == null)
                           backgrounds[i] = Image.createImage("/ScrollingBG" + (i + 1) + ".i");
                    }

                } catch (Exception exception) {
                }

                // Set initial track selection based on championship progress
                if (unlockedLevels[0] > 0) {
                    // In championship mode the track is fixed by the saved progress
                    trackIndex = (byte) saveData.unlockedLevels[0];
                    // In championship mode the track comes from the save and selection is its
                    // 0-based index.
                    selection = (byte)(trackIndex - 1);           // Convert 1-based to 0-based index
                } else {
                    selection = 0;  // Default to first track
                }

                // Load the descriptive text for the selected track
                loadMenuText(screen);
                slideTimer = 150;
                panelTimer = 30;
                frame = 0;
            } else if (screen == 93) {
                // Tune/upgrade screen - load upgrade images, stage icons, and background
                selection = 1;
                // Item 0 is the palette slot and cannot be chosen, so browsing starts at item 1.
                menuState = 0;
                try {
                    rawBytes = PngEncoder.readResource("/Upgrades.d");

                    // Load upgrade item images (items 1 to 6)
                    for(int i = 0; i <= 6; i++) {
                        // No icon is made for item 0, which is never drawn as an item.
                        if ((i != 0) && (upgradeImages[i] == null)) {
                            upgradeImages[i] = PngEncoder.encodeImage(32, 32, 256, rawBytes, palBytes, 0, 0, i, 0);
                        }
                    }

                    rawBytes = PngEncoder.readResource("/UpgradeStage.d");

                    // Load upgrade stage indicator images
                    for(int i = 0; i <= 1; i++) {
                        if (upgradeStageImages[i] == null) {
                            upgradeStageImages[i] = PngEncoder.encodeImage(32, 32, 256, rawBytes, palBytes, 0, 0, i, 0);
                        }
                    }

                // Load the tune screen background
                    if(backgrounds[4] == null) {
                        backgrounds[4] = Image.createImage("/ScrollingBG5.i");
                    }

                // Determine the palette size for display
                if(carType == 0) {
                      paletteSize = 18;
                } else if(carType == 1) {
                     paletteSize = 16;
                } else {
                    paletteSize = 20;
                }
                    carBigImage = PngEncoder.encodeImage(120, 60, paletteSize,
                    PngEncoder.readResource("/Car" + (saveData.carType + 1) + "Big.d"),
                    PngEncoder.readResource("/Car" + (saveData.carType + 1) + "Pal" + (saveData.upgradeOwned[0] + 1) + ".p"), 0, 0, 0, 0);

                } catch (Exception exception) {
                }
                frame = 0;
                statBarGrowth = 0;
            } else if (screen == 70) {
                // Race finish screen - load cover image and play ending music
                try {
                    if(coverImage == null)
                        coverImage = Image.createImage("/Cover.i");
                } catch (Exception exception) {

                }

                slideTimer = 150;
                panelTimer = 30;
                stopAllMusic();
                endingMusic.replay(1);
            } else if (screen == 20) {
                // Exit screen - no loading needed, just reset animation
                frame = 0;
                slideTimer = 150;
                panelTimer = 30;
            } else if (screen == 32) {
                // Network upload screen - start background upload/verify thread
                worker = new Thread(this);
                // The new thread becomes worker, which the upload uses to detect cancellation.
                worker.start();
            }
        } else {
        // High scores, about, or instructions screen - load text content and background
            if (screen != 50) {
            	loadMenuText(screen);
            }
            scroll = 0;
            // Info screens show eight lines per page.
            scrollLimit = 8;

            try {
                if(roadImage == null) {
                   roadImage = Image.createImage("/Road.i");
                }
            }
            catch (Exception exception) {
            }

            frame = 0;
            slideTimer = 150;
            panelTimer = 30;
        }

        if (screen != 11) {
            frameCount++;

            // The reveal wipe (type 0) uncovers the new screen. When it ends, the timer sets frame
            // to 0 and enables input.
            startTransition(176, 220, 0, transitionNext);
        }
        // state is set last so that paint and the timer only see the new screen once its data is
        // loaded.
        state = screen;

        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Draws one race frame. It also advances the physics by 83 ms per paint while not paused, and
     * runs the finish sequence with its rewards.
     */
    public final void drawRace() {

        // Fill the full game screen area with solid white to clear the previous frame
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, 176, 220);
        // Delegate road rendering to RoadRenderer
        roadRenderer.render(bufferGraphics);

        // Restore the clip to full screen after road rendering
        bufferGraphics.setClip(0, 0, 176, 220);

        // Draw the finish line effect once it has started
        if (roadRenderer.finishInSight) {
            bufferGraphics.setColor(255, 255, 255);
            // Draw a thin 2-pixel horizontal line at the finish line position
            bufferGraphics.fillRect(0, roadRenderer.finishLineY, 176, 2);
            // The finish is recorded once, when the line passes y 190, the top of the nitro panel.
            // The position at that moment becomes the result.
            if (roadRenderer.finishLineY > 190 && finishTimer <= 0) {
                finishTimer = 1;
                finalPosition = position;
            }
        }

        // After the countdown the race is running
        if (frame > 30) {
            if (finishTimer > 0) {
            	TextRenderer.drawText("Finish", 88, 80, 2, 1); // Centered "Finish" text
                // finishTimer counts 1..30 (about 2.5 s of "Finish"), then becomes -1 so this
                // block runs only once.
                finishTimer++;
                if(finishTimer > 30) {
                    finishTimer = -1;
                    raceFinished = true;
                    roadRenderer.finishInSight = false;

                    // Convert raceTime (seconds) to hours:minutes:seconds string
                    seconds = raceTime % 60;
                    // For raceTime 3725: seconds 5 (above), minutes 62 % 60 = 2 and hours 1, shown
                    // as 01:02:05.
                    minutes = raceTime / 60 % 60;
                    hours = raceTime / 60 / 60;

                    // Format seconds as two digits (prepend "0" if < 10)
                    if(seconds < 10) {
                       secondText = "0" + seconds;
                    } else {
                       secondText = "" + seconds;
                    }

                    // Format minutes as two digits
                    if(minutes < 10) {
                       minuteText = "0" + minutes;
                    } else {
                       minuteText = "" + minutes;
                    }

                    // Format hours as two digits
                    if(hours < 10) {
                       hourText = "0" + hours;
                    } else {
                       hourText = "" + hours;
                    }

                    // Set position suffix: st, nd, rd, or th based on finish position
                    if (finalPosition == 1) {
                        positionSuffix = "st";
                    } else if (finalPosition == 2) {
                        positionSuffix = "nd";
                    } else if (finalPosition == 3) {
                        positionSuffix = "rd";
                    } else {
                        positionSuffix = "th";
                    }

                    // If we were in an underground race...
                    if (raceType == 101 && raceId == 103) {
                        // Only the underground "Race" mode pays cash and updates progress; free
                        // run (102) and quick race (100) do not.
                        if (finalPosition == 1) {

                            // Flag 1 means this track was already won. A first win pays 500 *
                            // track + 300 and a repeat 300 + 100 * track, so track 3 pays 1800
                            // first and 600 after.
                            if (unlockedLevels[trackIndex] == 1) {
                                cashWon = 300 + trackIndex * 100;
                            } else {
                                cashWon = 500 * trackIndex + 300;
                            }
                            cash += cashWon;
                            unlockedLevels[trackIndex] = 1;
                            // In championship mode the race time adds to the total, and index 0
                            // moves on to the next track, which the track screen then fixes as the
                            // only choice.
                            if (unlockedLevels[0] > 0) {
                                championshipTime += raceTime;
                                unlockedLevels[0]++;
                            }
                        } else {
                            cashWon = 150;
                            cash += cashWon;
                            if (unlockedLevels[0] > 0) {
                               // Only non-winning championship races are counted. Each one costs
                               // 10 points in the final score.
                               racesNotWon++;
                            }
                        }

                        saveData.save(saveData.bestScores[1], cash, championshipTime, saveData.carType, unlockedLevels, saveData.carStats,
                           saveData.upgradeOwned, racesNotWon, saveData.scoreSent, saveData.userId, saveData.phoneNumber,
                           saveData.password);

                    } else {
                        // cashWon 0 hides the cash line on the finish screen.
                        cashWon = 0; // No cash for quick race or free run
                    }

                    // Championship complete: if all 5 levels done (unlockedLevels[0] > 5)
                    if (unlockedLevels[0] > 5) {
                        // After track 5 is won, unlockedLevels[0] reaches 6. The championship is
                        // then closed and every track flag cleared. The score saved below is 5000
                        // - 2 * championshipTime - 10 * racesNotWon; 600 s with 2 losses gives
                        // 5000 - 1200 - 20 = 3780.
                        unlockedLevels[0] = -1; // Championship done flag
                        for(int i = 1; i <= 5; i++) {
                           unlockedLevels[i] = 0; // Reset levels for new championship
                        }

                        // Save the final score with time and rank penalties subtracted
                        saveData.save(5000 - championshipTime * 2 - racesNotWon * 10, cash, championshipTime, saveData.carType, unlockedLevels, saveData.carStats, saveData.upgradeOwned, racesNotWon, 0, saveData.userId, saveData.phoneNumber, saveData.password);
                        // The save above passes scoreSent 0, so the new last score blinks on the
                        // high scores screen until it is submitted.
                        allLevelsDone = true;
                        raceMusic.stop();
                        changeScreen(70);

                    } else {
                        // Normal end of race - stop music and go to the finish screen
                        raceMusic.stop();
                        changeScreen(70);
                    }

                }
            }

            if(menuState == 0) {
              // The physics step matches the 83 ms tick. It stops while the pause menu or the
              // hidden-pause overlay is up.
              roadRenderer.stepPhysics(83);
            }

        // Pre-race countdown display (3, 2, 1) during the initial frames
        } else if (frame < 10) {
            // Frames 0..9, 10..19 and 20..29 show 3, 2 and 1. Frame 30 shows nothing.
            TextRenderer.drawText("3", 88, 80, 2, 1);
        } else if (frame < 20) {
            TextRenderer.drawText("2", 88, 80, 2, 1);
        } else if (frame < 30) {
            TextRenderer.drawText("1", 88, 80, 2, 1);
        }

         // An opponent level with or behind the player is pushed down at gap / 8, so 80 units
         // behind gives y = 160.
         for(int i = 0; i <= 3; i++) {
            if(roadRenderer.distance < opponents[i].distance) {
               /*  When the opponent is ahead of the player, calculate their screen Y position
               /  based on how far ahead they are. Farther away = higher up on screen.  */
               if ((opponents[i].distance - roadRenderer.distance >> 16) < 1400L) {
                 // The gap in world units is diff >> 16. Far gaps (800..1400) and medium gaps
                 // (100..800) map at gap / 64 (>> 22). Close gaps map at gap / 8 (>> 19), so 100
                 // units ahead gives 150 - 12 = 138. Gaps of 1400 or more leave screenY unchanged.
                 if ((opponents[i].distance - roadRenderer.distance >> 16) < 1400L && (opponents[i].distance - roadRenderer.distance >> 16) > 800L) {
                    // Far ahead - only placed once the player has moved off the start
                   if(roadRenderer.distance >> 16 > 15L) {
                     // Far opponents are only placed once the player is more than 15 units from
                     // the start.
                     opponents[i].screenY = 150 - (int)((opponents[i].distance - roadRenderer.distance) >> 22);
                   }

                 } else if ((opponents[i].distance - roadRenderer.distance >> 16) <= 800L && (opponents[i].distance - roadRenderer.distance >> 16) > 100L) {
                    // Medium distance - slightly different offset
                    opponents[i].screenY = 147 - (int)((opponents[i].distance - roadRenderer.distance) >> 22);

                 } else {
                    // Close ahead - finer perspective scale
                    opponents[i].screenY = 150 - (int)((opponents[i].distance - roadRenderer.distance) >> 19);
                 }
               }
            } else if (roadRenderer.distance >= opponents[i].distance) {
               // Opponent is behind the player - move them down the screen
               opponents[i].screenY = 150 + Math.abs((int)((opponents[i].distance - roadRenderer.distance) >> 19));
            }
        }

        bufferGraphics.setClip(0, 0, 176, 220);
        sprites.drawVisible(bufferGraphics);
        // The player car is drawn between the two sprite passes, so it layers between those
        // groups.
        roadRenderer.renderCar(bufferGraphics);
        sprites.drawRemaining(bufferGraphics);
        bufferGraphics.setClip(0, 0, 176, 220);

        // Display the player's current position (1-5) in the top-right corner
        TextRenderer.drawText("Pos", 129, 10, 1, 2);
        TextRenderer.drawText("" + position, 151, 10, 2, 2);
        TextRenderer.drawText("/ 5", 153, 10, 1, 0);

        // Draw the nitro meter at the bottom of the screen
        // Background for the nitro bar area (white)
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.fillRect(0, 190, 176, 30);
        // Red nitro fill bar proportional to the nitro meter (0-153 range)
        bufferGraphics.setColor(255, 0, 0);
        // The bar starts at x 10 and is at most 153 px wide, ending at x 163 under the meter
        // frame.
        bufferGraphics.fillRect(10, 194, nitroBar, 13);
        // Meter container image overlay
        bufferGraphics.drawImage(meterImage, 0, 190, 0);
        // speed >> 18 is the displayed speed value.
        TextRenderer.drawText("" + (roadRenderer.speed >> 18), 132, 208, 2, 0);

        // Pause menu overlay
        if (menuState != 1) {
            // menuState 0 is racing, 1 the pause menu, and 2 paused after the canvas was hidden.
            if (menuState == 2) {
                // Resume hint
            	TextRenderer.drawText("Pause", 88, 110, 2, 1);
            	TextRenderer.drawText("Resume", 3, 210, 1, 0);
            }
        } else {
        	drawTitleBar("Pause");
        	// Darken the game view with a blurred overlay
            for(int tx = 0; tx <= 4; tx++) {
                for(int ty = 0; ty <= 4; ty++) {
                   // 5 by 5 tiles of 20 px cover the 100x100 menu box at (38, 60).
                   bufferGraphics.drawImage(blurImage, 38 + tx * 20, 60 + ty * 20, 0);
                }
            }

            // Draw the pause menu
            bufferGraphics.setColor(108, 182, 252);
            bufferGraphics.drawRect(38, 60, 100, 100);
            for(int i = 0; i <= 3; i++) {
                if(selection == i) {
                   // The selected entry is drawn 2 px higher in the larger font.
                   TextRenderer.drawText(pauseItems[i], 88, 90 + i * 15 - 2, 2, 1);
                } else {
                   TextRenderer.drawText(pauseItems[i], 88, 90 + i * 15, 1, 1);
                }
            }
            drawPanel();
            // Softkey labels for the pause menu
            TextRenderer.drawText("Select", 3, 209, 1, 0);    // Left softkey
            TextRenderer.drawText("Cancel ", 173, 209, 1, 2);   // Right softkey
        }
    }

    /**
     * While panelTimer is below 30, the bar is drawn 12 - panelTimer px lower, so it slides down
     * from above the screen. At 27 the bar image is at y -15.
     */
    public final void drawTitleBar(String title) {
    	// Draw the title bar with slide in effect
    	if(panelTimer < 30) {
    		bufferGraphics.setColor(3, 3, 3);
            bufferGraphics.fillRect(0, 0, 176, 12 - panelTimer);
            bufferGraphics.drawImage(titleBarImage, 0, -panelTimer + 12, Graphics.TOP | Graphics.LEFT);
            if(title != "") {
                TextRenderer.drawText(title, 88, -(panelTimer - 7), 2, 1);
            }
    	} else {
            // Animation complete - draw title bar at its fixed position
            bufferGraphics.setColor(3, 3, 3);
            bufferGraphics.fillRect(0, 0, 176, 12);  // Full dark background bar
            bufferGraphics.drawImage(titleBarImage, 0, 12, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawPanel() {
    	// Draw the bottom panel with slide in effect
        if (slideTimer > 110) {
            // The panel rises from y 216 (slideTimer 146) to y 180 (slideTimer 110), after which
            // it is drawn fixed.
            bufferGraphics.drawImage(panelImage, 0, 220 - (150 - slideTimer), Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(steeringImages[arrowDirection], 88, 220 - (150 - slideTimer), Graphics.HCENTER | Graphics.TOP);
        } else {
            bufferGraphics.drawImage(panelImage, 0, 180, Graphics.TOP | Graphics.LEFT);
            // arrowDirection picks the centred (0) or one of the two turned (1, 2) wheel frames.
            bufferGraphics.drawImage(steeringImages[arrowDirection], 88, 170, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * State 11 draws the title; state 12 draws the main menu, whose background scrolls when the
     * selection changes.
     */
    public final void drawMainMenu() {
    	// Draws the title screen or the main menu with its scrolling background
    	if(state == 11) {
    		// Title screen
    		bufferGraphics.setColor(0, 0, 0);
    		bufferGraphics.fillRect(0, 0, 176, 86);
    		// Draw the cover image at the bottom of the screen
    		bufferGraphics.drawImage(coverImage, 88, 220, Graphics.HCENTER | Graphics.BOTTOM);
    		// Draw the title logo centered at the top
    		bufferGraphics.drawImage(titleImage, 88, 5, Graphics.HCENTER | Graphics.TOP);
    		// Flash the "Press Any Key"
    		if(frame % 10 < 5) {
    			TextRenderer.drawText("Press Any Key", 88, 195, 1, 1);
    		}
    		// Draw the logo near the bottom
    		bufferGraphics.drawImage(logoImage, 88, 208, Graphics.HCENTER | Graphics.TOP);
    	} else {
    		// Main menu

    		// Fill the entire background with opaque black
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            // Draw a purple band just above the background image
             bufferGraphics.setColor(75, 52, 113);
            bufferGraphics.fillRect(0, 60, 176, 10);

            // Only draw the road once the background has stopped scrolling
            if(slideLeft >= 8 && slideRight >= 8) {
               // The road and the menu text wait until both scroll counters are done.
               bufferGraphics.drawImage(roadImage, 88, 135, Graphics.HCENTER | Graphics.TOP);
            } else {
               // Clear the lower area while the background scrolls
               bufferGraphics.setColor(0, 0, 0);
               bufferGraphics.fillRect(0, 70, 176, 150);
            }

            // Scroll the background and its twinkling lights horizontally
            if(slideLeft < 8) {
               bgScroll += 4;  // Move background X offset rightward by 4px/tick

               for(int i = 0; i <= 6; i++) {
                  // Lights move with the background so they stay on the same windows.
                  menuLights[i][0] += 4;
               }
            }
            if(slideRight < 8) {
              bgScroll -= 4;  // Move background X offset leftward by 4px/tick

              for(int i = 0; i <= 6; i++) {
                 menuLights[i][0] -= 4;
              }
            }

            // Wrap the scroll offset and light positions into the 0-176 screen width
            while(bgScroll < 0) {
               bgScroll += 176;
            }
            // Wrapping keeps bgScroll in 0..175, which the two-tile drawing below relies on.
            while(bgScroll >= 176) {
               bgScroll -= 176;
            }
            for(int i = 0; i <= 6; i++) {
               if(menuLights[i][0] < 0) {
                  menuLights[i][0] += 176;
               } else if(menuLights[i][0] > 176) {
                  menuLights[i][0] -= 176;
               }
            }

            // Draw the scrolling background image as repeated tiles
            // Start position is one screen width to the left
            bgRedraw = bgScroll - 176;
            // bgScroll is kept in 0..175, so starting one width to the left always takes exactly
            // two tiles to cover the screen. bgScroll 40 draws tiles at -136 and 40.
            while(bgRedraw < 176) {
               bufferGraphics.drawImage(backgrounds[3], bgRedraw, 70, 0);
               // Move right by one full screen width to draw the next tile
              bgRedraw += 176;
            }

            // Draw the twinkling lights, each group blinking at a different rate
            bufferGraphics.setColor(223, 227, 116);
            for(int i = 0; i <= 6; i++) {

                // Each light group blinks on its own cycle: lights 0 and 4 are on for frames
                // 16..39 of 50, lights 1, 3 and 6 for 6..12 of 16, lights 2 and 5 for 9..24 of 30.
                if(frame % 50 > 15 && frame % 50 < 40 && (i == 0 || i == 4)) {
                   bufferGraphics.fillRect(menuLights[i][0], menuLights[i][1], 1, 1);
                } else if(frame % 16 > 5 && frame % 16 < 13 && (i == 1 || i == 3 || i == 6)) {
                  bufferGraphics.fillRect(menuLights[i][0], menuLights[i][1], 1, 1);
                } else if(frame % 30 > 8 && frame % 30 < 25 && (i == 2 || i == 5)) {
                  bufferGraphics.fillRect(menuLights[i][0], menuLights[i][1], 1, 1);
                }
            }
            // Title bar above the background
            bufferGraphics.setColor(3, 3, 3);
            bufferGraphics.fillRect(0, 40, 176, 12);
            bufferGraphics.drawImage(titleBarImage, 0, 52, Graphics.TOP | Graphics.LEFT);

            // Draw the title image at the top
            bufferGraphics.drawImage(titleImage, 88, 5, Graphics.HCENTER | Graphics.TOP);

            // Draw the currently highlighted menu item text
            if (slideTimer > 110 || slideLeft < 8 || slideRight < 8) {
                // Don't draw menu text while the panel or background is still animating
            } else {
                // menuState 1 is the Continue / New Game choice after "Go Underground".
                if(menuState == 0) {
                    // Main menu state: show the currently selected menu item name in large font
                   TextRenderer.drawText(menuItems[selection], 88, 150, 3, 1);
                } else {
                    // Underground sub-menu: continue or start a new game
                   TextRenderer.drawText(selection == 0 ? "Continue" : "New Game", 88, 150, 3, 1);
                }
            }
            drawPanel();
    	}
    }

    public final void drawHighScores() {
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, 176, 220);
        bufferGraphics.drawImage(roadImage, 0, 135, 0);
        drawTitleBar("High Scores");

        TextRenderer.drawText("Highest Score:", 12, 65, 1, 0);
        TextRenderer.drawText(String.valueOf(saveData.bestScores[0]), 17, 80, 2, 0);
        TextRenderer.drawText("Last Score:", 12, 100, 1, 0);
        // The last score blinks while it has not been sent and is nonzero. It is shown steadily
        // once sent or when it is 0; && binds before ||.
        if (frame % 10 < 5 && saveData.bestScores[1] != 0 && saveData.scoreSent == 0 || saveData.scoreSent == 1 || saveData.bestScores[1] == 0) {
            TextRenderer.drawText(String.valueOf(saveData.bestScores[1]), 17, 115, 2, 0);
        }
        drawPanel();
        TextRenderer.drawText("Submit", 3, 209, 1, 0);
        TextRenderer.drawText("Back", 173, 209, 1, 2);
    }

    public final void drawInfo() {
        // Clear the full screen to black
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, 176, 220);

        // Draw the road image at the lower part of the screen
        bufferGraphics.drawImage(roadImage, 0, 135, 0);

        if (state == 42) {
        	drawTitleBar("About");
        } else {
        	drawTitleBar("Instruction");
        }

        int instructionIndex = -scroll / 12 + scrollLimit; // calculate the last text line index
        // Clamp to array length to prevent ArrayIndexOutOfBoundsException
        if(instructionIndex > textLines.length) {
           instructionIndex = textLines.length;
        }

        for(int i = -scroll / 12; i < instructionIndex; i++) {
            // A line following an empty line is drawn as a heading, 5 px further left and 3 px
            // higher, in the other font size.
            if(i != 0 && textLines[i - 1].equals("")) {
               // A line following a blank line is a heading, drawn further left and 3px higher
               TextRenderer.drawText(textLines[i], 12, 48 + 12 * i + scroll - 1, state != 42 ? 2 : 1, 0);
            } else {
               TextRenderer.drawText(textLines[i], 17, 50 + 12 * i + scroll, state != 42 ? 1 : 2, 0);
            }
        }

        // Draw scroll indicator arrows if there is more text above/below
        // Up arrow: visible when the text has been scrolled
        if(scroll < 0) {
           bufferGraphics.drawImage(arrowImages[2], 80, 160, Graphics.TOP | Graphics.LEFT);
        }
        // Down arrow: visible when there is still more text below not yet displayed
        if(scrollLimit - 1 - scroll / 12 < textLines.length - 1) {
           // The down arrow stays visible while the last visible index is below the last line
           // index.
           bufferGraphics.drawImage(arrowImages[3], 91, 160, Graphics.TOP | Graphics.LEFT);
        }
        drawPanel();

        if (state == 60) {
        	TextRenderer.drawText("Next", 3, 209, 1, 0);
        }
        TextRenderer.drawText("Back", 173, 209, 1, 2);
    }

    public final void drawLoading() {
        // Clear the full screen to black
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, 176, 220);

        // Loading screen - draw the "Loading" label and animated graphic
        if(state == 31) {
        	drawTitleBar("");
            // Draw two purple horizontal stripes to frame the loading animation area
            bufferGraphics.setColor(128, 0, 255);
            bufferGraphics.fillRect(0, 68, 176, 3);  // Top border stripe at y=68
            bufferGraphics.fillRect(0, 118, 176, 3); // Bottom border stripe at y=118

            // The loading text and animation appear only after the title bar has finished sliding
            // in.
            if(panelTimer <= 0) {
                // Draw the loading indicator once the title bar animation is done
            	TextRenderer.drawText("Loading", 68, 90, 2, 1);
               // Alternate between the two loading images every frame
               bufferGraphics.drawImage(loadingImages[frame % 2], 116, 80, 0);
            }
            drawPanel();
        }

        // Upload screen - draw the status text during network upload/verification
        if (state == 32) {
            // Inside this block state is 32, so the status line is drawn at y 80 in the small
            // font.
            TextRenderer.drawText(statusText, 87, 110 - (state == 31 ? 0 : 30), state == 31 ? 2 : 1, 1);

            // Draw the secondary status line (not in phone number mode)
            if(uploadMode != 1) {
               // In phone number mode (1) subText is not drawn, and the message is moved up 12 px
               // to use its place.
               TextRenderer.drawText(subText, 87, 98, 1, 1);
            }
            try {
               int textLen = messageText.length();  // Total length of the message string

               // The line width in characters is derived from the font. A 6-pixel character width
               // would give 176 / 5 = 35 characters per line.
               int charsPerLine = 176 / (TextRenderer.smallCharWidth - 1);
               int lineHeight = TextRenderer.smallCharHeight + 3;

                // Word-wrap loop: draw the message line by line
                int lineY = 0;
                int lineCount = 0;
                int nextStart = 0;
                while(nextStart < textLen) {

                    // A line breaks at the last space within reach, dropping the space. Without a
                    // space it breaks after the last '@', keeping it; otherwise it cuts at the
                    // full width.
                    if(nextStart + charsPerLine < textLen) {
                      // Not the last chunk - break at a word boundary
                      int endPos;
                      if((endPos = messageText.lastIndexOf(' ', nextStart + charsPerLine)) < nextStart) {
                          // No space found - break after an '@' (for email addresses in message)
                          endPos = messageText.lastIndexOf('@', nextStart + charsPerLine);
                          if(endPos < nextStart) {
                              // No '@' either - break at the full line length
                              endPos = nextStart + charsPerLine - 1;
                          }
                          TextRenderer.drawText(messageText.substring(nextStart, endPos + 1), 87, 116 + lineY - (uploadMode != 1 ? 0 : 12), 1, 1);
                      } else {
                          // Space found - draw the line up to (but not including) the space
                          TextRenderer.drawText(messageText.substring(nextStart, endPos), 87, 116 + lineY - (uploadMode != 1 ? 0 : 12), 1, 1);
                      }
                      // nextStart always moves forward, because every break point found is at or
                      // after nextStart.
                      nextStart = endPos + 1; // Start next line after the space or '@'
                      lineY += lineHeight;

                   } else {
                     TextRenderer.drawText(messageText.substring(nextStart), 87, 116 + lineY - (uploadMode != 1 ? 0 : 12), 1, 1);
                     nextStart = textLen;
                   }
                }
            } catch (Exception formatException) {
            }
                TextRenderer.drawText("Cancel", 173, 209, 1, 2);
        }
    }

    /**
     * Draws the car list (menuState 0) or the palette choice (menuState 1) with base stats for the
     * highlighted car.
     */
    public final void drawCarSelect() {
    	// Draw the top background area behind the title bar
        bufferGraphics.setColor(89, 96, 54);
        bufferGraphics.fillRect(0, 0, 176, 60);

        // Fill a 176x160 dark gray rectangle in the main area
        bufferGraphics.setColor(77, 77, 77);
        bufferGraphics.fillRect(0, 60, 176, 160);
        drawTitleBar("Select your ride");
        // Draw the road image
        bufferGraphics.drawImage(roadImage, 0, 50, 0);

        // Draw the street background image at y=40 (below title bar)
        bufferGraphics.drawImage(backgrounds[4], 0, 40, 0);

        // Draw and animate the car image with a sliding effect
        if(carSwitching) {
           slideOffset++;  // Increment the slide animation counter by 1 each frame

            // Slide the car in at 7 pixels per frame
            if(slideOffset < 5) {
               // The car slides right 7 px per frame, reaching x = 28 on frame 4. A 120-pixel
               // image centred at 88 also has its left edge at 88 - 60 = 28, so the switch to
               // centred drawing does not jump.
               bufferGraphics.drawImage(carImages[selection], slideOffset * 7, 60, Graphics.TOP | Graphics.LEFT);
            } else {
                // Draw centered and end the animation
               bufferGraphics.drawImage(carImages[selection], 88, 60, Graphics.HCENTER | Graphics.TOP);
               // The slide ends after five frames.
               carSwitching = false;
            }
        } else {
           if(carChanged) {
              // Car image is being re-encoded with a new palette - show "Loading" text
             TextRenderer.drawText("Loading", 88, 110, 2, 1);
           } else {
              // No animation in progress - draw the selected car at center position
              bufferGraphics.drawImage(carImages[selection], 88, 60, Graphics.HCENTER | Graphics.TOP);
          }
       }

        bufferGraphics.setColor(0, 0, 0);

        // Draw 3 black outlined rectangles for the stat bars
       for(int i = 0; i <= 2; i++) {
          bufferGraphics.drawRect(25, 125 + i * 8, 120, 8);
       }
       // Draw the outline box around the right part of the stat bars
        bufferGraphics.drawRect(90, 125, 55, 24);
        // Stat labels
        TextRenderer.drawText("Acceleration", 26, 126, 1, 0);
        TextRenderer.drawText("Top Speed", 26, 134, 1, 0);
        TextRenderer.drawText("Handling", 26, 142, 1, 0);

        // Draw the green filled portions of the stat bars, growing in over 12 frames
        bufferGraphics.setColor(0, 255, 128);
        for(int i = 0; i <= 2; i++) {
           // statBarGrowth is advanced inside this loop, three times per paint, so the bars reach
           // full width after four paints. Full width is stat * 7, for example 3 * 7 = 21 px.
           bufferGraphics.fillRect(88, 126 + i * 8, upgradeStats[selection][i] * 7 * statBarGrowth / 12, 7);
          if(statBarGrowth < 12) {
             statBarGrowth++;
          }
        }

        // Draw the palette swatches with the current one highlighted
        if(menuState == 1) {
            bufferGraphics.setColor(255, 255, 255);
            // The white 12x12 square sits 1 px around the 10x10 swatch at 94 + 14 * paletteChoice.
            bufferGraphics.fillRect(161, 93 + paletteChoice * 14, 12, 12);

            // draw five colored swatches based on the car type
            // Car type 0
            if(carType == 0) {
                bufferGraphics.setColor(255, 9, 9);
                bufferGraphics.fillRect(162, 94, 10, 10);
                bufferGraphics.setColor(255, 3, 188);
                bufferGraphics.fillRect(162, 108, 10, 10);
                bufferGraphics.setColor(2, 5, 179);
                bufferGraphics.fillRect(162, 122, 10, 10);
                bufferGraphics.setColor(171, 188, 187);
                bufferGraphics.fillRect(162, 136, 10, 10);
                bufferGraphics.setColor(10, 178, 0);
                bufferGraphics.fillRect(162, 150, 10, 10);
           // Car type 1
            } else if(carType == 1) {
                bufferGraphics.setColor(242, 70, 28);
                bufferGraphics.fillRect(162, 94, 10, 10);
                bufferGraphics.setColor(3, 242, 121);
                bufferGraphics.fillRect(162, 108, 10, 10);
                bufferGraphics.setColor(63, 6, 252);
                bufferGraphics.fillRect(162, 122, 10, 10);
                bufferGraphics.setColor(139, 2, 204);
                bufferGraphics.fillRect(162, 136, 10, 10);
                bufferGraphics.setColor(255, 169, 0);
                bufferGraphics.fillRect(162, 150, 10, 10);
            // Car type 2
            } else {
                bufferGraphics.setColor(56, 135, 47);
                bufferGraphics.fillRect(162, 94, 10, 10);
                bufferGraphics.setColor(227, 91, 179);
                bufferGraphics.fillRect(162, 108, 10, 10);
                bufferGraphics.setColor(146, 59, 227);
                bufferGraphics.fillRect(162, 122, 10, 10);
                bufferGraphics.setColor(208, 43, 43);
                bufferGraphics.fillRect(162, 136, 10, 10);
                bufferGraphics.setColor(60, 62, 228);
                bufferGraphics.fillRect(162, 150, 10, 10);
            }
        }

        // Draw the bottom menu panel
        drawPanel();
        TextRenderer.drawText("Select", 3, 209, 1, 0);    // Left softkey
        TextRenderer.drawText("Back", 173, 209, 1, 2);     // Right softkey
    }

    public final void drawTrackSelect() {
    	 // Fill the entire background with black
         bufferGraphics.setColor(0, 0, 0);
         bufferGraphics.fillRect(0, 0, 176, 220);
      // Draw the screen title bar at the top
         if (raceType == 101 && raceId == 103 && unlockedLevels[0] > 0) {
             // The title changes only in championship mode of the underground race.
             drawTitleBar("Championship");
         } else {
             drawTitleBar("Select your race");
         }

         // Draw the outer border of the map and preview frames
         bufferGraphics.setColor(128, 128, 255);
         bufferGraphics.fillRect(16, 33, 74, 59);  // Left border area
         bufferGraphics.fillRect(89, 44, 68, 57);  // Right border area

         // Inner border
         bufferGraphics.setColor(128, 0, 255);
         bufferGraphics.fillRect(17, 34, 72, 57);
         bufferGraphics.fillRect(88, 45, 68, 46);

         // Map image area background
         bufferGraphics.setColor(128, 255, 255);
         bufferGraphics.fillRect(18, 35, 70, 55);

         // Draw the left and right animated arrows for track navigation
         // Only shown if NOT in championship mode
         if (raceType != 101 || raceId != 103 || unlockedLevels[0] <= 0) {
             // The arrows are hidden under the same condition that makes handleTrackKey ignore
             // left and right.
             armSwing = frame % 3;
             bufferGraphics.drawImage(arrowImages[2], 6 - armSwing, 62, 0);
             bufferGraphics.drawImage(arrowImages[3], 160 + armSwing, 62, 0);
         }

         // Draw the track map image on the left
         bufferGraphics.drawImage(mapImages[selection], 19, 36, 0);

         // The clip keeps the preview inside its frame. The background is drawn from x 76, so its
         // first 13 px are cut off.
         bufferGraphics.setClip(89, 46, 66, 44);  // Clip to the region inside the preview border
         // Draw the track preview background image
         bufferGraphics.drawImage(backgrounds[selection], 76, 46, 0);
         TextRenderer.drawText(cityNames[selection], 92, 92, 1, 0);

         // Outside championship mode in underground races, mark tracks already won
         if (unlockedLevels[0] == 0 && raceType == 101 && raceId == 103 && unlockedLevels[selection + 1] == 1) {
            // Flicker the "Completed" text every 12 frames (on for 6, off for 6)
            if(frame % 12 < 6) {
               // The marker is shown only in a normal underground race, for tracks already won.
               TextRenderer.drawText("Completed", 88, 55, 2, 1);
            }
         }

         // Render the track description text
         int lastIndex = -scroll / 12 + scrollLimit;
         // clamp max lines to array length to avoid index out of bounds
         if(lastIndex > textLines.length) {
            lastIndex = textLines.length;
         }

         for(int i = -scroll / 12; i < lastIndex; i++) {
             // A line following a blank line is drawn 1px higher
             if(i != 0 && textLines[i - 1].equals("")) {
               TextRenderer.drawText(textLines[i], 20, 105 + 12 * i + scroll - 1, 1, 0);
             } else {
                TextRenderer.drawText(textLines[i], 20, 105 + 12 * i + scroll, 1, 0);
             }
          }

         if (scroll < 0) {
               bufferGraphics.drawImage(arrowImages[0], 153, 118, Graphics.TOP | Graphics.LEFT);
         }
         if (scrollLimit - 1 - scroll / 12 < textLines.length - 1) {
              bufferGraphics.drawImage(arrowImages[1], 153, 129, Graphics.TOP | Graphics.LEFT);
         }

         // Draw the bottom menu panel
         drawPanel();

         TextRenderer.drawText("Select", 8, 209, 1, 0);    // Left softkey
         TextRenderer.drawText("Back", 168, 209, 1, 2);
    }

    public final void drawTune() {
    	// Clear the upper section of the screen to black
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, 176, 128);

        // Draw the dark gray lower area
        bufferGraphics.setColor(77, 77, 77);
        bufferGraphics.fillRect(0, 128, 176, 92);

        // Draw the title bar
        drawTitleBar("Tune your ride");

        // Draw the road image
        bufferGraphics.drawImage(roadImage, 0, 94, 0);
        // Draw the street background image at y=85
        bufferGraphics.drawImage(backgrounds[4], 0, 85, 0);
        // Draw two blue horizontal bars to frame the upgrade item area
        bufferGraphics.setColor(0, 0, 255);
        bufferGraphics.fillRect(0, 25, 176, 7);  // Upper border bar
        bufferGraphics.fillRect(0, 68, 176, 7);  // Lower border bar
        bufferGraphics.setColor(138, 138, 244);
        bufferGraphics.fillRect(0, 27, 176, 3);  // Inner accent line on upper bar
        bufferGraphics.fillRect(0, 70, 176, 3);  // Inner accent line on lower bar

        // Draw the light blue-purple background behind the upgrade items
        bufferGraphics.setColor(165, 181, 218);
        bufferGraphics.fillRect(0, 32, 176, 35);
        // Draw the band just above the street background
        bufferGraphics.setColor(89, 96, 54);
        bufferGraphics.fillRect(0, 75, 176, 10);
        // Arrow swing animation timer - cycles 0, 1, 2 to alternate arrow positions
        armSwing = frame % 3;

        // Choose the highlight color based on the arrow swing cycle
        if (armSwing == 0) {
            bufferGraphics.setColor(176, 181, 206);
        } else if (armSwing == 1) {
            bufferGraphics.setColor(149, 159, 134);
        } else {
            bufferGraphics.setColor(130, 133, 253);
        }

        // Draw the highlight rectangle behind the selected upgrade item
        bufferGraphics.fillRect(71, 36, 34, 27);
        if (menuState == 0) {
            // Draw the animated left/right navigation arrows for selecting upgrade items
            bufferGraphics.drawImage(arrowImages[2], 5 + armSwing, 46, 0);
            bufferGraphics.drawImage(arrowImages[3], 164 - armSwing, 46, 0);
        }

        // Draw the car image
        bufferGraphics.drawImage(carBigImage, 88, 100, Graphics.HCENTER | Graphics.TOP);
        bufferGraphics.setColor(0, 0, 0);
        for(int i = 0; i <= 2; i++) {
           bufferGraphics.drawRect(5, 163 + i * 8, 100, 8);
        }

        // Draw the outline box around the right part of the stat bars
        bufferGraphics.drawRect(70, 163, 35, 24);

        // Print stat labels
        TextRenderer.drawText("Acceleration", 6, 164, 1, 0);
        TextRenderer.drawText("Top Speed", 6, 172, 1, 0);
        TextRenderer.drawText("Handling", 6, 180, 1, 0);

        // Draw the stat bars from the carStats array
        bufferGraphics.setColor(0, 255, 128);
        for(int i = 0; i <= 2; i++) {
           bufferGraphics.fillRect(67, 164 + i * 8, carStats[i] * 7, 7);
        }

        // Display the player's current cash
        TextRenderer.drawText("Cash", 120, 180, 1, 0);
        TextRenderer.drawText("" + cash, 170, 180, 1, 2);

        if(menuState == 0) {
          // Draw the neighbouring items and the selected one bobbing in the center
          bufferGraphics.drawImage(upgradeImages[selection - 1 < 1 ? 6 : selection - 1], 30, 34, 0);
          // Neighbours wrap within items 1..6, so item 1 shows item 6 on its left and item 6 shows
          // item 1 on its right.
          bufferGraphics.drawImage(upgradeImages[selection + 1 > 6 ? 1 : selection + 1], 114, 34, 0);
          bufferGraphics.drawImage(upgradeImages[selection], 88, 34 - (frame % 8 < 4 ? 0 : 1), Graphics.HCENTER | Graphics.TOP);
          if (selection == 0) {
              TextRenderer.drawText("Price", 120, 168, 1, 0);
              TextRenderer.drawText("" + upgradePrices[selection][0], 170, 168, 1, 2);
          }
          // Levels 0 and 1 can still be bought, and their price column is the current level. Level
          // 2 is the maximum and shows no price.
          if (upgradeOwned[selection] == 0 || upgradeOwned[selection] == 1) {
              // Item is upgradeable - draw price label
              TextRenderer.drawText("Price", 120, 168, 1, 0);
              TextRenderer.drawText("" + upgradePrices[selection][upgradeOwned[selection]], 170, 168, 1, 2);
              // Draw a red stat bar extension to show what the next level adds
              int bar = 0;
              bufferGraphics.setColor(255, 0, 0);
              // Items 1 and 4 raise handling, 2 and 5 top speed, 3 and 6 acceleration. The red
              // square previews the +1 at the end of that bar.
              if (selection != 1 && selection != 4) {
                  if (selection == 2 || selection == 5) {
                      bar = 1;
                  } else if (selection == 3 || selection == 6) {
                      bar = 0;
                  }
              } else {
                  bar = 2;
              }
              // Only draw the preview bar if not already at max level
              if (upgradeOwned[selection] < 2) {
                  // The preview sits one 7-pixel step past the current bar, so handling 2 puts it
                  // at x 67 + 14 = 81.
                  bufferGraphics.fillRect(67 + carStats[bar] * 7, 164 + bar * 8, 7, 7);
              }
          }
        } else if(menuState == 1) {

	          // menuState 1 shows the stage icon for the next level, or MAX when both levels are
	          // owned.
	          if (upgradeOwned[selection] == 0) {
	        	  // Item not yet upgraded: show stage 1 icon and price
	              bufferGraphics.drawImage(upgradeStageImages[0], 88, 34, Graphics.HCENTER | Graphics.TOP);
	              showPrice = true;

	          } else if (upgradeOwned[selection] == 1) {
	        	  // First upgrade done: show stage 2 icon and price
	        	  showPrice = true;
	              bufferGraphics.drawImage(upgradeStageImages[1], 88, 34, Graphics.HCENTER | Graphics.TOP);

	          // Both upgrade levels done: show MAX label with no price
	          } else {

	        	   showPrice = false;
	               TextRenderer.drawText("MAX", 88, 42, 2, 1);
	          }
              if(showPrice) {
	             showPrice = false;
	             TextRenderer.drawText("Price", 120, 168, 1, 0);
	             TextRenderer.drawText("" + upgradePrices[selection][upgradeOwned[selection]], 170, 168, 1, 2);
	             // Draw a red preview of what the next upgrade adds to the stat
	             // Items 1 and 4 map to handling, 2 and 5 to top speed, 3 and 6 to acceleration
                 int index = 0;
                 bufferGraphics.setColor(255, 0, 0);

                 if (selection != 1 && selection != 4) {
                     if (selection == 2 || selection == 5) {
                         index = 1;

                     } else if (selection == 3 || selection == 6) {
                         index = 0;
                     }

                     } else {
                        index = 2;
                     }

                 if (upgradeOwned[selection] < 2) {
                     bufferGraphics.fillRect(67 + carStats[index] * 7, 164 + index * 8, 7, 7);
                 }
              }
          }

        if (menuState == 0) {
            // In item browse mode - "Select" opens the selected item
            TextRenderer.drawText("Select", 8, 209, 1, 0);
        } else {
            // In item mode - "Confirm" buys the upgrade
        	TextRenderer.drawText("Confirm", 8, 209, 1, 0);
        }
        TextRenderer.drawText("Back", 168, 209, 1, 2);   // Right softkey always "Back"
    }

    public final void drawUnderground() {
    	// Underground mode menu - draw the band at the bottom of the screen
        bufferGraphics.setColor(84, 84, 78);
        bufferGraphics.fillRect(0, 180, 176, 40);

        // Draw the road image
        bufferGraphics.drawImage(roadImage, 88, 95, Graphics.HCENTER | Graphics.TOP);
        drawTitleBar("Go Underground");
        // Draw the background image
        bufferGraphics.drawImage(backgrounds[3], 0, 30, 0);

        // Draw the twinkling lights, each group blinking at a different rate
        bufferGraphics.setColor(223, 227, 116);
        for(int i = 0; i <= 6; i++) {

            if(frame % 50 > 15 && frame % 50 < 40 && (i == 0 || i == 4)) {
              bufferGraphics.fillRect(undergroundLights[i][0], undergroundLights[i][1], 1, 1);
            } else if(frame % 16 > 5 && frame % 16 < 13 && (i == 1 || i == 3 || i == 6)) {
               bufferGraphics.fillRect(undergroundLights[i][0], undergroundLights[i][1], 1, 1);
            } else if(frame % 30 > 8 && frame % 30 < 25 && (i == 2 || i == 5)) {
               bufferGraphics.fillRect(undergroundLights[i][0], undergroundLights[i][1], 1, 1);
            }
        }
        // Draw the big car image
        bufferGraphics.drawImage(carBigImage, 88, 70, Graphics.HCENTER | Graphics.TOP);
        // Display the currently selected mode name in large font at the bottom part of the screen
        TextRenderer.drawText(modeItems[selection], 88, 150, 3, 1);
        drawPanel();

        // If the championship mode is ready to be activated, show the confirmation dialog
        if (championshipReady) {
            // The dialog covers the menu and takes over the soft keys (Yes / No).
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(28, 60, 120, 100);

            TextRenderer.drawText("Congratulations", 88, 80, 1, 1);
            TextRenderer.drawText("You have completed", 88, 95, 1, 1);
            TextRenderer.drawText("All five stages", 88, 105, 1, 1);
            TextRenderer.drawText("Do you want to", 88, 120, 1, 1);
            TextRenderer.drawText("activate Championship", 88, 130, 1, 1);
            TextRenderer.drawText("Mode?", 88, 140, 1, 1);

            TextRenderer.drawText("Yes", 8, 209, 1, 0);
            TextRenderer.drawText("No", 168, 209, 1, 2);

        } else {
            TextRenderer.drawText("Select", 8, 209, 1, 0);
            TextRenderer.drawText("Back", 168, 209, 1, 2);
        }
    }

    public final void drawFinish() {
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, 176, 220);
        drawTitleBar("");
        bufferGraphics.drawImage(coverImage, 0, 32, 0); // cover image

        if (allLevelsDone && frame % 6 < 3) {
            TextRenderer.drawText("Congratulations", 88, 50, 2, 1);
            TextRenderer.drawText("All Level Completed", 88, 62, 2, 1);
        }

        TextRenderer.drawText("Finish " + finalPosition + positionSuffix, 88, 116, 2, 1);
        TextRenderer.drawText(hourText + ":" + minuteText + ":" + secondText, 88, 128, 2, 1);

        if (cashWon != 0) {
            TextRenderer.drawText("Cash : " + cashWon, 88, 140, 2, 1);
        }
        drawPanel();
        TextRenderer.drawText("Continue",5,209,1,0);

    }

    public final void drawExit() {
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, 176, 220);
        drawTitleBar("");
        // The intro music is stopped on every exit frame, including any replay started meanwhile.
        introMusic.stop();
        TextRenderer.drawText("Underground", 88, 70, 3, 1);
        TextRenderer.drawText("Racer", 88, 90, 3, 1);
        TextRenderer.drawText("Powered by", 88, 120, 2, 1);
        TextRenderer.drawText("Nightfall Games", 88, 135, 1, 1);
        TextRenderer.drawText("www.nightfall.example", 88, 145, 1, 1);
        drawPanel();
    }

    public final void handleMainMenuKey(int keyCode) {
        int gameAction = 0;

        // Soft key codes are device specific and may have no game action. getGameAction is
        // documented to throw IllegalArgumentException for codes it cannot map, so they are kept
        // away from it.
        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }
        // Any key on the title screen opens the main menu.
        if (state == 11) {
            selection = 0;
            switchScreen(12);
        } else {

            // Back leaves the Continue / New Game choice. The same key press is then checked
            // against the other actions, none of which match it.
            if (keyCode == -7 && menuState == 1) {

              menuState = 0;
            }
            // Confirm keys: Fire, 5, or the left soft key
            if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {

                if (menuState == 0) {

                   if (selection != 0) {
                        if (selection == 1) {
                         // "Go Underground" - set race type to underground mode
                            selection = 0;
                            // raceType 101 marks underground play and 100 quick race. It decides
                            // where the track and finish screens go back to.
                            raceType = 101;
                           /*  Without a saved underground game (unlockedLevels[0] == -1)
                            /  go straight to car selection, otherwise offer continue/new game */
                            if (unlockedLevels[0] == -1) {
                                trackIndex = 1;
                                changeScreen(91);
                            } else {
                                menuState = 1;
                            }
                        } else if (selection == 2) {
                            // "Sound On/Off" - toggle sound on ALL music players
                            try {
                                if (introMusic.enabled) {
                                    introMusic.stop();
                                    menuItems[2] = "Sound On";
                                    pauseItems[2] = "Sound On";
                                } else {
                                    menuItems[2] = "Sound Off";
                                    pauseItems[2] = "Sound Off";
                                    stopAllMusic();
                                    introMusic.replay(1);
                                }
                                // All five players are toggled together, so they share one mute
                                // state. The intro is stopped before muting and replayed only
                                // after unmuting.
                                introMusic.toggleMute();
                                endingMusic.toggleMute();
                                enterMusic.toggleMute();
                                selectMusic.toggleMute();
                                raceMusic.toggleMute();
                                if (introMusic.enabled) {
                                    introMusic.replay(1);
                                }
                            } catch (Exception exception) {
                            }
                           repaint();
                        } else if (selection == 3) {

                            changeScreen(50);
                        } else if (selection == 4) {
                            changeScreen(41);
                        } else if (selection == 5) {

                            changeScreen(42);
                        } else {
                            changeScreen(20);
                        }
                        return;
                    }

                    // "Quick Race"
                    selection = 0;
                    raceType = 100;
                    changeScreen(91);
                } else {

                    if (selection == 0) {
                        // Continue keeps the saved progress and goes straight to the underground
                        // menu.
                        changeScreen(101);  // Go to underground menu with existing championship progress
                        return;
                    }
                    // "New Game" option - start over with car selection
                    trackIndex = 1;
                    // New Game starts over at track 1. The previous underground save is
                    // overwritten once a car and palette are confirmed.
                    changeScreen(91);
                }
                return;
            }
            // Left/Up keys - navigate to the previous menu item
            if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == UP || keyCode == KEY_NUM2) {
                if (menuState == 0) {
                    selection--;
                    if (selection < 0) {
                      // Wraps from the first item to the last.
                      selection = (byte)(menuItems.length - 1);

                    }
                } else {
                    // The Continue / New Game choice has only two entries, so any move flips it.
                    selection = (selection == 0?(byte)1:(byte)0);
                }
                arrowDirection = 1;
                arrowTimer = 5;
                slideLeft = 0;
                repaint();
            } else {
                // Right/Down keys - navigate to the next menu item
                if (gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {
                    if (menuState == 0) {
                        selection++;
                        if (selection > menuItems.length - 1) {
                            selection = 0;
                        }
                    } else {
                        selection = (selection == 0?(byte)1:(byte)0);
                    }
                    arrowDirection = 2;
                    arrowTimer = 5;
                    slideRight = 0;
                    repaint();
                }
            }
        }
    }

    public final void handleAboutKey(int keyCode) {
        if (keyCode == -7) {
            changeScreen(12);
        } else if (keyCode == -6 && state == 60) {
        	// "Next" on the pre-race text starts the race.
        	changeScreen(90);
        } else {
            int gameAction = 0;

            if (keyCode != -6 && keyCode != -7) {
                gameAction = getGameAction(keyCode);

            }

            if (gameAction == DOWN || keyCode == KEY_NUM8 || gameAction == RIGHT || keyCode == KEY_NUM6) {
                if ( scrollLimit - scroll / 12 < textLines.length ) {
                    // Not fully scrolled down - scroll down one page
                    arrowDirection = 2;
                    arrowTimer = 5;
                    // At 8 lines a page is 7 lines, 84 px.
                    scroll -= (scrollLimit - 1) * 12;  // Scroll down by visible lines count

                }
            } else if ((gameAction == UP || keyCode == KEY_NUM2 || gameAction == LEFT ||  keyCode == KEY_NUM4) && scroll < 0 ) {
                 // Up/Left: scroll up one page
                arrowDirection = 1;
                arrowTimer = 5;
                scroll += (scrollLimit - 1) * 12;  // Scroll up by visible lines count
            }

            repaint();
            serviceRepaints();
        }
    }

    public final void handleCarSelectKey(int keyCode) {
    	// Extract game action from keyCode for standardized direction reading
        int gameAction = 0;

        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }
        if(menuState == 0) {
           if (keyCode == -7) {
                selection = 0;
                changeScreen(12);
            }

            // Choosing a car opens its palettes, starting with palette 0. carChanged has the timer
            // re-encode the image in that palette.
            if(keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
                carType = selection;
                paletteChoice = 0;
                carChanged = true; // redraw the car in the first palette
                menuState = 1;
                return;
            }

            // Right/6 key: navigate to previous car
            if(gameAction == RIGHT || keyCode == KEY_NUM6) {
                statBarGrowth = 0;
                arrowDirection = 2;
                arrowTimer = 5;
                selection--;
                if(selection < 0) {
                     selection = 2;  // Wrap around to last car
               }
                carSwitching = true;
                slideOffset = 0;
                stopAllMusic();
                selectMusic.replay(1);
                repaint();
            } else if(gameAction == LEFT || keyCode == KEY_NUM4) {
                // Left/4 key: navigate to next car
               	arrowDirection = 1;
                arrowTimer = 5;
                statBarGrowth = 0;
                selection++;
                if(selection > 2) {
                   selection = 0; // Wrap around to first car
                }
                carSwitching = true;
                slideOffset = 0;
                stopAllMusic();
                selectMusic.replay(1);
                repaint();
            }
        } else if(menuState == 1) {
        	// Cancel / Back key - return from the palette choice to the car list
            if(keyCode == -7) {
                menuState = 0;
            } else if(keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5 ) {
                // Confirm the current color palette for the player's car
                paletteIndex = paletteChoice;

                // Copy the base stat values for the selected car type
                for(int i = 0; i <= 2; i++) {
                   // selection is still the car chosen above, so these are that car's base stats,
                   // before any upgrades.
                   carStats[i] = (short) upgradeStats[selection][i];
                }
                stopAllMusic();
                enterMusic.replay(1);

                // A quick race goes straight to track selection. The underground path starts a new
                // career and saves it at once, replacing any earlier one.
                if (raceType == 100) {
                   changeScreen(92);
                } else {
                    // New underground game
                    cash = 1000;
                    // A new game gives 1000 cash, no tracks won and no upgrades, and keeps the
                    // confirmed palette in slot 0.
                    championshipTime = 0;
                    unlockedLevels = (new short[]{
                                0, 0, 0, 0, 0, 0
                    });

                    upgradeOwned = (new short[]{
                        (short)paletteIndex, 0, 0, 0, 0, 0, 0
                    });
                    racesNotWon = 0;

                    saveData.save(saveData.bestScores[1], cash, championshipTime, carType, unlockedLevels, carStats, upgradeOwned, racesNotWon, saveData.scoreSent, saveData.userId, saveData.phoneNumber, saveData.password);
                    changeScreen(101);
                }
            }

            // Up/2 key: cycle backward through the 5 palette variants
            if(gameAction == UP || keyCode == KEY_NUM2) {
              paletteChoice--;
             if(paletteChoice < 0) {
                paletteChoice = 4;  // Wrap to the last palette (index 4)
             }
              // Keys stay off until the timer has re-encoded the car in the new palette.
              inputEnabled = false;

              carChanged = true;
              animCounter = 0;
              repaint();

            } else {
              // Down/8 key: cycle forward through the 5 palette variants
              if(gameAction == DOWN || keyCode == KEY_NUM8) {
                 paletteChoice++;
                 if(paletteChoice > 4) {
                     paletteChoice = 0;  // Wrap to the first palette (index 0)
                 }
                carChanged = true;
                animCounter = 0;
                inputEnabled = false;
                repaint();
              }
           }
        }
    }

    public final void handleTrackKey(int keyCode) {
        int gameAction = 0;

        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }

        if (keyCode == -7) {
           if (raceType == 100) {
                changeScreen(91);
            } else {
                changeScreen(101);
            }
        } else if (keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
           // selection is 0-based and trackIndex 1-based.
           trackIndex = (byte) (selection + 1);
            stopAllMusic();
            enterMusic.replay(1);
            changeScreen(90);
        }

        // Left/4 keys: navigate to the previous track
        if (gameAction == LEFT  || keyCode == KEY_NUM4) {
            // The track is fixed in championship mode
            if (unlockedLevels[0] > 0 && raceId == 103 && raceType == 101) {

                // In championship mode the track is fixed by the progress, so left and right do
                // nothing.
                return;
            }
            arrowDirection = 1;
            arrowTimer = 5;
            selection--;
           if(selection < 0) {
               selection = 4;  // Wrap to last track (index 4)
           }
            scroll = 0;
            loadMenuText(92);
            stopAllMusic();
            selectMusic.replay(1);
            repaint();
        } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
            // Right/6 keys: navigate to the next track
            if (unlockedLevels[0] > 0 && raceId == 103 && raceType == 101) {
                return;
            }
            arrowDirection = 2;
            arrowTimer = 5;
            selection++;
            if(selection > 4) {
               selection = 0;    // Wrap to first track (index 0)
            }
            scroll = 0;
            loadMenuText(92);
            stopAllMusic();
            selectMusic.replay(1);
            repaint();
        } else if (gameAction == UP || keyCode == KEY_NUM2) {
          if (scroll < 0) {
              scroll += (scrollLimit - 1) * 12;
              repaint();
          }
        } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
          if (scrollLimit - scroll / 12 < textLines.length) {
              scroll -= (scrollLimit - 1) * 12;
              repaint();
          }
        }
    }

    public final void handleTuneKey(int keyCode) {

        int gameAction = 0;
        // Extract game action for the movement key bindings
        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }

        // Back from browsing saves the current stats, upgrades and cash before leaving. Back from
        // an item returns to browsing.
        if(keyCode == -7) {
           if (menuState == 0) {
             saveData.save(saveData.bestScores[1], cash, saveData.championshipTime, saveData.carType, saveData.unlockedLevels, carStats,
                upgradeOwned, saveData.racesNotWon, saveData.scoreSent, saveData.userId, saveData.phoneNumber, saveData.password);
                changeScreen(101);
            } else {
               menuState = 0;       // Return from item mode to item selection
               repaint();
            }

		return;
    	}

        // Confirm keys: Fire, 5, or the left soft key
        if (keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
            if (menuState == 0) {
               menuState = 1;
            } else if(menuState == 1) {
               // A purchase needs a real item (not the palette slot), a level below 2 and enough
               // cash; otherwise Confirm does nothing.
               if(selection != 0 && upgradeOwned[selection] < 2 && cash >= upgradePrices[selection][upgradeOwned[selection]]) {
                   // Map the upgrade item to a car stat index:
                   // items 1 and 4 -> handling, 2 and 5 -> top speed, 3 and 6 -> acceleration
                  int statIndex = 0;
	                switch (selection) {
		           case 1 :
		           case 4 : {
			         statIndex = 2;
			         break;
		              }
		           case 2 :
		           case 5 : {
			        statIndex = 1;
			        break;
		              }
		           case 3 :
		           case 6 : {
			         if(selection == 3 || selection == 6) {
				       statIndex = 0;
			               }
			      break;
		              }
	                 }
	                  // statIndex 0 is acceleration, 1 top speed and 2 handling, matching the bar
	                  // order in drawTune. The switch cannot miss a case because selection is 1..6
	                  // at this point.
	                  carStats[statIndex]++; // Increase the corresponding car stat bar by 1 level
                          // The price has to be read while upgradeOwned still holds the level
                          // being bought. Incrementing first would charge the next level's price,
                          // and at level 2 it would index upgradePrices[x][2], which is past the
                          // two-column rows.
                          cash -= upgradePrices[selection][upgradeOwned[selection]];  // Deduct the upgrade price from player cash
                          // This moves the level 0 -> 1 -> 2. The guard above refuses purchases
                          // once the level is 2. For item 2 with 1000 cash, 1000 is paid here and
                          // the next level costs 2000.
                          upgradeOwned[selection]++; // Increment ownership level (0->1 or 1->2)
	                  stopAllMusic();
                          enterMusic.replay(1);

              	   }
               }
            repaint();
            return;
         }
	   // Right/6 keys - navigate to the next item
		if (gameAction == RIGHT || keyCode == KEY_NUM6) {
			if (menuState == 0) {
				arrowDirection = 2;
				arrowTimer = 5;
				statBarGrowth = 0;
				selection++;
				// Browsing wraps within 1..6, never reaching the palette slot 0.
				if (selection > 6)  selection = 1;  // Wrap to first item

				stopAllMusic();
	                        selectMusic.replay(1);
			}
			repaint();

		// Left/4 keys - navigate to the previous item
		    } else if(gameAction == LEFT || keyCode == KEY_NUM4) {
		        if(menuState == 0) {
                            arrowDirection = 1;
                            arrowTimer = 5;
                            statBarGrowth = 0;
                            selection--;

                            if(selection < 1) { selection = 6;
                               } // Wrap to last item

                            stopAllMusic();
                            selectMusic.replay(1);
                        }
			repaint();
		    }

    }

    public final void handleUndergroundKey(int keyCode) {
    	// Extract game action code
        int gameAction = 0;

        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }

        /* If the championship activation dialog is showing:
         Left soft key ("Yes") -> activate championship mode in save data */
        if (championshipReady) {
            // Yes starts the championship at track 1 and sets raceId 103 so that its races pay and
            // count. No only hides the dialog until the menu is loaded again.
            if (keyCode == -6) {
                // Set unlockedLevels[0] = 1 to activate championship mode
                unlockedLevels[0] = 1;
                raceId = 103; // championship races count as races

                saveData.save(saveData.bestScores[1], saveData.cash, saveData.championshipTime, saveData.carType, unlockedLevels,
                   saveData.carStats, saveData.upgradeOwned, saveData.racesNotWon, saveData.scoreSent, saveData.userId, saveData.phoneNumber, saveData.password);

                changeScreen(92);

            } else if (keyCode == -7) {
                championshipReady = false;
            }

        } else {
            if (keyCode == -7) {
                selection = 0;
                menuState = 0;
                changeScreen(12);
            } else if (keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
                if (selection == 0) { // "Free Run" mode
                    // raceId 102 is a free run, which pays no cash and records no progress.
                    raceId = 102;
                    changeScreen(92);
                } else if (selection == 1) { // "Race" mode
                  raceId = 103;
                   changeScreen(92);
                } else if (selection == 2) {
                    changeScreen(93);  // Go to the upgrade garage screen
                } else {
                  selection = 0;
                  menuState = 0;
                  changeScreen(12);
                }
            } else {
               // Left/Up keys: navigate to the previous option
               if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == UP || keyCode == KEY_NUM2) {
                   arrowDirection = 1;
                   arrowTimer = 5;
                   selection--;
                   if(selection < 0) {
                       selection = (byte)(modeItems.length - 1);
                       }

                   repaint();
               // Right/Down keys: navigate to the next option
               } else if (gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {
                   arrowDirection = 2;
                   arrowTimer = 5;
                   selection++;
                   if(selection > modeItems.length - 1) {
                       selection = 0;
                   }

                   repaint();
               }
           }
        }
    }

    public final void handleFinishKey(int keyCode) {
        /* The finish screen continue button (left soft key) */
        if (keyCode == -6) {
            // After a completed championship the player goes to high scores, where the new score
            // can be submitted.
            if (allLevelsDone) {
                /* Championship completed - show the high scores */
                allLevelsDone = false;
                changeScreen(50);

            } else if (raceType == 101) {
                // Underground mode - return to the underground menu
                changeScreen(101);
            } else if (raceType == 100) {
                // Quick Race - go to main menu
                changeScreen(12);
            }
        }
    }

    /**
     * Handles keys during a race: the pause menu (menuState 1), the hidden-pause overlay (2), and
     * driving keys while running (0).
     */
    public final void handlePauseKey(int keyCode) {
    	// Extract game action code
        int gameAction = 0;

        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }

        // Open the pause menu
        if (keyCode == -6 && menuState == 0) {

            menuState = 1;
            paused = true;
            repaint();
            serviceRepaints();
            // Resume after the game was hidden
        } else if (keyCode == -6 && menuState == 2) {

            // The left soft key also resumes after the game was hidden.
            menuState = 0;
            paused = false;
            repaint();
            serviceRepaints();
        } else {
            // Cancel (right soft key) - resume the game when paused
            if (keyCode == -7) {
              if ( menuState > 0 ) {
                  paused = false;
                  menuState = 0;
                  repaint();
                  serviceRepaints();
              }
            } else {
                  if ( menuState > 0 ) {
                   // Navigate pause menu items
                  if(gameAction == UP || keyCode == KEY_NUM2) {
                      selection--;
                      if(selection < 0) {
                         selection = (byte)(pauseItems.length - 1);
                      }

                      repaint();

                  } else {
                      if(gameAction == DOWN || keyCode == KEY_NUM8) {
                         selection++;
                         if(selection > pauseItems.length - 1){
                             selection = 0;
                        }
                         repaint();
                      } else {
                         // Confirm the selected pause menu item
                         if ((keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) && menuState == 1) {

                           if (selection == 0) {
                                paused = false;
                                menuState = 0;
                                selection = 0;
                                // Restart keeps the same track, car and stats, and starts the
                                // countdown again.
                                resetRace();
                            } else if (selection == 1) {
                                menuState = 0;
                                selection = 0;
                                raceMusic.stop();
                                changeScreen(12);
                            } else if (selection == 2) {
                                try {
                                    // Labels are set from the state before the toggle: sound that
                                    // is on is about to be switched off.
                                    if (introMusic.enabled) {
                                        pauseItems[2] = "Sound On";
                                        menuItems[2] = "Sound On";
                                    } else {
                                        pauseItems[2] = "Sound Off";
                                        menuItems[2] = "Sound Off";
                                    }
                                    introMusic.toggleMute();
                                    endingMusic.toggleMute();
                                    enterMusic.toggleMute();
                                    selectMusic.toggleMute();
                                    raceMusic.toggleMute();
                                    if (introMusic.enabled) {
                                        // After unmuting, the race music is restarted.
                                        raceMusic.replay(100);
                                    }
                                } catch (Exception exception) {
                                }
                            } else if (selection == 3) {
                                paused = false;
                                changeScreen(20);
                            }
                           repaint();
                       }
                   }
                  }
                }  else if (menuState == 0) {
                    // Game is running (not paused): handle driving keys
                    if(gameAction == LEFT || keyCode == KEY_NUM4) {
                        roadRenderer.steerLeft = true;

                    } else if(gameAction == RIGHT || keyCode == KEY_NUM6 ) {
                        roadRenderer.steerRight = true;
                    } else if(gameAction == DOWN || keyCode == KEY_NUM8 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
                       // Down / 7 / 8 / 9 - brake held
                        brakeHeld = true;

                    } else if(gameAction == FIRE || keyCode == KEY_NUM5 ) {
                       // Fire/5 - toggle nitro if the meter has enough charge
                       if(nitroBar > 5) {
                            // Nitro can be switched only with more than 5 units in the meter;
                            // otherwise the key forces it off.
                            nitroOn = !nitroOn;

                      } else {
                         nitroOn = false;
                      }
                    }
	     	}
          }
        }
    }

    public final void handleKeyRelease(int keyCode) {
    	// Extract the game action for directional key detection
        int gameAction = 0;

        if (keyCode != -6 && keyCode != -7) {
           gameAction = getGameAction(keyCode);
        }

      // A steering key is released
        if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == RIGHT || keyCode == KEY_NUM6) {
        	// Releasing either steering key stops both directions.
        	roadRenderer.steerLeft = false;
            roadRenderer.steerRight = false;
            // Down or 8 is released - clear the brake flag
        } else if(gameAction == DOWN || keyCode == KEY_NUM8 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
              brakeHeld = false;

        }
    }

    /**
     * The width and height arguments are not used; the wipe always covers the full 176x220 screen.
     * type 0 is a reveal, any other type is the screen to switch to after a cover.
     */
    public final void startTransition(int width, int height, int type, int next) {
        transitionWidth = 176;
        transitionHeight = 220;
        transitionType = type;
        transitionNext = next;
        wipeStep = 0;
        wipeDone = false;
        // One pass of the 8-step band cycle.
        wipeCount = 1;
    }

    public final void drawWipe(Graphics g, Image destRegion) {
        if (!wipeDone) {
            g.setColor(0, 0, 0);
            // Iterate through the screen in 8-pixel horizontal bands
            for(int i = 0; i < transitionHeight; i += 8) {
                if (transitionType == 0) {
                    // In each 8-pixel band a reveal covers rows wipeStep+1..7, so the black
                    // shrinks as wipeStep rises. At step 3 it fills 4 rows.
                    g.fillRect(0, i + wipeStep + 1, transitionWidth,8 - wipeStep);

                } else {
                    // A cover fills 8 - wipeStep through 8 of each band, so the black grows. At
                    // step 7 it fills rows 1..8, and with the row shared with the next band the
                    // screen is black.
                    g.fillRect(0, i + (8 - wipeStep), transitionWidth, wipeStep + 1);

                }
            }
        }
    }

    public final int updateWipe() {
        if (!wipeDone && wipeCount != 0) {
            ++wipeStep; // Increment the current wipe position
            if (wipeStep >= 8) {
                wipeStep = 0;  // Wrap back to 0 (start next band cycle)
            }
            if (wipeStep == 7) { // When wipe reaches its last step (7 out of 8)...
                // Each pass of wipeStep 0..7 takes one tick. With wipeCount 1, the first time step
                // 7 is reached ends the wipe, about 7 ticks (roughly 580 ms) after
                // startTransition.
                if (wipeCount > 0 && --wipeCount == 0) {
                    // Only a reveal wipe (type 0) sets wipeDone. A cover wipe leaves it false, so
                    // drawWipe keeps painting the fully covered step-7 bands until loadScreen
                    // starts the reveal. That hides the screen while it loads.
                    if (transitionType == 0) {
                        wipeDone = true;
                    }
                    // When this returns 1, the timer task either re-enables input (reveal) or
                    // calls switchScreen with the target screen held in transitionType (cover).
                    return 1;
                }

                wipeStep = 0;
                wipeDone = false;
            }
        }
        return 0;
    }

    // Score upload thread
    public final void run() {
        // Reset the submission status display
        statusText = "Connecting...";
        subText = "";
        messageText = "";
        repaint();
        connectFailed = false;
        // Remember this thread so a cancelled upload can be detected
        final Thread thread = Thread.currentThread();
        // Upload worker with three modes: 1 sends the phone number, 2 checks phone number and
        // password, 3 sends the last score. It shows the outcome and then chains to mode 3 or
        // returns to high scores.
        String url = "";
        String postData = "";
        try {
            url = midlet.getAppProperty("url");
            if(uploadMode == 1) {
                postData = "pn=" + saveData.phoneNumber;
            } else if(uploadMode == 2) {
                postData = "pn=" + saveData.phoneNumber + "&pw=" + saveData.password + "&gid=" + midlet.getAppProperty("gid");
            } else {
                // A score is sent with platform, user id, gid, the save time, the last score and
                // uploadFlag.
                postData = "pm=" + System.getProperty("microedition.platform") +
                        "&uid=" + saveData.userId + "&gid=" + midlet.getAppProperty("gid") +
                        "&vc=" + saveData.savedAt + "&sc=" + saveData.bestScores[1] +
                        "&f=" + uploadFlag;
            }
        } catch (Exception setupException) {
            // A failure while building the request (for example a missing property) is shown as an
            // authentication failure, with the email property as the message.
            statusText = "Authentication Failed";
            try {
                messageText = midlet.getAppProperty("email");
            } catch (Exception exception) {
            }
            repaint();
            connectFailed = true;
        }

        if (!connectFailed) {
            HttpConnection connection = null;
            OutputStream outputStream = null; // used to write the HTTP POST body
            InputStream inputStream = null; // used to read the server's response

            try {
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // worker is the cancellation token. Pressing Cancel sets it to null, and a mode 2
                // success replaces it with a new thread. Returning here still runs the outer
                // finally, which closes the connection.
                if (thread != worker) {
                 // Thread has been cancelled before opening the output stream
                    return;
                }

                try {
                    outputStream = connection.openOutputStream();

                    if (thread != worker) {
                     // Cancelled during the open output stream call

                        return;
                    }

                    if (postData != null) {
                        outputStream.write(postData.getBytes());
                    }
                } catch (IOException writeException) {
                    // Write errors are rethrown as a single IOException so the outer catch shows
                    // "Connection error.".
                    throw new IOException("Connection error.");
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        // The stream is already closed here, and clearing it keeps the outer
                        // finally from closing it again.
                        outputStream = null;
                    } catch (IOException closeException) {
                        outputStream = null;
                    }
                }
                // Ensure this is still the current upload worker thread
                if (thread != worker) {
                   // Cancelled during the write/close phase
                    return;
                }

                // Send the HTTP request and get the response code
                if (connection.getResponseCode() == 200) {
                    // HTTP 200 OK
                    statusText = "Retrieving data...";
                    repaint();
                    inputStream = connection.openInputStream();

                    if (thread != worker) {
                       // Cancelled while opening the input stream
                        return;
                    }

                    if (inputStream != null) {
                        try {
                            StringBuffer buffer = new StringBuffer();

                            int read;
                            // Each byte is cast straight to a char, so only single-byte text in
                            // the reply is read correctly.
                            while ((read = inputStream.read()) != -1) {
                                buffer.append((char) read);
                            }

                            // The first-upload flag is cleared as soon as any score reply has been
                            // read.
                            if (uploadMode == 3) {
                                uploadFlag = 0;
                            }

                            String response = buffer.toString();

                            try {
                                // The response may carry a message after a '|'
                                int separator;
                                // The reply has the form "code|message", so "42|text" leaves
                                // response "42" and messageText "text". Without '|', the whole
                                // reply must parse as an integer.
                                if ((separator = response.indexOf('|')) != -1) {
                                    response = buffer.toString().substring(0, separator);

                                    messageText = buffer.toString().substring(separator + 1);
                                }

                            } catch (Exception parseException) {
                                System.out.println("Data passing error!!!");
                            }

                            int result;
                            // A reply that is not a number throws NumberFormatException. The catch
                            // below reports it as "Failed to retrive data.". A result of 0 is a
                            // rejection and erases the stored phone number and password.
                            if((result = Integer.parseInt(response)) == 0) {
                               saveData.phoneNumber = "";
                               saveData.password = "";
                               if(uploadMode == 1) {
                                  statusText = "Invalid phone number";
                               } else {
                                    statusText = "Authentication Failed";
                               }
                               try {
                                  messageText = midlet.getAppProperty("email");
                               } catch (Exception exception) {
                               }
                                      connectFailed = true;
                                   } else if(result > 100) {
                                         // A rank above 100 is shown as "over 100", whatever the
                                         // mode.
                                         statusText = "Your Ranking:";
                                       subText = "over 100";
                                   } else if (uploadMode == 1) {
                                        statusText = "Successfully send";
                                      messageText = "You will receive a password via SMS shortly. Once you get your password, try uploading your score again.";
                                   } else if (uploadMode == 2) {
                                        statusText = "Successfully verified";
                                        subText = "Please wait...";
                                                // In mode 2 the text after '|' is the user id that
                                                // later score uploads send.
                                                saveData.userId = messageText;
                                          } else if (uploadMode == 3) {
                                           statusText = "Your Ranking:";
                                            subText = response;
                                   }

                            // scoreSent becomes 1 only after a mode 3 reply with a nonzero result.
                            // Any other completed reply stores 0.
                            saveData.save(saveData.bestScores[1], saveData.cash, saveData.championshipTime, saveData.carType, saveData.unlockedLevels, saveData.carStats,
                                    saveData.upgradeOwned, saveData.racesNotWon, uploadMode == 3 && result != 0 ? 1 : 0, saveData.userId, saveData.phoneNumber,
                                    saveData.password);
                        } catch (Exception readException) {
                            statusText = "Failed to retrive data.";
                            try {
                                messageText = midlet.getAppProperty("email");
                            } catch (Exception exception) {
                            }
                            connectFailed = true;
                        }
                        repaint();
                    } else {
                        statusText = "Connection error.";
                        try {
                            messageText = midlet.getAppProperty("email");
                        } catch (Exception exception) {
                        }
                        connectFailed = true;
                    }
                } else {
                    statusText = "Connection error.";
                    try {
                        messageText = midlet.getAppProperty("email");
                    } catch (Exception exception) {
                    }
                    connectFailed = true;
                }
            } catch (Exception e) {
                statusText = "Connection error.";
                try {
                    messageText = midlet.getAppProperty("email");
                } catch (Exception exception) {
                }
                connectFailed = true;
            } finally {
                // close HTTP connection and streams
                try {
                    if (connection != null) {
                        connection.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception closeException) {
                }

            }

            repaint();
        }

        // A cancelled or replaced upload leaves the screen and the saved credentials as they are.
        if (thread != worker) {

            return;
        }

        // After a failed phone or password step, the stored credentials are erased and saved, so
        // the next attempt starts from the phone number.
        if (connectFailed && uploadMode < 3) {
            // Phone number or password was rejected or could not be sent - forget them
            saveData.phoneNumber = "";
            saveData.password = "";
            saveData.save(saveData.bestScores[1], saveData.cash, saveData.championshipTime, saveData.carType, saveData.unlockedLevels, saveData.carStats, saveData.upgradeOwned,
                saveData.racesNotWon, saveData.scoreSent, saveData.userId, saveData.phoneNumber, saveData.password);
        }
         // Determine how long to display the final result screen based on the outcome:
        int delay;

        // Mode 1 failure
        if (uploadMode == 1 && connectFailed) {
            // Mode 1 failures stay on screen for 10 s, mode 2 failures for 5 s, and everything
            // else for 3 s. A mode 2 success continues at once.
            delay = 10000;  // 10 seconds

         // Mode 2 (verify): delay if failed, immediate continuation if succeeded
        } else if (uploadMode == 2) {

           if (connectFailed) {
               delay = 5000;    // 5 seconds to read the error
           } else {
               delay = 0;       // No delay - continue with mode 3
           }
        // common default case for other modes
        } else {
           delay = 3000;    // 3 seconds - default delay
        }

        try {
            Thread.sleep(delay);

        } catch (Exception exception) {
        }

        if (thread != worker) {

            return;
        }

        // A verified login goes straight to the score upload on a new thread, which becomes the
        // current worker.
        if(uploadMode == 2 && !connectFailed) {
           uploadMode = 3;
           worker = new Thread(this);
           worker.start();

        } else {
           // Every other outcome returns to the high scores screen.
           switchScreen(50);
        }

        System.gc();
    }
}
