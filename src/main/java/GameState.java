/*
 * Runs a turn-based tactical game for a 128-pixel-wide MIDP screen from static state. The integer
 * state field decides what update() advances each tick and what paint() draws, and handleCommand()
 * maps menu and soft-key codes onto actions. Player actions are encoded as opcodes with trailing
 * arguments in a 320-int queue: startQueue() begins it, runQueuedAction() starts the current
 * entry, and stepQueue() moves past that entry once the engine has finished and state 8 is
 * reached. Level scripts held in byte tables spawn units, change table flags and append further
 * entries. Challenge scores per map sit in scoreTable, guarded by checksums, and are exchanged
 * with a score server.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Central game controller: the state machine, the queue of pending unit actions,
 * level loading, score bookkeeping and the top-level paint dispatch.
 */
public final class GameState {

    /**
     * Current state of the machine. Values used here: 17 splash, 14 loading, 6 menu screens, 0
     * idle player turn, 1 waiting for a unit animation, 2 and 3 follow a shot, 4 slot view, 5
     * enemy turn, 7 set after a walk is queued while the cursor blinks, 8 step the queue, 9 unit
     * removal, 10 text panel open, 11 and 12 in-game menus, 13 leaving the map, 15 finish the move,
     * 16 and 18 full-screen panels.
     */
    public static int state;
    /**
     * Index of the loaded map, or -1 when none is loaded. paint() uses -1 to draw the plain menu
     * background, and the table lookups filter their entries by this value.
     */
    public static int levelIndex;
    /**
     * Receives unit indices from ChunkRecord.collectTargets(), with -1 marking an empty slot.
     * tryCounterAttack() reads only up to the first -1, while handleTargets() scans all 30 slots
     * and skips each -1.
     */
    public static int[] targetBuffer = new int[30];     // reused buffer to avoid allocations
    /**
     * Set by each startQueue() call and put back to true by clearQueue(). While it is false,
     * handleTargets() reports no change, so queued steps keep running even when new units come
     * into view.
     */
    public static boolean autoAdvance = true;
    public static int volume;
    /**
     * Tested as 1 to pick the shot sound and in-game track 3, and as 0 to pick track 1 and the
     * page-2 music in the back action.
     */
    public static int effectsOn;
    /**
     * 0 means the menu music plays and any other value stops it.
     */
    public static int musicOff;
    public static int vibrationOn;
    /**
     * Splash countdown in ticks. update() decrements it in state 17 and calls resume() when it
     * reaches 0, so the 50 set by init() lasts 50 ticks.
     */
    public static int timer;
    /**
     * When 1, tryMove() moves the view to the walking unit before every walk, not just when the
     * unit is off screen.
     */
    public static int followUnit;
    /**
     * When 1, view moves are queued as routed pans (opcode 7); when 0, as immediate jumps (opcode
     * 9).
     */
    public static int smoothScroll;
    /**
     * Cycled downward 2, 1, 0 by command 29 and passed to ChunkRecord.setStepSize().
     */
    public static int scrollSpeed;
    /**
     * Cycled upward 0, 1, 2 by command 28 and passed to ChunkRecord.setAnimationSpeed().
     */
    public static int animationSpeed;
    /**
     * Gates the one-time tutorial texts and the queued texts whose speaker id is -1. It is cleared
     * when the whole party is lost.
     */
    public static boolean canHint;
    /**
     * Number of the mission text: showMission() shows the translation of "b" + messageIndex. New
     * games set 0 or 50, and script opcode 10 replaces it.
     */
    public static int messageIndex;
    /**
     * Four collected-goal flags set by script opcode 9. When useObject() finds all four set, it
     * clears them and runs script 65.
     */
    public static byte[] resultFlags = {0, 0, 0, 0};
    /**
     * Remaining turn limit, or -1 for none. Script opcode 11 sets it, endTurn() counts it down
     * and fails the mission when an end of turn finds it at 0, and paintGame() shows it.
     */
    public static int turnsLeft;
    /**
     * True while saveGame() saves, so that paint() shows the "s24" box.
     */
    private static boolean busy;
    /**
     * True during server traffic, which makes paint() overlay the "s36" box.
     */
    private static boolean syncing;
    /**
     * Stat preset 0 to 2, cycled by command 57 and passed to applyStatScale(); challenge games
     * force 1.
     */
    public static int statPreset;
    /**
     * Percentages set by applyStatScale(); preset 1 puts speed and power at 100.
     */
    public static int speedStat;
    public static int powerStat;
    public static int armorStat;
    public static int healthStat;
    /**
     * Last menu cursor position read from ChunkRecord.cursorAbsolute() by the menu commands;
     * saveGame() resets it to 0.
     */
    public static int lastCursor;
    /**
     * Score-server credentials, where empty strings mean unknown. connectToServer() asks for them only
     * when both are empty, and both resetScores() and a refused login clear them.
     */
    public static String userName = "";
    public static String userPassword = "";
    /**
     * Map entries of six bytes: flag, x1, y1, x2, y2 and side. Entry levelIndex + 1 is the exit
     * area of the current map. decodeRegions(), isPartyInArea() and isMapFlagged() read it, and
     * script opcode 1 sets the flag byte.
     */
    public static byte[] mapData;
    /**
     * Four-byte entries of map, x, y and allowed flag, read by isDoorAllowed(); script opcode 0
     * sets the allowed byte to 1.
     */
    public static byte[] flagTable;
    /**
     * Six-byte object entries of map, x, y, side, status and script index. Status 1 means
     * available and 2 means used. Script opcode 2 makes entries available, and useObject() uses
     * them up.
     */
    public static byte[] objectTable;
    /**
     * Script bytecode together with the start offset of each script entry. runScript() follows
     * them, and loadLevelData() fills both from one stream.
     */
    public static byte[] scriptBytes;
    public static short[] scriptOffsets;
    /**
     * Seven-byte trigger entries of map, x1, y1, x2, y2, script index and done flag. Entries 13 to
     * 18 are also read by the one-time hint checks in this class. endTurn() tests byte 13,
     * which is the done flag of entry 1 (1 * 7 + 6).
     */
    public static byte[] eventTable;
    /**
     * Read by paintCover() to draw the enemy-turn bar in place of the map details; setOverlay()
     * forces it false outside the enemy turn.
     */
    public static boolean overlayVisible;
    /**
     * Direction of each path step, written by ChunkRecord.computePath(); the drawn route uses the
     * first pathLength bytes.
     */
    private static byte[] pathSteps;
    /**
     * Number of valid steps in pathSteps, passed to the route drawing. This is why startQueue() and
     * selectUnitAtCursor() reset it to 0.
     */
    private static int pathLength;
    /**
     * Flat queue of opcodes, each followed by its arguments. Entry lengths in ints are: opcode 1
     * takes 2, 2 takes 1, 3 takes 3, 4 takes 13, 7 takes 5, 8 takes 4, 9 and 10 take 3, 13 and 14
     * take 1, and 20 takes 2. stepQueue() advances by exactly these sizes, so a new opcode needs
     * matching cases in both stepQueue() and runQueuedAction().
     */
    private static int[] actionQueue;
    /**
     * Number of ints written to actionQueue; the enqueue helpers stop writing when it is full.
     */
    private static int queueSize;
    /**
     * Index of the opcode being executed; stepQueue() moves it past the whole entry.
     */
    private static int queuePos;
    /**
     * Unit index last shown by selectNextVisibleEnemy(), after which the next search resumes.
     * beginLevel() sets it to -1 so that the first search starts at unit 0.
     */
    private static int lastTarget;
    /**
     * Remembered from init() so that resume() can choose the first menu screen.
     */
    private static boolean firstRun;
    /**
     * Set when a walk or turn starts outside the enemy turn, and recomputed by stepQueue() for the
     * entry that comes next.
     */
    public static boolean moveQueued;
    /**
     * Shared two-int scratch for tile and pixel coordinates. The helpers convert it in place and
     * several methods overwrite it, so read it right after the call that filled it.
     */
    private static int[] targetXY = new int[2];
    /**
     * Five ints filled by ChunkRecord.traceLine() for a shot; indexes 0 to 2 and 3 to 4 are passed
     * on to startShot().
     */
    private static int[] traceResult = new int[5];
    /**
     * Selected map for challenge games, 0 to 9, chosen by nextChallengeMap(). It is also the
     * scoreTable row that uploadCurrentScore() uploads.
     */
    private static int challengeMap;
    /**
     * One bit per map that is playable in challenge mode. setUnlock() sets bits, and a mask of 0
     * blocks challenge games.
     */
    public static short unlockMask;
    /**
     * True in challenge games. In that mode tutorial hints, events, object use, exits and door
     * rules are skipped, while scores and checksums are kept.
     */
    public static boolean challengeMode;
    /**
     * Index decoded from command codes of 99 and above (the code minus 99), passed to the record
     * downloads.
     */
    public static int recordMap;
    /**
     * Remembers whether command 65 or 66 opened the selection page, so that a later code of 99 or
     * more knows which download to run.
     */
    public static int downloadCommand;
    /**
     * When set, the next tick in state 8 switches to state 15, which finishes the candidate's move
     * and clears the queue.
     */
    public static boolean stopRequested;
    /**
     * When true, the next save path in this class shows message 155 once and then clears the flag.
     */
    public static boolean pendingNotice = false;
    /**
     * Challenge counters that feed the score and the state checksum. turnsPlayed rises at each enemy
     * turn start and attackCount at each attack.
     */
    public static int turnsPlayed;
    public static int attackCount;
    public static int damageTaken;
    /**
     * Nine maps of four ints each: turns, attacks, damage and score, so map m starts at m * 4. For
     * example, the score of map 2 is entry 11.
     */
    public static int[] scoreTable = new int[36];
    /**
     * Index 0 holds the checksum of scoreTable; index 1 holds that of the challenge counters and
     * the party's action points.
     */
    public static int[] checksums = new int[2];
    /**
     * Set by endTurn() when a challenge result beat the stored score.
     */
    public static boolean newRecord;
    /**
     * Monitor on which connectToServer() blocks after showing the credential form, until another
     * thread notifies it.
     */
    public static Object syncLock = new Object();
    /**
     * Target tile x, y and map set by script opcode 14. pendingTargetX -1 means there is no target;
     * showPendingTarget() moves the view to it.
     */
    public static int pendingTargetX;
    public static int pendingTargetY;
    public static int pendingTargetMap;

    /**
     * Private, so the class is used only through its static members.
     */
    private GameState() {}

    /**
     * Initialises the game state. With firstRun the language is taken from the
     * device locale and the hint and unlock settings are reset; otherwise the stored
     * language is reloaded.
     */
    public static void init(boolean firstRun) {
        // Starts on the splash screen; update() counts timer down before resume() opens the menus.
        state = 17;
        busy = false;
        timer = 50;                         // splash screen countdown
        stopRequested = false;
        levelIndex = -1;
        // Sixty bytes bound the number of steps a computed path can store.
        pathSteps = new byte[60];
        pathLength = 0;
        // Opcodes followed by their arguments. A walk of 60 steps with a turn before each step,
        // the view move, stance toggle and finish around it, stays under 320 ints.
        actionQueue = new int[320];
        moveQueued = false;
        // Buffers are created before settings and progress are read. The locale branch below runs
        // after loading, so its values override the stored ones.
        ChunkRecord.initBuffers();
        GameState.firstRun = firstRun;
        ChunkRecord.loadSettings();
        ChunkRecord.loadScores();
        if (firstRun) {
            // MIDP reports the device locale as a system property, and ChunkRecord.setLanguage()
            // picks the language from it.
            ChunkRecord.setLanguage(System.getProperty("microedition.locale"));
            canHint = true;                 // enable map tooltips
            unlockMask = 0;
            // The reset hint and unlock values are persisted at once, so a later reload sees them.
            ChunkRecord.saveSettings();
        } else {
            ChunkRecord.reloadLanguage();
        }
        // Menu and layout depend on the language chosen above, so they are built last.
        ChunkRecord.initMenu();
        ChunkRecord.initLayout();
        ChunkRecord.countObjectDefs();
    }

    /** Leaves the splash screen and opens the first menu screen. */
    public static void resume() {
        // Leaving the splash always requests a full redraw.
        GameCanvas.repaintPending = true;
        state = 6;
        int screen;
        boolean flag;
        // On the first run the first screen is 7 and music is left alone. Otherwise screen 1
        // opens and the music follows musicOff, where 0 means play.
        if (firstRun) {
            screen = 7;
            flag = false;
        } else {
            if (musicOff == 0) {
                ChunkRecord.playSound(0);
            } else {
                ChunkRecord.stopSound();
            }
            screen = 1;
            flag = true;
        }
        ChunkRecord.openScreen(screen, flag);
        // A notice raised while the splash was up is shown on the first menu screen.
        if (pendingNotice) {
            showMessage(155);
            pendingNotice = false;
        }
    }

    /** Main soft-key and menu command dispatch. */
    public static void handleCommand(int cmd) {
        // Codes below 99 select a command. Codes of 99 and above match no case and reach the
        // record-download block after the switch.
        switch (cmd) {
            case 1:
                tryMove();
                break;

            case 2:
                selectUnitAtCursor();
                break;

            case 3:
                attackUnit();
                break;

            // Queues opcode 2, the stance toggle that costs 2 action points, and runs it without
            // auto-advance.
            case 10:
                queueStanceToggle();
                break;

            case 11:
                useDoor();
                break;

            case 12:
                leaveMap();
                break;

            case 13:
                useObject();
                break;

            // State 11 makes paintGame() draw the in-game menu.
            case 14:
                state = 11;
                ChunkRecord.openItemMenu();
                break;

            case 15:
                showMission();
                break;

            case 16:
                showUnitInfo();
                break;

            case 17:
                endTurn();
                break;

            // The current preset is applied before page 20 opens, so its labels show the preset
            // values.
            case 20:
                applyStatScale(statPreset);
                ChunkRecord.startSlide(2, 20);
                break;

            // Saves into slot 1 in challenge games and slot 0 otherwise, then returns to the idle
            // turn.
            case 22:
                saveGame(challengeMode ? 1 : 0);
                state = 0;
                break;

            // Menu pages 10 and 11 load slot 0 and slot 1, and page 2 picks the slot by game type.
            // Each test calls getCurrentMenu() again.
            case 23:
                if (ChunkRecord.getCurrentMenu() == 10) {
                    loadSlot(0);
                }

                if (ChunkRecord.getCurrentMenu() == 11) {
                    loadSlot(1);
                }

                if (ChunkRecord.getCurrentMenu() == 2) {
                    if (challengeMode) {
                        loadSlot(1);
                    } else {
                        loadSlot(0);
                    }
                }
                break;

            // Remembers the highlighted entry before page 24 replaces the menu.
            case 24: {
                lastCursor = ChunkRecord.cursorAbsolute();
                ChunkRecord.startSlide(2, 24);
                break;
            }
            case 25:
                ChunkRecord.startSlide(2, 25);
                break;

            case 26: {
                // Each toggle like this one flips between 0 and 1 and rebuilds the labels, so the
                // menu shows the new value.
                vibrationOn = vibrationOn == 0 ? 1 : 0;
                ChunkRecord.buildLabels();
                break;
            }
            case 27: {
                followUnit = followUnit == 0 ? 1 : 0;
                ChunkRecord.buildLabels();
                break;
            }
            // animationSpeed cycles 0, 1, 2, 0, while scrollSpeed below cycles the other way, 2, 1, 0, 2.
            case 28: {
                animationSpeed += 1;
                if (animationSpeed > 2) {
                    animationSpeed = 0;
                }
                ChunkRecord.setAnimationSpeed(animationSpeed);
                ChunkRecord.buildLabels();
                break;
            }
            case 29: {
                scrollSpeed += -1;
                if (scrollSpeed < 0) {
                    scrollSpeed = 2;
                }
                ChunkRecord.setStepSize(scrollSpeed);
                ChunkRecord.buildLabels();
                break;
            }
            // Switching language reloads the strings before the labels are rebuilt from them.
            case 30:
                ChunkRecord.nextLanguage();
                ChunkRecord.reloadLanguage();
                ChunkRecord.buildLabels();
                break;

            // Runs the command bound to the highlighted entry by calling this method again with
            // that entry's code, which may be 99 or more.
            case 31: {
                lastCursor = ChunkRecord.cursorAbsolute();
                handleCommand(ChunkRecord.currentItemCode());
                break;
            }
            // Back action. The page it returns to depends on the current page: page 2 or 9 also
            // starts or stops music according to effectsOn, and page 3 saves the settings first.
            case 32: {
                switch (ChunkRecord.getCurrentMenu()) {
                    case 2:
                    case 9: {
                        if (effectsOn == 0) {
                            ChunkRecord.playSound(1);
                        } else {
                            ChunkRecord.stopSound();
                        }
                        ChunkRecord.startSlide(2, 21);
                        break;
                    }
                    case 15: {
                        ChunkRecord.startSlide(2, 24);
                        break;
                    }
                    case 5:
                    case 6:
                    case 12:
                    case 13:
                        ChunkRecord.startSlide(2, 32);
                        break;

                    case 3:
                        ChunkRecord.saveSettings();
                        if (pendingNotice) {
                            showMessage(155);
                            pendingNotice = false;
                        }

                        ChunkRecord.startSlide(2, 32);
                        break;

                    case 10:
                    case 11:
                        ChunkRecord.startSlide(2, 32);
                        break;

                    case 16:
                        ChunkRecord.startSlide(2, 32);
                        break;
                }

                break;
            }
            case 33:
                ChunkRecord.startSlide(2, 33);
                break;

            // Negative answer on confirmation pages: page 4 opens page 34, page 7 sets volume 0 and
            // saves, and pages 8 and 14 go back to page 32.
            case 34: {
                if (ChunkRecord.getCurrentMenu() == 4) {
                    ChunkRecord.startSlide(2, 34);
                }

                if (ChunkRecord.getCurrentMenu() == 7) {
                    volume = 0;
                    ChunkRecord.saveSettings();
                    ChunkRecord.startSlide(2, 32);
                }

                if (ChunkRecord.getCurrentMenu() == 8) {
                    ChunkRecord.startSlide(2, 32);
                }

                if (ChunkRecord.getCurrentMenu() == 14) {
                    ChunkRecord.startSlide(2, 32);
                }
                break;
            }
            // Positive answer on the same pages: page 4 leaves to the menu, page 7 sets volume 2
            // with music, page 8 quits the application, and page 14 erases the scores.
            case 35: {
                if (ChunkRecord.getCurrentMenu() == 4) {
                    exitToMenu();
                }

                if (ChunkRecord.getCurrentMenu() == 7) {
                    volume = 2;
                    if (musicOff == 0) {
                        ChunkRecord.playSound(0);
                    }

                    ChunkRecord.saveSettings();
                    ChunkRecord.startSlide(2, 32);
                }

                if (ChunkRecord.getCurrentMenu() == 8) {
                    shutdown();
                }

                if (ChunkRecord.getCurrentMenu() == 14) {
                    resetScores();
                    ChunkRecord.startSlide(2, 32);
                }
                break;
            }
            case 41:
                ChunkRecord.startSlide(2, 41);
                break;

            case 43:
                showAbout();
                break;

            case 44:
                showInstructions();
                break;

            // Presets cycle 0, 1, 2, 0 and are applied immediately.
            case 57: {
                statPreset += 1;
                if (statPreset > 2) {
                    statPreset = 0;
                }
                applyStatScale(statPreset);
                ChunkRecord.buildLabels();
                break;
            }
            // Starting from -1 makes nextChallengeMap() begin its search at map 0.
            case 58: {
                challengeMap = -1;
                nextChallengeMap();
                ChunkRecord.startSlide(2, 58);
                break;
            }
            // With nothing unlocked there is no map to move to, so the command is ignored.
            case 59: {
                if (unlockMask == 0) {
                    return;
                }
                nextChallengeMap();
                ChunkRecord.buildLabels();
                break;
            }
            // Page 10 starts a normal game and page 11 a challenge.
            case 60: {
                if (ChunkRecord.getCurrentMenu() == 10) {
                    startNewGame();
                } else if (ChunkRecord.getCurrentMenu() == 11) {
                    startChallenge();
                }
                break;
            }
            // State 18 draws the records panel over the map or the menu background.
            case 61:
                Screen.openHighScores();
                state = 18;
                break;

            // Both download commands open page 68 to pick a map; the choice comes back as a code
            // of 99 or more.
            case 65: {
                ChunkRecord.startSlide(2, 68);
                downloadCommand = 65;
                break;
            }
            case 66: {
                ChunkRecord.startSlide(2, 68);
                downloadCommand = 66;
                break;
            }
            case 67:
                ChunkRecord.startSlide(2, 67);
                break;

            // Setting cmd to 99 lets the block after the switch handle it as selection 0.
            case 69:
                cmd = 99;
                break;

            case 70:
                ChunkRecord.startSlide(2, 70);
                break;

            // If the browser hand-off throws, the game goes back to the menu state.
            case 72:
                if (!openUrl(buildUrl("http://jag.gamestudio.example/"))) {
                    state = 6;
                }
                break;

            case 73: {
                smoothScroll = smoothScroll == 0 ? 1 : 0;
                ChunkRecord.buildLabels();
                break;
            }
            case 74:
                showPendingTarget();
                break;

            case 75: {
                effectsOn = effectsOn == 0 ? 1 : 0;
                ChunkRecord.buildLabels();
                break;
            }
            case 76: {
                musicOff = musicOff == 0 ? 1 : 0;
                if (musicOff == 0) {
                    ChunkRecord.playSound(0);
                } else {
                    ChunkRecord.stopSound();
                }

                ChunkRecord.buildLabels();
                break;
            }
            // Volume alternates between 0 and 1. Music is stopped and restarted only when volume is
            // above 0 and musicOff is 0.
            case 77: {
                volume += 1;
                if (volume > 1) {
                    volume = 0;
                }
                ChunkRecord.buildLabels();
                ChunkRecord.stopSound();
                if ((volume > 0) & ((musicOff == 0))) {
                    ChunkRecord.playSound(0);
                }
                break;
            }
            // The link comes from the application descriptor property, with a built-in fallback
            // when that property is absent.
            case 80: {
                String link;
                if ((link = GameMidlet.instance.getAppProperty("WAP-LINK")) == null) {
                    link = "http://wap.gamestudio.example";
                }
                if (!openUrl(link)) {
                    state = 6;
                }
                break;
            }
        }
        // For example, cmd 103 gives recordMap 4. downloadCommand 65 downloads the records for that
        // map and 66 the player's own records, then screen 13 opens; downloadCommand is not cleared
        // here.
        if (cmd >= 99) {
            recordMap = cmd - 99;
            switch (downloadCommand) {
                case 65: {
                    showMapRecords();
                    ChunkRecord.openScreen(13, false);
                    break;
                }
                case 66: {
                    showOwnRecords();
                    ChunkRecord.openScreen(13, false);
                    break;
                }
            }
            lastCursor = ChunkRecord.cursorAbsolute();
        }
    }

    /**
     * Opens an external URL via the platform browser. Returns false if the hand-off
     * threw, so the caller can fall back to an in-game page.
     */
    public static boolean openUrl(String url) {
        // MIDP's platformRequest() returns true when the MIDlet must exit before the request can
        // be served, so the game shuts down in that case. Either way, a request that did not throw
        // counts as success.
        try {
            if (GameMidlet.instance.platformRequest(url)) {
                shutdown();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Appends a per-language suffix ("ru" or "com") to a base URL. */
    public static String buildUrl(String baseUrl) {
        StringBuffer buffer;
        String suffix;
        // Language "ru" gets the suffix "ru" and every other language gets "com", appended
        // straight onto baseUrl with no separator.
        if (ChunkRecord.languageCodes[ChunkRecord.languageIndex].equals("ru")) {
            buffer = new StringBuffer().append(baseUrl);
            suffix = "ru";
        } else {
            buffer = new StringBuffer().append(baseUrl);
            suffix = "com";
        }
        return buffer.append(suffix).toString();
    }

    /** Per-tick state machine driver. Advances the active state by one frame. */
    public static void update() {
        // Each tick looks only at the current state; states not listed here do nothing.
        switch (state) {
            // Idle and post-walk states only animate the blinking cursor.
            case 0:
            case 7:
                ChunkRecord.tickBlink();
                return;

            // A positive engine status means the current step finished, so state 8 steps to the
            // next entry on the next tick.
            case 1: {
                if (ChunkRecord.advanceAnimation() > 0) {
                    state = 8;
                    return;
                }
                break;
            }
            // After a shot, status 1 continues the queue and status 2 moves on to state 3.
            case 2: {
                switch (ChunkRecord.advanceAnimation()) {
                    case 1: {
                        state = 8;
                    }
                    break;

                    case 2: {
                        state = 3;
                    }
                    break;
                }
                return;
            }
            // Status 3 ends the shot sequence by removing dying units and entering state 9.
            case 3: {
                switch (ChunkRecord.advanceAnimation()) {
                    case 1:
                        state = 8;
                        return;
                    case 3:
                        enterRemoval();
                        break;
                }
                return;
            }
            // Enemy turn: once ChunkRecord.updateTurn() reports the turn over, startPlayerTurn()
            // starts the player's turn.
            case 5: {
                if (ChunkRecord.updateTurn()) {
                    startPlayerTurn();
                    return;
                }
                break;
            }
            // stopRequested takes priority over stepping. Otherwise stepQueue() moves to the next entry
            // and runQueuedAction() starts it. When stepping reports false, the queue is cleared,
            // which also picks the resting state.
            case 8: {
                if (stopRequested) {
                    stopRequested = false;
                    state = 15;
                    return;
                }
                if (stepQueue()) {
                    runQueuedAction();
                    return;
                }
                clearQueue();
                return;
            }
            // Once the shot outcome is known, a lost party ends the mission. The queue is
            // rebuilt with the end text (94 in challenge games, 90 otherwise) followed by the exit
            // opcode, and it runs at once. Otherwise the queue continues.
            case 9: {
                if (ChunkRecord.advanceAnimation() > 0) {
                    if (ChunkRecord.isPartyLost()) {
                        clearQueue();
                        ChunkRecord.stopAiTurn();
                        setOverlay(false);

                        queueMessage(challengeMode ? 94 : 90, -3);
                        enqueueCode(14);
                        runQueuedAction();
                        return;
                    }
                    state = 8;
                    return;
                }
                break;
            }
            // Leaving the map: the board advances every tick until it settles.
            case 13: {
                ChunkRecord.advanceBoard();

                if (ChunkRecord.isBoardSettled()) {
                    GameMidlet.instance.gameScreen.requestRepaint();

                    // With button 0 chosen, text 93 is shown if a party slot holds a unit that is
                    // not playerOwned and has a nonzero status, and 91 otherwise. Hints are then
                    // turned off and the exit opcode follows.
                    if (ChunkRecord.getSelectedButton() == 0) {
                        boolean memberDied = false;
                        int slot = 0;

                        while (slot < 3) {
                            if ((ChunkRecord.getUnit(slot) != null) && (!ChunkRecord.getUnit(slot).playerOwned) && (ChunkRecord.getUnit(slot).status != 0)) {
                                memberDied = true;
                            }

                            ++slot;
                        }

                        queueMessage(memberDied ? 93 : 91, -4);
                        canHint = false;
                        ChunkRecord.saveSettings();

                        if (pendingNotice) {
                            showMessage(155);
                            pendingNotice = false;
                        }

                        enqueueCode(14);
                        runQueuedAction();
                        return;
                    }

                    // Otherwise getSelectedButton() - 1 selects both the unlock bit and the map to load;
                    // for example, 3 gives bit 2 and map 2.
                    ChunkRecord.saveSettings();
                    setUnlock(ChunkRecord.getSelectedButton() - 1);
                    loadStage(ChunkRecord.getSelectedButton() - 1);
                    return;
                }
                break;
            }
            // Reached through stopRequested: the candidate's move is finished and the queue is dropped.
            case 15:
                ChunkRecord.finishMove(ChunkRecord.candidate);
                clearQueue();
                return;

            // Splash countdown; resume() runs on the tick that reaches 0.
            case 17: {
                --timer;
                if (timer == 0) {
                    resume();
                }
                break;
            }
        }
    }

    /**
     * Appends an opcode to the action queue.
     * Silently ignores the request if the queue is already full.
     */
    private static void enqueueCode(int code) {
        // In a full queue the value is dropped and the caller is not told.
        if (queueSize >= actionQueue.length) {
            return;
        }
        actionQueue[queueSize] = code;
        ++queueSize;
    }

    /**
     * Appends an argument to the action queue.
     * Silently ignores the request if the queue is already full.
     */
    private static void enqueueArg(int arg) {
        // Same bound as enqueueCode(); opcodes and arguments share one array and one counter.
        if (queueSize >= actionQueue.length) {
            return;
        }
        actionQueue[queueSize] = arg;
        ++queueSize;
    }

    /**
     * Finishes the current queue entry and advances to the next one.
     * Returns false when the queue is exhausted or execution has to stop.
     */
    private static boolean stepQueue() {
        // An empty queue ends stepping.
        if ((queueSize == 0) && (!(queuePos < queueSize))) {
            return false;
        }

        // Every step requests a repaint.
        GameCanvas.repaintPending = true;
        switch (actionQueue[queuePos]) {
            // Walk step of 2 ints. Outside the enemy turn the view is centred on the unit's new
            // tile, and any unfired event under it fires. The event's script replaces the queue,
            // and returning true lets update() start the new first entry.
            case 1:
                if (!ChunkRecord.isActive()) {
                    targetXY[0] = ChunkRecord.getUnit(ChunkRecord.candidate).posX;
                    targetXY[1] = ChunkRecord.getUnit(ChunkRecord.candidate).posY;

                    ChunkRecord.tileToPixel(targetXY, 0);
                    ChunkRecord.setCursor(targetXY[0], targetXY[1]);

                    int eventSlot;

                    if ((eventSlot = findEvent(
                            ChunkRecord.getUnit(ChunkRecord.candidate).posX,
                            ChunkRecord.getUnit(ChunkRecord.candidate).posY, levelIndex)) > -1) {
                        handleTargets();
                        ChunkRecord.finishMove(ChunkRecord.candidate);
                        markEventDone(eventSlot);
                        runScript(getEventScript(eventSlot));
                        return true;
                    }
                } else {
                    // During the enemy turn only the candidate's visibility state is updated.
                    refreshTargets();
                }
                // A counter shot replaces the queue from position 0, so returning true makes
                // update() run it.
                if (tryCounterAttack()) {
                    handleTargets();
                    return true;
                }
                // fall through
            case 3:
                // Shared by walks and turns. If the move revealed units and auto-advance is on,
                // movement stops with hint g80 the first time or message 11 otherwise, and false
                // makes update() clear the queue.
                if (handleTargets()) {
                    ChunkRecord.finishMove(ChunkRecord.candidate);

                    if (!isEventDone(13) & !challengeMode & canHint) {
                        markEventDone(13);
                        Screen.openText(ChunkRecord.translate("g80"), -1, false);
                        state = 10;
                    } else {
                        showMessage(11);
                    }
                    return false;
                }

                // Turn entries are 3 ints long; a walk entry instead falls through to the 2-int
                // advance below.
                if (actionQueue[queuePos] != 1) {
                    queuePos += 3;
                    break;
                }
                // fall through
            case 20:
                queuePos += 2;
                break;

            // Stance toggle of 1 int; it stops the queue like a walk does when new units come into
            // view.
            case 2:
                if (ChunkRecord.isActive()) {
                    refreshTargets();
                }

                if (handleTargets()) {
                    showMessage(11);

                    return false;
                }

                queuePos += 1;
                break;

            // Shot entry of 13 ints; the visibility state is refreshed after the shot.
            case 4: {
                refreshTargets();
                queuePos += 13;
                break;
            }
            // Routed pan entry: the view is also set to its destination tile, and the entry's 5
            // ints are skipped.
            case 7:
                targetXY[0] = actionQueue[queuePos + 1];
                targetXY[1] = actionQueue[queuePos + 2];

                ChunkRecord.tileToPixel(targetXY, 0);
                ChunkRecord.setCursor(targetXY[0], targetXY[1]);

                queuePos += 5;
                break;

            // Door entries take 4 ints, jumps and messages take 3, and finish and exit markers
            // take 1.
            case 8:
                queuePos += 4;
                break;

            case 9:
            case 10:
                queuePos += 3;
                break;

            case 13:
            case 14:
                queuePos += 1;
                break;
        }

        // Recomputed for the entry that comes next: true only when it is a walk and the enemy turn
        // is not running.
        moveQueued = (actionQueue[queuePos] == 1) & (!ChunkRecord.isActive());

        // Reaching queueSize means every entry has been stepped past.
        if (!(queuePos < queueSize)) {
            return false;
        }

        return true;
    }

    /** Kicks off queue execution from its first entry. */
    public static void startQueue(boolean autoAdvance) {
        // An empty queue only restores the resting state.
        if (queueSize <= 0) {
            clearQueue();
            return;
        }
        GameState.autoAdvance = autoAdvance;

        // Restarting from the head also resets the route length that paintGame() draws.
        queuePos = 0;
        pathLength = 0;
        runQueuedAction();
    }

    /**
     * Executes the action at actionQueue[queuePos]. Does not advance queuePos itself;
     * that is done by stepQueue() once the action has finished.
     */
    private static void runQueuedAction() {
        // Starts the entry at queuePos without moving past it. The state set here decides when
        // update() steps on: 1 and 2 wait for engine status, 8 steps on the next tick, and 10
        // waits for the text panel.
        GameCanvas.repaintPending = true;

        // With nothing queued, state 8 is entered and its next tick clears the queue.
        if (queueSize == 0) {
            state = 8;
            return;
        }

        switch (actionQueue[queuePos]) {
            // Walk: pays 2 points, then steps the unit in the stored direction. Without enough
            // points the move ends and the queue is dropped.
            case 1: {
                if (payCost(ChunkRecord.candidate, actionQueue[queuePos])) {
                    ChunkRecord.stepUnit(ChunkRecord.candidate, actionQueue[queuePos + 1]);
                    if (!ChunkRecord.isActive()) {
                        moveQueued = true;
                    }

                    state = 1;
                    break;
                }

                ChunkRecord.finishMove(ChunkRecord.candidate);
                clearQueue();
                return;
            }
            // Stance toggle, which costs 2 points.
            case 2: {
                if (payCost(ChunkRecord.candidate, actionQueue[queuePos])) {
                    ChunkRecord.toggleStance(ChunkRecord.candidate);
                    state = 1;
                    break;
                }

                clearQueue();
                return;
            }
            // Turn: opcode 3 costs nothing, and the unit turns by the stored step (10 or 11) with
            // the third int as an extra argument.
            case 3: {
                if (payCost(ChunkRecord.candidate, actionQueue[queuePos])) {
                    ChunkRecord.startRotate(ChunkRecord.candidate,
                            actionQueue[queuePos + 1], actionQueue[queuePos + 2]);
                    if (!ChunkRecord.isActive()) {
                        moveQueued = true;
                    }

                    state = 1;
                    break;
                }

                clearQueue();
                return;
            }
            // Shot layout after the opcode: target x and y; impact x and y; target height plus
            // impact offset; shooter x, y and height; base damage; skill; first-shot flag; shooter
            // slot. Only the first shot of a burst pays, through payCost(shooter, 4).
            case 4: {
                if (actionQueue[queuePos + 11] == 1) { // first shot of a burst pays the cost
                    if (payCost(actionQueue[queuePos + 12], actionQueue[queuePos])) {
                        ChunkRecord.consumeWeaponCharge(actionQueue[queuePos + 12]);

                        if (effectsOn == 1) {
                            ChunkRecord.playSound(2);
                        }

                        ChunkRecord.vibrateDevice();
                        // traceLine() runs from the shooter to the impact point and fills
                        // traceResult, and startShot() then resolves the hit.
                        ChunkRecord.traceLine(actionQueue[queuePos + 6],
                                actionQueue[queuePos + 7], actionQueue[queuePos + 8],
                                actionQueue[queuePos + 3], actionQueue[queuePos + 4],
                                actionQueue[queuePos + 5], false, traceResult);

                        ChunkRecord.startShot(actionQueue[queuePos + 1], actionQueue[queuePos + 2],
                                traceResult[0], traceResult[1], traceResult[2],
                                actionQueue[queuePos + 6], actionQueue[queuePos + 7],
                                actionQueue[queuePos + 8], actionQueue[queuePos + 9],
                                actionQueue[queuePos + 10], traceResult[3], traceResult[4], actionQueue[queuePos + 12]);
                        // State 2 waits for the shot outcome; the overlay is turned off so the
                        // shot stays visible.
                        state = 2;
                        setOverlay(false);
                        return;
                    }
                    clearQueue();
                    return;
                }

                // Follow-up burst shots skip payment but still use up a charge.
                if (effectsOn == 1) {
                    ChunkRecord.playSound(2);
                }

                ChunkRecord.vibrateDevice();
                ChunkRecord.consumeWeaponCharge(actionQueue[queuePos + 12]);
                ChunkRecord.traceLine(actionQueue[queuePos + 6],
                        actionQueue[queuePos + 7], actionQueue[queuePos + 8],
                        actionQueue[queuePos + 3], actionQueue[queuePos + 4],
                        actionQueue[queuePos + 5], false, traceResult);

                ChunkRecord.startShot(actionQueue[queuePos + 1], actionQueue[queuePos + 2],
                        traceResult[0], traceResult[1], traceResult[2],
                        actionQueue[queuePos + 6], actionQueue[queuePos + 7],
                        actionQueue[queuePos + 8], actionQueue[queuePos + 9],
                        actionQueue[queuePos + 10], traceResult[3], traceResult[4], actionQueue[queuePos + 12]);
                state = 2;
                setOverlay(false);
                return; // queue advances once the shot animation completes
            }
            // Routed pan: it costs nothing and waits for the engine in state 1.
            case 7: {
                ChunkRecord.startPan(actionQueue[queuePos + 1], actionQueue[queuePos + 2], actionQueue[queuePos + 3], actionQueue[queuePos + 4]);
                state = 1;
                break;
            }
            // Using a door costs 4 points; state 8 then steps on without waiting. Without the
            // points the queue is dropped.
            case 8: {
                if (payCost(ChunkRecord.candidate, actionQueue[queuePos])) {
                    useDoorAt(actionQueue[queuePos + 1], actionQueue[queuePos + 2], actionQueue[queuePos + 3]);
                    state = 8;
                    break;
                }
                clearQueue();
                return;
            }
            // Immediate jump of both the origin and the view to the tile.
            case 9: {
                ChunkRecord.setOrigin(actionQueue[queuePos + 1], actionQueue[queuePos + 2]);
                targetXY[0] = actionQueue[queuePos + 1];
                targetXY[1] = actionQueue[queuePos + 2];

                ChunkRecord.tileToPixel(targetXY, 0);
                ChunkRecord.setCursor(targetXY[0], targetXY[1]);
                state = 8;
                break;
            }
            // Message: entries with speaker -1 are hints and are skipped while hints are off.
            // Other entries open text "g" + code, and state 10 waits for the panel to close.
            case 10: {
                if ((!canHint) & (actionQueue[queuePos + 2] == -1)) {
                    state = 8;
                    break;
                }
                Screen.openText(ChunkRecord.translate("g" + actionQueue[queuePos + 1]), actionQueue[queuePos + 2], false);
                state = 10;
                break;
            }
            // Finish marker at the end of a walk.
            case 13: {
                ChunkRecord.finishMove(ChunkRecord.candidate);
                state = 8;
                break;
            }
            // Exit: leaves to the menu without touching the queue, since exitToMenu() switches to
            // state 6.
            case 14: {
                exitToMenu();
                return;
            }
            case 20:
                Screen.openResult(actionQueue[queuePos + 1]);
                state = 10;
                break;

            default:
                return;
        }
    }

    /** Stops queue execution and returns the state machine to its resting state. */
    public static void clearQueue() {
        // Resets all queue bookkeeping, and autoAdvance returns to its default.
        stopRequested = false;
        moveQueued = false;
        queueSize = 0;
        queuePos = 0;
        autoAdvance = true;

        if (state != 14) { // the loading screen keeps its state
            // The enemy turn resumes in state 5. Outside it, idle state 0 is chosen only when no
            // Screen panel is open, so an open text keeps state 10.
            if (ChunkRecord.isActive()) {
                state = 5;
            } else if (Screen.getMode() == 0) {
                state = 0;
                ChunkRecord.updateSelection();
            }
        }

        GameCanvas.repaintPending = true;
    }

    /**
     * Charges the action-point cost of the given queue opcode against a unit.
     * Returns true if the unit had enough points and was charged;
     * otherwise shows a hint or message and returns false.
     *
     * @param unitSlot  index of the unit that pays the cost
     * @param code      queue opcode or action code being paid for
     */
    public static boolean payCost(int unitSlot, int code) {
        // Costs: walk and stance 2, turn 0, shot by formula, and 4 for codes 8 and 11. Codes 12,
        // 15, 16 and 17, 18 and 19 cost 1, 3, 10, 6 and 4. Unknown codes cost 0.
        int needed = 0;
        // The state checksum is tested before spending. If it matched, it is recomputed
        // afterwards, so spending done by the game keeps it matching, while a state that already
        // mismatched stays mismatched.
        boolean checksumValid = isStateValid();

        switch (code) {
            case 1:
            case 2:
                needed = 2;
                break;

            case 3:
                needed = 0;
                break;

            // Shot cost is the weapon's base cost scaled by the unit's cost percentage; for
            // example, base 20 at 60 costs 12, with integer division rounding down.
            case 4: {
                ChunkRecord shooter;
                needed = (ChunkRecord.getRecordOffsetB((shooter = ChunkRecord.getUnit(unitSlot)).weaponId) * shooter.shotCost) / 100;
                break;
            }
            case 8:
            case 11:
                needed = 4;
                break;

            case 12:
                needed = 1;
                break;

            case 15:
                needed = 3;
                break;

            case 16:
            case 17:
                needed = 10;
                break;

            case 18:
                needed = 6;
                break;

            case 19:
                needed = 4;
                break;
        }

        ChunkRecord unit;
        // actionPoints holds the action points. Equal points are enough, so 2 points pay for a
        // walk and leave 0.
        if ((unit = ChunkRecord.getUnit(unitSlot)).actionPoints >= needed) {
            unit.actionPoints -= needed;
            if (checksumValid) {
                checksumSlotUpdate(1);
            }
            return true;
        }

        // The first failure outside challenge games shows hint g78 once. Later failures show
        // message 3 when the points are 0 and message 19 otherwise.
        if (!isEventDone(15) & !challengeMode & canHint) {
            markEventDone(15);

            Screen.openText(ChunkRecord.translate("g78"), -1, false);
            state = 10;
        } else {
            showMessage(unit.actionPoints == 0 ? 3 : 19);
        }

        if (checksumValid) {
            checksumSlotUpdate(1);
        }

        return false;
    }

    /**
     * Queues a walk of the candidate unit to the cursor tile; when followUnit is on or
     * the unit is off screen, the view first follows the unit.
     */
    private static void tryMove() {
        // The cursor is converted to a tile in targetXY; choosing the unit's own tile does
        // nothing.
        ChunkRecord unit = ChunkRecord.getUnit(ChunkRecord.candidate);
        ChunkRecord.getCursor(targetXY);
        ChunkRecord.toTile(targetXY, 0);

        if ((unit.posX == targetXY[0]) & (unit.posY == targetXY[1])) {
            return;
        }

        // The view move goes first in the queue, so the walk starts with the unit visible.
        if ((followUnit == 1) | !ChunkRecord.isOnScreen(unit.posX, unit.posY)) {
            if (smoothScroll == 1) {
                queuePan(unit.posX, unit.posY);
            } else {
                queueJump(unit.posX, unit.posY);
            }
        }

        // The queue is built but not started, and state 7 keeps it. Without a path, message 6 is
        // shown and clearQueue() also drops the view move queued above.
        if (queuePath(unit.posX, unit.posY, targetXY[0], targetXY[1])) {
            // The path's tile, where a second tap walks (GameCanvas.pointerPressed).
            GameCanvas.selectedX = targetXY[0];
            GameCanvas.selectedY = targetXY[1];
            state = 7;
            return;
        }

        showMessage(6);
        clearQueue();
    }

    /** Turns the candidate unit toward the cursor tile and runs the queue. */
    public static void turnToCursor() {
        // Turning steps use 1 as their extra argument. No queue runs when the unit already faces
        // the cursor.
        ChunkRecord.getCursor(targetXY);
        ChunkRecord.toTile(targetXY, 0);

        if (queueTurn(ChunkRecord.directionBetween(ChunkRecord.getUnit(
                ChunkRecord.candidate).posX, ChunkRecord.getUnit(ChunkRecord.candidate).posY,
                targetXY[0], targetXY[1]), 1)) {
            startQueue(true);
        }
    }

    /** Enqueues a stance toggle and runs the queue. */
    public static void queueStanceToggle() {
        enqueueCode(2);
        startQueue(false);
    }

    /**
     * Fires the candidate unit's weapon at the unit under the cursor, or at the cursor
     * tile when no enemy is there; a unit in burst mode fires up to two extra shots.
     */
    private static void attackUnit() {
        ChunkRecord unit = ChunkRecord.getUnit(ChunkRecord.candidate);

        // Outside challenge games, the first attack attempt only shows hint g77.
        if (!isEventDone(16) & !challengeMode & canHint) {
            markEventDone(16);

            Screen.openText(ChunkRecord.translate("g77"), -1, false);
            state = 10;
            return;
        }

        // weaponId -1 means the unit has no weapon, which shows message 7.
        if (ChunkRecord.getUnit(ChunkRecord.candidate).weaponId == -1) {
            showMessage(7);
            return;
        }

        // With no charges left, hint g81 is shown once and message 9 after that.
        if ((ChunkRecord.getWeaponCharges(ChunkRecord.candidate)) == 0) {
            if (!isEventDone(14) & !challengeMode & canHint) {
                markEventDone(14);

                Screen.openText(ChunkRecord.translate("g81"), -1, false);
                state = 10;
                return;
            } else {
                showMessage(9);
                return;
            }
        }

        int strikeOriginX = unit.posX;
        int strikeOriginY = unit.posY;
        // Shooter height for traceLine() and queueCombat(): elevation plus two thirds of the move
        // cost, rounded down. For example, elevation 4 and cost 6 give 8.
        int shooterZ = unit.elevation + (2 * ChunkRecord.getUnitHeight(ChunkRecord.candidate, false)) / 3;

        ChunkRecord.getCursor(targetXY);

        int targetIndex;
        int targetX;
        int targetY;
        int targetZ;
        boolean hasLine;
        int chance;

        // With no visible enemy under the cursor, the shot goes to the cursor tile at height 0 and
        // always counts as having a line. Its chance is 20 plus ChunkRecord.randomScaled(80).
        if (((targetIndex = ChunkRecord.findUnitIndexAt(targetXY[0], targetXY[1])) < 0) || (ChunkRecord.isPlayerUnit(targetIndex)) || (!ChunkRecord.isUnitVisible(targetIndex))) {
            targetZ = 0;
            ChunkRecord.toTile(targetXY, 0);
            targetX = targetXY[0];
            targetY = targetXY[1];
            hasLine = true;
            chance = ChunkRecord.randomScaled(80) + 20;
        } else {
            // Otherwise the target height is computed the same way, and traceLine() decides whether
            // a line exists. The chance uses the distance, the shooter's attackSkill and aim, where
            // aim is fireMode plus 15 when selected, scaled by the weapon's offset A percent.
            targetX = ChunkRecord.getUnit(targetIndex).posX;
            targetY = ChunkRecord.getUnit(targetIndex).posY;
            targetZ = (2 * ChunkRecord.getUnitHeight(targetIndex, false)) / 3 + ChunkRecord.getUnit(targetIndex).elevation;
            hasLine = ChunkRecord.traceLine(strikeOriginX, strikeOriginY, shooterZ, targetX, targetY, targetZ, false, null);

            int aim = unit.selected ? unit.fireMode + 15 : unit.fireMode;
            chance = ChunkRecord.chanceOfHit(ChunkRecord.getDistance(ChunkRecord.candidate, targetIndex), unit.attackSkill,
                    (ChunkRecord.getAccuracy(unit.weaponId) * aim) / 100);
        }

        // Turning steps are queued in both cases; when there is no line, clearQueue() below
        // discards them.
        queueTurn(ChunkRecord.directionBetween(strikeOriginX, strikeOriginY, targetX, targetY), 1);

        if (hasLine) {
            int attackRating = ChunkRecord.getRecordAttack(unit.weaponId);
            int attackPower = ChunkRecord.getRecordPower(unit.weaponId);

            ChunkRecord.aimAt(targetIndex, strikeOriginX, strikeOriginY);

            if (!ChunkRecord.isOnScreen(unit.posX, unit.posY)) {
                queueJump(unit.posX, unit.posY);
            }

            // Challenge games count each attack in attackCount and refresh the state checksum if it
            // matched.
            if (challengeMode) {
                boolean checksumValid = isStateValid();
                attackCount++;

                if (checksumValid) {
                    checksumSlotUpdate(1);
                }
            }

            queueCombat(targetX, targetY, targetZ, strikeOriginX, strikeOriginY, shooterZ,
                    attackRating, attackPower, chance, true, ChunkRecord.candidate);

            // Fire mode 30 is burst, adding up to two more shots limited by the remaining charges.
            // For example, 2 charges give one extra shot and 4 charges give two.
            if (unit.fireMode == 30) {
                int chargesLeft = ChunkRecord.getWeaponCharges(ChunkRecord.candidate) - 1;
                int extraStrikes = 2; // at most two extra shots

                while (extraStrikes > 0 && chargesLeft > 0) {
                    if (!ChunkRecord.isOnScreen(unit.posX, unit.posY)) {
                        queueJump(unit.posX, unit.posY);
                    }

                    queueCombat(targetX, targetY, targetZ, strikeOriginX, strikeOriginY,
                            shooterZ, attackRating, attackPower, chance, false, ChunkRecord.candidate);
                    --extraStrikes;
                    --chargesLeft;
                }
            }

            // Auto-advance is off, so newly spotted units do not interrupt the shots.
            startQueue(false);
            return;
        }

        // With no line, the turns are dropped, the selection is cleared and message 10 is shown.
        clearQueue();
        ChunkRecord.setPending(0);

        showMessage(10);
    }

    /**
     * Cycles the candidate unit's fire mode (30, 100 or 50) and sets the matching
     * cost percentage.
     */
    public static void cycleFireMode() {
        // Units without a weapon keep their mode.
        if (ChunkRecord.getUnit(ChunkRecord.candidate).weaponId == -1) {
            return;
        }

        int currentMode;
        int newMode;
        int costPercent;

        // Mode sequence: 30 goes to 100 at 100 percent, and 100 goes to 50 at 60. Any other mode
        // goes to 30 at 75 when the weapon is guarded, and to 100 at 100 otherwise. So a guarded
        // weapon cycles 100, 50, 30, 100, and other weapons cycle 100, 50, 100.
        if ((currentMode = ChunkRecord.getUnit(ChunkRecord.candidate).fireMode) != 30) {
            if (currentMode == 100) {
                newMode = 50;
                costPercent = 60;
            } else if (ChunkRecord.isGuarded(ChunkRecord.getUnit(ChunkRecord.candidate).weaponId)) {
                newMode = 30;
                costPercent = 75;
            } else {
                newMode = 100;
                costPercent = 100;
            }
        } else {
            newMode = 100;
            costPercent = 100;
        }

        // fireMode is the mode that attackUnit() reads (30 means burst, and it is also the aim
        // value); shotCost is the percentage that payCost() applies to shots.
        ChunkRecord.getUnit(ChunkRecord.candidate).fireMode = newMode;
        ChunkRecord.getUnit(ChunkRecord.candidate).shotCost = costPercent;

        ChunkRecord.updateSelection();
    }

    /**
     * Uses the object next to the candidate unit: if it is available, pays 16 action
     * points, marks it used and runs its script.
     */
    private static void useObject() {
        // Objects cannot be used in challenge games, which shows message 18.
        if (challengeMode) {
            showMessage(18);
            return;
        }

        ChunkRecord unit = ChunkRecord.getUnit(ChunkRecord.candidate);
        int side = -1;
        int i = 0;

        // Checks all four sides of the unit's tile; the last side with an entry wins.
        while (i < 4) {
            if (findObject(unit.posX, unit.posY, levelIndex, i) >= 0) {
                side = i;
            }

            ++i;
        }

        int messageCode;
        if (side != -1) {
            // More than 16 points are needed, so exactly 16 is not enough and shows message 19.
            if (unit.actionPoints > 16) {
                int objectIndex;

                // Status 2 means already used (message 17), status 1 means available, and any
                // other status means not yet enabled (message 8).
                if (!isObjectUsed(objectIndex = findObject(unit.posX, unit.posY, levelIndex, side))) {
                    if (isObjectAvailable(objectIndex)) {
                        // Spends the points, marks the entry used and runs its script, which
                        // replaces the queue and starts it.
                        unit.actionPoints -= 16;

                        markObjectUsed(objectIndex);
                        runScript(getObjectScript(objectIndex));

                        // Collecting the fourth result flag resets all four and runs script 65
                        // after the object's script.
                        if ((resultFlags[0] + resultFlags[1] + resultFlags[2] + resultFlags[3]) >= 4) {
                            for (int j = 0; j < 4; ++j) {
                                resultFlags[j] = 0;
                            }

                            runScript(65);
                            return;
                        }

                        return;
                    }

                    messageCode = 8;
                } else {
                    messageCode = 17;
                }

                showMessage(messageCode);
                return;
            }
            messageCode = 19;
        } else {
            messageCode = 5;
        }

        showMessage(messageCode);
    }

    /**
     * Moves the cell in place to the one that holds the wall on the given side and
     * returns the wall kind (6 for sides 0 and 2, 5 otherwise).
     */
    public static int toWallCell(int[] cell, int side) {
        // Walls on sides 0 and 1 are kept in the neighbouring cell to the right or below, and
        // walls on sides 2 and 3 in the tile itself. For example, (3, 4) with side 0 becomes (4,
        // 4) with kind 6. Values of side above 2 behave like 3.
        int x = cell[0];
        int y = cell[1];

        switch (side) {
            case 0:
                cell[0] = x + 1;
                cell[1] = y;
                return 6;

            case 1:
                cell[0] = x;
                cell[1] = y + 1;
                return 5;

            case 2:
                cell[0] = x;
                cell[1] = y;
                return 6;

            default:
                cell[0] = x;
                cell[1] = y;
                return 5;
        }
    }

    /**
     * Looks up the wall entry on the given side of tile (x, y).
     * Returns 0 or 1 from the entry's extra value, or -1 if there is no matching entry.
     */
    public static int findDoor(int x, int y, int side) {
        // Returns -1 unless an entry of the matching item type lies at the cell and its id equals
        // the wall kind.
        int result = -1;
        targetXY[0] = x;
        targetXY[1] = y;

        int wallKind = toWallCell(targetXY, side);
        int itemType = -1;

        // Kind 5 is searched as item type 1 and kind 6 as item type 2.
        if (wallKind == 5) {
            itemType = 1;
        } else if (wallKind == 6) {
            itemType = 2;
        }

        int entryIndex;

        if ((wallKind != -1) && ((entryIndex = ChunkRecord.findEntry(targetXY[0], targetXY[1], itemType)) >= 0) && (ChunkRecord.getEntryId(entryIndex) == wallKind)) {
            // A positive extra value yields 0 and anything else yields 1; both count as found for
            // useDoor().
            result = ChunkRecord.getEntryExtra(entryIndex) > 0 ? 0 : 1;
        }

        return result;
    }

    /**
     * Uses the wall entry next to the candidate unit, if the level allows it there.
     */
    private static void useDoor() {
        ChunkRecord unit = ChunkRecord.getUnit(ChunkRecord.candidate);

        // Scans the four sides, and the highest matching side is used.
        int side = -1;
        int i = 0;
        while (i < 4) {
            if (findDoor(unit.posX, unit.posY, i) >= 0) {
                side = i; // last matching direction wins
            }

            ++i;
        }

        if (side != -1) {
            targetXY[0] = unit.posX;
            targetXY[1] = unit.posY;

            // targetXY now holds the wall's cell and wallKind its kind.
            int wallKind = toWallCell(targetXY, side);

            // The level's flag table may forbid the spot. The first refusal shows hint g84 once,
            // and later refusals show message 2.
            if (!isDoorAllowed(targetXY[0], targetXY[1], levelIndex)) {
                if (!isEventDone(18) & !challengeMode & canHint) {
                    markEventDone(18);

                    Screen.openText(ChunkRecord.translate("g84"), -1, false);
                    state = 10;
                    return;
                }

                showMessage(2);
                return;
            }

            // Queues a turn to face the side (the side index doubles as a direction), then opcode
            // 8 with the cell and kind, and runs with auto-advance.
            queueTurn(side, 1);
            enqueueCode(8);
            enqueueArg(targetXY[0]);
            enqueueArg(targetXY[1]);
            enqueueArg(wallKind);

            startQueue(true);
        } else {
            showMessage(1);
        }
    }

    /** Applies the wall entry at (x, y) of the given kind and refreshes the tile. */
    private static void useDoorAt(int x, int y, int wallKind) {
        // Runs when the opcode 8 entry executes, after payCost() has taken 4 points.
        ChunkRecord.tryConsume(x, y, wallKind);

        if (!ChunkRecord.isActive()) {
            ChunkRecord.drawTileSet(x, y, -1);
        }

        // If the change revealed units, message 11 is shown; runQueuedAction() still sets state 8
        // afterwards.
        if (handleTargets()) {
            showMessage(11);
        }
    }

    /** Starts the removal of dying units and enters state 9. */
    private static void enterRemoval() {
        // Reached from state 3 when the engine reports status 3; update() then waits in state 9
        // for the shot outcome.
        ChunkRecord.startRemoval();

        state = 9;
    }

    /**
     * Enqueues the turning steps needed for the candidate unit to face the given
     * direction, each with the given argument. Returns false if no turn is needed.
     */
    public static boolean queueTurn(int direction, int arg) {
        int turnSteps;
        // turnDelta() gives the signed number of turn steps from the current heading to
        // direction. Positive counts queue entries with step 10 and negative counts entries with
        // step 11, each entry being opcode 3, the step and arg. For example, -2 queues two (3, 11,
        // arg) entries.
        if (ChunkRecord.abs(turnSteps = ChunkRecord.turnDelta(direction, ChunkRecord.getUnit(ChunkRecord.candidate).heading)) >= 1) {
            int i = 0;
            while (i < ChunkRecord.abs(turnSteps)) {
                int step;
                if (turnSteps > 0) {
                    enqueueCode(3);
                    step = 10;
                } else {
                    enqueueCode(3);
                    step = 11;
                }
                enqueueArg(step);
                enqueueArg(arg);
                ++i;
            }
            return true;
        }

        return false;
    }

    /**
     * Enqueues a complete walk of the candidate unit along the path computed between
     * the two tiles, including turning steps. Returns false if no path exists.
     */
    public static boolean queuePath(int originX, int originY, int targetX, int targetY) {
        int turnSteps;
        boolean valid = false;
        // computePath() writes one direction per step into pathSteps and returns the step count; 0
        // means the target is unreachable.
        pathLength = ChunkRecord.computePath(originX, originY, targetX, targetY, pathSteps);

        if (pathLength != 0) {
            // A unit with selected set gets a stance toggle first, charged like a walk.
            if (ChunkRecord.getUnit(ChunkRecord.candidate).selected) {
                enqueueCode(2);
            }

            // The unit turns toward the first direction with argument 0, then takes the first
            // step.
            queueTurn(pathSteps[0], 0);
            enqueueCode(1);
            enqueueArg(pathSteps[0]);

            if (pathLength != 1) {
                int pos = 1;
                while (pos < pathLength) {
                    // Turns between steps are relative to the previous step's direction. For
                    // example, directions 0, 0, 1 give: turn to 0, step 0, step 0, turns from 0 to
                    // 1, step 1, then the finish opcode 13.
                    if (ChunkRecord.abs(turnSteps = ChunkRecord.turnDelta(pathSteps[pos], pathSteps[pos - 1])) >= 1) {
                        int i = 0;
                        while (i < ChunkRecord.abs(turnSteps)) {
                            int step;
                            if (turnSteps > 0) {
                                enqueueCode(3);
                                step = 10;
                            } else {
                                enqueueCode(3);
                                step = 11;
                            }

                            enqueueArg(step);
                            enqueueArg(0);
                            ++i;
                        }
                    }

                    enqueueCode(1);
                    enqueueArg(pathSteps[pos]);
                    ++pos;
                }
            }

            enqueueCode(13);
            valid = true;
        }

        return valid;
    }

    /**
     * Enqueues a shot from (ox, oy) at (nx, ny) with its precomputed impact point;
     * unitSlot is the shooting unit.
     */
    public static void queueCombat(int nx, int ny, int targetZ, int ox, int oy, int shooterZ,
                                   int baseDmg, int skill, int hitChance, boolean firstShot, int unitSlot) {
        // computeImpact() shifts the aim point by the hit chance, and its third value is added to
        // the target's height. runQueuedAction() reads this 13-int layout back by offset.
        int[] impact = ChunkRecord.computeImpact(hitChance, nx, ny, ox, oy);

        enqueueCode(4);
        enqueueArg(nx);
        enqueueArg(ny);
        enqueueArg(impact[0]);
        enqueueArg(impact[1]);
        enqueueArg(targetZ + impact[2]);
        enqueueArg(ox);
        enqueueArg(oy);
        enqueueArg(shooterZ);
        enqueueArg(baseDmg);
        enqueueArg(skill);
        enqueueArg(firstShot ? 1 : 0);
        enqueueArg(unitSlot);
    }

    /** Enqueues a camera route toward (x, y). */
    private static boolean queuePan(int x, int y) {
        // Five ints: the destination plus the current ChunkRecord.targetTileX and targetTileY.
        // Like queueJump(), it always returns true.
        enqueueCode(7);
        enqueueArg(x);
        enqueueArg(y);
        enqueueArg(ChunkRecord.targetTileX);
        enqueueArg(ChunkRecord.targetTileY);

        return true;
    }

    /** Enqueues an immediate camera jump to (x, y). */
    private static boolean queueJump(int x, int y) {
        enqueueCode(9);
        enqueueArg(x);
        enqueueArg(y);

        return true;
    }

    /**
     * Clears the drawn path and, if a player unit stands under the cursor, selects it.
     */
    private static void selectUnitAtCursor() {
        // Clearing pathLength removes the previewed route. The cursor is looked up in raw
        // coordinates, and only a player unit is selected, which returns to the idle state.
        pathLength = 0;
        ChunkRecord.getCursor(targetXY);

        int i;
        if (((i = ChunkRecord.findUnitIndexAt(targetXY[0], targetXY[1])) != -1) && (ChunkRecord.isPlayerUnit(i))) {
            state = 0;
            ChunkRecord.selectUnit(i);
        }
    }

    /**
     * Moves the view to the given unit, by route or by jump depending on smoothScroll.
     */
    public static void focusUnit(int unitIndex) {
        // The view move is queued and started at once without auto-advance, and then the selection
        // display is refreshed.
        ChunkRecord unit = ChunkRecord.getUnit(unitIndex);

        if (smoothScroll == 1) {
            if (queuePan(unit.posX, unit.posY)) {
                startQueue(false);
            }
        } else {
            if (queueJump(unit.posX, unit.posY)) {
                startQueue(false);
            }
        }

        ChunkRecord.updateSelection();
    }

    /** Selects the next player unit whose status is 0 and moves the view to it. */
    public static void selectNextUnit() {
        // Searches cyclically after the candidate; with three units and candidate 1, it tests 2,
        // 0, 1. If no unit has status 0, the loop ends back on the candidate itself.
        int index = ChunkRecord.candidate;
        int checked = 0;

        while (checked < ChunkRecord.getUnitCount()) {
            ++index;
            if (index >= ChunkRecord.getUnitCount()) {
                index = 0;
            }
            if ((ChunkRecord.isPlayerUnit(index)) & ((ChunkRecord.getUnitStatus(index) == 0))) {
                break;
            }
            ++checked;
        }

        ChunkRecord.selectUnit(index);
        focusUnit(index);
        ChunkRecord.updateSelection();
    }

    /** Moves the view to the next visible non-player unit. */
    public static void selectNextVisibleEnemy() {
        // Same cyclic search starting after lastTarget, looking for a non-player unit with status
        // 0 that is visible. The view moves only when such a unit is found.
        int index = lastTarget;
        int found = 0;
        int checked = 0;

        while (checked < ChunkRecord.getUnitCount()) {
            ++index;
            if (index >= ChunkRecord.getUnitCount()) {
                index = 0;
            }
            if (((!ChunkRecord.isPlayerUnit(index)) & ((ChunkRecord.getUnitStatus(index) == 0))) && (ChunkRecord.isUnitVisible(index))) {
                found = 1;
                break;
            }
            ++checked;
        }

        if (found != 0) {
            lastTarget = index;
            focusUnit(index);
        }

        ChunkRecord.updateSelection();
    }

    /** Ends the player's turn: scores a finished challenge, counts down the turn limit or starts the enemy turn. */
    public static void endTurn() {
        // Panels are closed and memory collected before the turn changes.
        Screen.close();
        System.gc();

        // Until event entry 1 is done (byte 13 is its done flag), ending the turn outside
        // challenge games only refills the party's action points and stays in the player turn.
        if ((!challengeMode) & (eventTable[13] == 0)) {
            ChunkRecord.refillActionPoints(true);
            state = 0;
            return;
        }

        // A challenge is won when countEnemies() is 0. The score computed from the three counters
        // is then compared with the stored best at m * 4 + 3.
        if (challengeMode & ChunkRecord.countEnemies() == 0) {
            clearQueue();
            boolean isRecord;
            int score;
            if ((score = ChunkRecord.challengeScore(attackCount, turnsPlayed, damageTaken)) > scoreTable[(levelIndex * 4) + 3]) {
                newRecord = true;

                if (isStateValid()) { // only store the score if the run was not tampered with
                    // The score checksum is checked before writing and recomputed afterwards only
                    // if it matched, so a mismatched table stays mismatched.
                    boolean hadChecksum = verifyScores();

                    scoreTable[(levelIndex * 4) + 0] = turnsPlayed;
                    scoreTable[(levelIndex * 4) + 1] = attackCount;
                    scoreTable[(levelIndex * 4) + 2] = damageTaken;
                    scoreTable[(levelIndex * 4) + 3] = score;

                    if (hadChecksum) {
                        checksumSlotUpdate(0);
                    }
                }

                ChunkRecord.saveScores();
                if (pendingNotice) {
                    showMessage(155);
                    pendingNotice = false;
                }
                isRecord = true;
            } else {
                newRecord = false;
                isRecord = false;
            }

            // The queue shows the result panel with the record flag, then exits to the menu.
            queueResultPanel(isRecord);
            enqueueCode(14);
            runQueuedAction();
            return;
        }

        // Turn limit example: starting at 2, two ends of turn pass (2 to 1, then 1 to 0), and the
        // third shows message 92 and exits.
        if (turnsLeft != -1) {               // -1 = no turn limit
            if (turnsLeft == 0) {
                queueMessage(92, -3);
                enqueueCode(14);
                runQueuedAction();
                return;
            }
            --turnsLeft;
        }

        // With nobody left to take a turn, control stays in the player's turn.
        if (ChunkRecord.countEnemies() <= 0) {
            ChunkRecord.refillActionPoints(true);
            state = 0;
            return;
        }

        // Starts the enemy turn: the overlay goes on, the per-turn marks of both sides are reset,
        // and state 5 hands control to ChunkRecord.updateTurn().
        setOverlay(true);
        ChunkRecord.refillActionPoints(false);
        Screen.openEmpty();

        ChunkRecord.hideUnits(false);
        ChunkRecord.clearLocks(true);
        ChunkRecord.clearLocks(false);

        ChunkRecord.spotTargets(false);
        ChunkRecord.spotTargets(true);

        ChunkRecord.startAiTurn();
        refreshTargets();
        state = 5;

        // In challenge games turnsPlayed counts enemy turns, with the same checksum refresh as
        // payCost().
        if (challengeMode) {
            boolean checksumValid = isStateValid();
            ++turnsPlayed;

            if (checksumValid) {
                checksumSlotUpdate(1);
            }
        }
    }

    /** Starts the player's turn: resets turn state and selects the first ready player unit. */
    private static void startPlayerTurn() {
        // Starts the player's turn after the enemy's, resetting overlay, action points, units and
        // turn marks.
        System.gc();

        ChunkRecord.stopAiTurn();
        setOverlay(false);
        ChunkRecord.refillActionPoints(true);
        checksumSlotUpdate(1);
        ChunkRecord.resetUnits(true);

        ChunkRecord.hideUnits(false);
        ChunkRecord.clearLocks(true);
        ChunkRecord.clearLocks(false);

        ChunkRecord.spotTargets(false);
        ChunkRecord.spotTargets(true);
        Screen.close();

        // Picks the first player unit with status 0. If there is none, the index ends at the last
        // unit, for example 2 when there are three units.
        int index = -1;
        int checked = 0;
        while (checked < ChunkRecord.getUnitCount()) {
            ++index;
            if ((ChunkRecord.isPlayerUnit(index)) & ((ChunkRecord.getUnitStatus(index) == 0))) {
                break;
            }
            ++checked;
        }

        ChunkRecord.candidate = index;
        ChunkRecord unit;
        ChunkRecord.setOrigin((unit = ChunkRecord.getUnit(ChunkRecord.candidate)).posX, unit.posY);
        ChunkRecord.updateSelection();
        state = 0;

        // Outside challenge games, the first player turn shows hint g83.
        if (!isEventDone(17) & !challengeMode & canHint) {
            markEventDone(17);

            Screen.openText(ChunkRecord.translate("g83"), -1, false);
            state = 10;
        }

        ChunkRecord.redraw();
    }

    /** Shows or hides the overlay during the enemy turn; outside it the overlay is always off. */
    public static void setOverlay(boolean visible) {
        // During the enemy turn it redraws only when the value actually changes.
        if (ChunkRecord.isActive()) {
            if (overlayVisible == visible) {
                return;
            }

            overlayVisible = visible;
            ChunkRecord.redraw();
            return;
        }

        overlayVisible = false;
    }

    /**
     * Collects the units around the candidate and updates their state; refreshes the
     * tiles of newly affected enemy units. Returns true if something changed and the
     * queue runs in auto-advance mode.
     */
    private static boolean handleTargets() {
        boolean changed = false;
        // Collects the units related to the candidate into targetBuffer. lockTargets(), called with
        // !isActive() as its second argument, applies the change and reports whether anything
        // changed.
        ChunkRecord.collectTargets(targetBuffer, ChunkRecord.candidate, true, true);

        if (ChunkRecord.lockTargets(targetBuffer, !ChunkRecord.isActive())) {
            // Outside the enemy turn, the tiles of affected non-player units are redrawn.
            for (int i = 0; i < targetBuffer.length; ++i) {
                if ((ChunkRecord.isActive()) || (targetBuffer[i] == -1) || (ChunkRecord.isPlayerUnit(targetBuffer[i]))) {
                    continue;
                }

                ChunkRecord unit = ChunkRecord.getUnit(targetBuffer[i]);
                ChunkRecord.drawTileSet(unit.posX, unit.posY, -1);
            }

            // A change stops movement only when the queue was started with auto-advance.
            if (autoAdvance) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Lets the strongest unit that sees the candidate shoot back at it, if that unit
     * outweighs the candidate and can pay 60% of its weapon cost.
     * Returns true if a counter shot was queued.
     */
    private static boolean tryCounterAttack() {
        boolean queued = false;
        int bestWeight = 0;
        int watcher = -1;
        // targetBuffer receives the units that can see the candidate; a locked candidate never draws
        // a counter shot.
        ChunkRecord.collectTargets(targetBuffer, ChunkRecord.candidate, false, true);

        if (!ChunkRecord.isLocked(ChunkRecord.candidate)) {
            if (targetBuffer[0] == -1) { // nobody sees the unit
                return false;
            }

            // Finds the strongest watcher by originY. A selected watcher counts 20 percent more
            // when it sets a new maximum, so 50 becomes 60.
            for (int i = 0; (i < targetBuffer.length) && (targetBuffer[i] != -1); ++i) {
                if (bestWeight < ChunkRecord.getUnit(targetBuffer[i]).originY) {
                    bestWeight = ChunkRecord.getUnit(targetBuffer[i]).originY;

                    if (ChunkRecord.getUnit(targetBuffer[i]).selected) {
                        bestWeight = (bestWeight * 120) / 100;
                    }

                    watcher = targetBuffer[i];
                }
            }

            if ((watcher <= -1) || (ChunkRecord.isLocked(watcher))) {
                return false;
            }

            // The candidate's own value drops to 15 percent when selected, so 80 becomes 12, and
            // the watcher must exceed it.
            int ownWeight = ChunkRecord.getUnit(ChunkRecord.candidate).originY;
            if (ChunkRecord.getUnit(ChunkRecord.candidate).selected) {
                ownWeight = (ownWeight * 15) / 100;
            }

            if (bestWeight <= ownWeight) {
                return false;
            }

            // Locked and visible are set as soon as the watcher outweighs the candidate, even if no
            // shot follows.
            ChunkRecord.setLocked(true, ChunkRecord.candidate);
            ChunkRecord.setUnitVisible(true, ChunkRecord.candidate);

            ChunkRecord enemy = ChunkRecord.getUnit(watcher);
            ChunkRecord me = ChunkRecord.getUnit(ChunkRecord.candidate);

            int cost;
            // The shot needs a weapon, a charge and 60 percent of the weapon cost in points. It is
            // queued as a first shot, so runQueuedAction() charges it through payCost().
            if (((enemy.weaponId >= 0)) & ((ChunkRecord.getWeaponCharges(watcher) > 0))) {
                cost = (ChunkRecord.getRecordOffsetB(enemy.weaponId) * 60) / 100; // a counter shot costs 60% of the weapon cost
                if (cost <= enemy.actionPoints) {
                    // Hit chance uses half of the weapon's offset A as the aim.
                    int chance = ChunkRecord.chanceOfHit(ChunkRecord.getDistance(watcher, ChunkRecord.candidate), enemy.attackSkill,
                            (ChunkRecord.getAccuracy(enemy.weaponId) * 50) / 100);
                    int attackRating = ChunkRecord.getRecordAttack(enemy.weaponId);
                    int attackPower = ChunkRecord.getRecordPower(enemy.weaponId);

                    // The rest of the walk is discarded and the move finished. The new queue pans
                    // to the shooter, fires, and pans back to the candidate.
                    clearQueue();
                    ChunkRecord.finishMove(ChunkRecord.candidate);
                    queueJump(enemy.posX, enemy.posY);

                    queueCombat(me.posX, me.posY, me.elevation + (2 * ChunkRecord.getUnitHeight(ChunkRecord.candidate, false)) / 3,
                            enemy.posX, enemy.posY, enemy.elevation + (2 * ChunkRecord.getUnitHeight(watcher, false)) / 3,
                            attackRating, attackPower, chance, true, watcher);

                    queueJump(me.posX, me.posY);

                    queued = true;
                }
            }
        } else {
            return false;
        }
        return queued;
    }

    /**
     * Updates the candidate's visible flag from the units around it and shows or hides
     * the overlay accordingly. Always returns false.
     */
    private static boolean refreshTargets() {
        boolean exposed;
        // If the candidate is seen, it becomes visible with its position as origin and the overlay
        // hides. If it is unseen and playerOwned, nothing changes. Otherwise it turns invisible
        // and the overlay shows.
        ChunkRecord.collectTargets(targetBuffer, ChunkRecord.candidate, false, true);

        if (targetBuffer[0] != -1) {
            if (!ChunkRecord.isUnitVisible(ChunkRecord.candidate)) {
                ChunkRecord.setUnitVisible(true, ChunkRecord.candidate);

                ChunkRecord unit;
                ChunkRecord.setOrigin((unit = ChunkRecord.getUnit(ChunkRecord.candidate)).posX, unit.posY);
            }

            exposed = false;
        } else {
            if (ChunkRecord.getUnit(ChunkRecord.candidate).playerOwned) {
                return false;
            }

            ChunkRecord.setUnitVisible(false, ChunkRecord.candidate);
            exposed = true;
        }

        setOverlay(exposed);

        return false;
    }

    /** Starts a new normal game on the first map and runs its opening scripts. */
    public static void startNewGame() {
        // Loads in state 14, whose paint shows the progress values set between the steps.
        ChunkRecord.stopSound();
        challengeMode = false;
        pendingTargetX = -1;
        pendingTargetY = -1;
        pendingTargetMap = -1;
        state = 14;
        ChunkRecord.closeCurtains();
        setProgress(0);
        Assets.releaseTitleImage();
        freeData();
        setProgress(5);
        unloadAll();
        // Outside challenge mode, loadLevelData() reads the shared "ec" script and ignores its
        // index, while map 4 is the map actually loaded.
        loadLevelData(1);
        setProgress(10);
        ChunkRecord.initParty();
        setProgress(15);
        loadMap(4);
        turnsLeft = -1;
        messageIndex = 0;
        for (int i = 0; i < 4; i++) {
            resultFlags[i] = 0;
        }
        // Script 0 runs before beginLevel() and script 1 after it, and each replaces and starts
        // the queue.
        runScript(0);
        setProgress(100);
        beginLevel(false);
        runScript(1);
        ChunkRecord.startGame();
        // Starting a normal game unlocks map 4 for challenges.
        setUnlock(4);
        ChunkRecord.saveSettings();
        ChunkRecord.playSound(effectsOn == 1 ? 3 : 1);
    }

    /** Starts a scored challenge game on the selected unlocked map. */
    private static void startChallenge() {
        // At least one unlocked map is needed; otherwise message 160 is shown.
        if (unlockMask == 0) {
            showMessage(160);
            return;
        }
        ChunkRecord.stopSound();
        challengeMode = true;
        pendingTargetX = -1;
        pendingTargetY = -1;
        pendingTargetMap = -1;
        // Counters start at 0, the stat preset is forced to 1, and both map and script come from
        // challengeMap.
        turnsPlayed = 0;
        attackCount = 0;
        damageTaken = 0;
        state = 14;
        applyStatScale(1);
        statPreset = 1;
        ChunkRecord.closeCurtains();
        ChunkRecord.candidate = 0;
        setProgress(0);
        Assets.releaseTitleImage();
        freeData();
        unloadAll();
        loadLevelData(challengeMap);
        setProgress(10);
        ChunkRecord.initParty();
        setProgress(15);
        loadMap(challengeMap);
        turnsLeft = -1;
        messageIndex = 50;
        for (int i = 0; i < 4; i++) {
            resultFlags[i] = 0;
        }
        setProgress(93);
        runScript(0);
        setProgress(100);
        beginLevel(false);
        // The state checksum is taken once the level is set up, as the baseline that payCost(),
        // attackUnit() and endTurn() keep up to date.
        checksumSlotUpdate(1);
        ChunkRecord.startGame();
        ChunkRecord.playSound(effectsOn == 1 ? 3 : 1);
    }

    /** Loads the given map of the campaign, from the saved data if there is any. */
    private static void loadStage(int level) {
        ChunkRecord.stopSound();
        state = 14;
        ChunkRecord.closeCurtains();
        setProgress(0);
        // saveSlot() is the same call saveGame() uses to save, here with slot 0 and the
        // normal-game flag.
        ChunkRecord.saveSlot(0, false);
        if (pendingNotice) {
            showMessage(155);
            pendingNotice = false;
        }
        setProgress(15);
        unloadAll();
        // A map with saved data is rebuilt from its saved units instead of the map file's units.
        // Read errors are caught, and loading continues with whatever was read.
        if (ChunkRecord.hasSavedLevel(level)) {
            levelIndex = level;
            Assets.loadMapTileSheets(level);
            setProgress(40);
            DataInputStream stream = Assets.archiveD1.openStream("m" + levelIndex);
            try {
                ChunkRecord.loadTerrain(stream);
                setProgress(50);
                ChunkRecord.loadAiTables(stream);
                setProgress(60);
                ChunkRecord.reloadLevel(level);
                setProgress(80);
                ChunkRecord.placeParty(decodeRegions(level + 1));
                setProgress(90);
            } catch (Exception ex) {
            }
        } else {
            loadMap(level);
        }
        setProgress(100);
        beginLevel(false);
        ChunkRecord.playSound(effectsOn == 1 ? 3 : 1);
    }

    /** Resets the queue and view for a freshly loaded level and selects the first unit. */
    private static void beginLevel(boolean restored) {
        // Empties the queue, selects unit 0 and centres both origin and view on it; restored loads
        // skip the action-point refill.
        queuePos = 0;
        queueSize = 0;
        pathLength = 0;
        lastTarget = -1;
        ChunkRecord.candidate = 0;
        ChunkRecord unit;
        ChunkRecord.setOrigin((unit = ChunkRecord.getUnit(ChunkRecord.candidate)).posX, unit.posY);
        targetXY[0] = unit.posX;
        targetXY[1] = unit.posY;
        ChunkRecord.tileToPixel(targetXY, unit.elevation);
        ChunkRecord.setCursor(targetXY[0], targetXY[1]);
        ChunkRecord.updateSelection();
        ChunkRecord.spotTargets(true);
        if (!restored) {
            ChunkRecord.refillActionPoints(true);
        }
        ChunkRecord.resetView();
        ChunkRecord.resetCursorSpeed();
        state = 0;
    }

    /** Releases the loaded level's images, entries, keys and tables. */
    private static void unloadAll() {
        // levelIndex -1 afterwards marks that no map is loaded, which paint() and
        // isLevelLoaded() test.
        Assets.releaseUnused();
        ChunkRecord.releaseTerrain();
        ChunkRecord.clearMapObjects();
        ChunkRecord.releaseUnits();
        ChunkRecord.clearAiTables();
        System.gc();
        levelIndex = -1;
    }

    /** Loads the script data and the level tables; challenge games use a per-map script. */
    private static void loadLevelData(int index) {
        // Stream blocks are length-prefixed and read in file order: script bytes, then script
        // offsets (a byte length, so half as many shorts). The "ld" stream then gives map entries,
        // flag table, event table and object table. A read error leaves the later tables unassigned.
        try {
            ChunkRecord archive;
            String name;
            if (challengeMode) {
                archive = Assets.archiveD2;
                name = "e" + index;
            } else {
                archive = Assets.archiveD2;
                name = "ec";
            }
            DataInputStream stream;
            scriptBytes = Assets.readByteArray(stream = archive.openStream(name), Assets.readInt(stream));
            scriptOffsets = Assets.readShortArray(stream, Assets.readInt(stream) / 2);
            DataInputStream levelStream;
            mapData = Assets.readByteArray(levelStream = Assets.archiveD2.openStream("ld"), Assets.readInt(levelStream));
            flagTable = Assets.readByteArray(levelStream, Assets.readInt(levelStream));
            eventTable = Assets.readByteArray(levelStream, Assets.readInt(levelStream));
            objectTable = Assets.readByteArray(levelStream, Assets.readInt(levelStream));
        } catch (IOException ex) {
        }
    }

    /** Frees the script data and the level tables. */
    private static void freeData() {
        mapData = null;
        scriptBytes = null;
        scriptOffsets = null;
        flagTable = null;
        eventTable = null;
        objectTable = null;

        System.gc();
    }

    /** Loads map level from its stream into the level structures. */
    private static void loadMap(int level) {
        // A fresh map is loaded as terrain, objects, units and items, followed by exit regions
        // from map entry level + 1, with the progress bar advancing between the parts.
        levelIndex = level;
        Assets.loadMapTileSheets(level);
        setProgress(40);
        DataInputStream stream = Assets.archiveD1.openStream("m" + level);
        try {
            ChunkRecord.loadTerrain(stream);
            setProgress(50);
            ChunkRecord.loadAiTables(stream);
            setProgress(55);
            ChunkRecord.loadMapObjects(stream);
            setProgress(65);
            ChunkRecord.loadUnits(stream);
            setProgress(85);
            ChunkRecord.placeParty(decodeRegions(level + 1));
        } catch (IOException ex) {
        }
        System.gc();
    }

    /**
     * Tears down all in-game state and returns the player to the main menu.
     */
    private static void exitToMenu() {
        // Music follows musicOff. Challenge games return to screen 11 and others to screen 1, both
        // in menu state 6.
        if (musicOff == 0) {
            ChunkRecord.playSound(0);
        } else {
            ChunkRecord.stopSound();
        }

        messageIndex = 0;

        freeData();
        unloadAll();
        Assets.loadTitleImage();

        ChunkRecord.openScreen(challengeMode ? 11 : 1, true);

        state = 6;
    }

    /** Loads the game saved in the given slot. */
    private static void loadSlot(int slot) {
        // A slot whose level is -1 is empty.
        if (ChunkRecord.getSlotLevel(slot) == -1) {
            return;
        }
        ChunkRecord.stopSound();
        state = 14;
        ChunkRecord.closeCurtains();
        setProgress(0);
        Assets.releaseTitleImage();
        freeData();
        unloadAll();
        ChunkRecord.initParty();
        setProgress(15);
        // The saved level selects the script data, the assets and the map stream.
        levelIndex = ChunkRecord.getSlotLevel(slot);
        loadLevelData(levelIndex);
        Assets.loadMapTileSheets(levelIndex);
        setProgress(40);
        DataInputStream stream = Assets.archiveD1.openStream("m" + levelIndex);
        try {
            // Terrain comes from the map file and units and settings from the slot; objects are
            // then read from the map stream, and regions are cleared.
            ChunkRecord.loadTerrain(stream);
            setProgress(50);
            ChunkRecord.loadSlotData(slot, levelIndex);
            setProgress(60);
            ChunkRecord.loadSettings();
            if (pendingNotice) {
                showMessage(155);
                pendingNotice = false;
            }
            setProgress(85);
            ChunkRecord.placeParty(null);
            ChunkRecord.loadAiTables(stream);
        } catch (IOException ex) {
        }
        setProgress(90);
        beginLevel(true);
        // Loading a challenge save also selects its map for the next challenge.
        if (challengeMode) {
            challengeMap = levelIndex;
        }
        System.gc();
        ChunkRecord.playSound(effectsOn == 1 ? 3 : 1);
    }

    /** Saves the running game into the given slot while showing the busy box. */
    private static void saveGame(int slot) {
        // Setting busy and requesting a repaint shows the "s24" box before the blocking save.
        busy = true;
        GameMidlet.instance.gameScreen.requestRepaint();
        ChunkRecord.saveSlot(slot, challengeMode);
        ChunkRecord.saveSettings();
        if (pendingNotice) {
            showMessage(155);
            pendingNotice = false;
        }
        ChunkRecord.buildLabels();
        busy = false;
        lastCursor = 0;
    }

    /** Releases all resources and exits the application. */
    private static void shutdown() {
        // Frees data and level resources before asking the canvas to exit.
        freeData();
        unloadAll();

        GameCanvas.exitApp();
    }

    /**
     * Returns true if a level is currently loaded (levelIndex != -1).
     */
    public static boolean isLevelLoaded() {
        if (levelIndex == -1) {
            return false;
        }
        return true;
    }

    /**
     * Returns three cells (x, y, side) along the side of map entry index that its
     * sixth byte selects.
     */
    private static int[] decodeRegions(int index) {
        // Builds three cells of three ints each (x, y, side). Side 0 runs down from (x1, y1), side
        // 1 right from (x1, y1), side 2 down from (x2, y1), and side 3 right from (x1, y2). For
        // example, side 0 with x1 5 and y1 2 gives (5, 2), (5, 3), (5, 4). Other sides leave the
        // coordinates at 0.
        int[] regions = new int[9];
        int i = 0;

        while (i < 3) {
            switch (mapData[index * 6 + 5]) {
                case 0: {
                    regions[i * 3] = mapData[index * 6 + 1];
                    regions[i * 3 + 1] = mapData[index * 6 + 2] + i;
                }
                break;

                case 1: {
                    regions[i * 3] = mapData[index * 6 + 1] + i;
                    regions[i * 3 + 1] = mapData[index * 6 + 2];
                }
                break;

                case 2: {
                    regions[i * 3] = mapData[index * 6 + 3];
                    regions[i * 3 + 1] = mapData[index * 6 + 2] + i;
                }
                break;

                case 3: {
                    regions[i * 3] = mapData[index * 6 + 1] + i;
                    regions[i * 3 + 1] = mapData[index * 6 + 4];
                }
                break;
            }

            regions[i * 3 + 2] = mapData[index * 6 + 5];
            ++i;
        }

        return regions;
    }

    /**
     * Returns true when every living party unit stands inside the rectangle of the
     * given map entry.
     */
    private static boolean isPartyInArea(int index) {
        // Counts the living party members in slots 0 to 2, then subtracts those inside the
        // inclusive rectangle x1..x2, y1..y2. The result is true when nobody remains outside,
        // which includes the case where no member is alive.
        int outside = 0;
        int i = 0;

        while (i < 3) {
            if (((ChunkRecord.getUnit(i) != null) && (ChunkRecord.getUnit(i).playerOwned) && (ChunkRecord.getUnit(i).status == 0))) {
                ++outside;
            }

            ++i;
        }

        i = 0;
        while (i < 3) {
            if ((ChunkRecord.getUnit(i) != null) && (ChunkRecord.getUnit(i).playerOwned) && (ChunkRecord.getUnit(i).status == 0) && (ChunkRecord.getUnit(i).posX >= mapData[index * 6 + 1]) && (ChunkRecord.getUnit(i).posY >= mapData[index * 6 + 2]) && (ChunkRecord.getUnit(i).posX <= mapData[index * 6 + 3]) && (ChunkRecord.getUnit(i).posY <= mapData[index * 6 + 4])) {
                --outside;
            }

            ++i;
        }

        if (outside == 0) {
            return true;
        }
        return false;
    }

    /** Returns true if the map entry at index is flagged (its first byte is 1). */
    public static boolean isMapFlagged(int index) {
        // Indexes beyond the table count as not flagged.
        if (index >= mapData.length / 6) {
            return false;
        }

        if (mapData[index * 6] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Returns the allowed flag of the matching flag-table entry; true in challenge
     * games or when no entry matches.
     */
    public static boolean isDoorAllowed(int x, int y, int map) {
        if (challengeMode) {
            return true;
        }

        // The first matching entry decides, and no match means the spot is allowed.
        boolean allowed = true;
        int i = 0;
        while (i < flagTable.length / 4) {
            if ((flagTable[i * 4] != map) || (flagTable[i * 4 + 1] != x) || (flagTable[i * 4 + 2] != y)) {
                ++i;
                continue;
            }

            if (flagTable[i * 4 + 3] == 1) {
                allowed = true;
            } else {
                allowed = false;
            }

            break;
        }

        return allowed;
    }

    /** Returns true if the object-table entry at index is available (col[4]==1). */
    private static boolean isObjectAvailable(int index) {
        if (objectTable[index * 6 + 4] == 1) {
            return true;
        }

        return false;
    }

    /** Returns true if the object-table entry at index has been used (col[4]==2). */
    private static boolean isObjectUsed(int index) {
        if (objectTable[index * 6 + 4] == 2) {
            return true;
        }

        return false;
    }

    /** Marks the object-table entry at index as used (sets col[4]=2). */
    private static void markObjectUsed(int index) {
        objectTable[index * 6 + 4] = 2;
    }

    /** Returns the script index (col[5]) of the object-table entry at index. */
    private static int getObjectScript(int index) {
        return objectTable[index * 6 + 5];
    }

    /** Linear scan for an object-table entry matching level, tile coordinates and side; -1 if not found. */
    private static int findObject(int x, int y, int map, int side) {
        // The first entry matching map, x, y and side wins.
        int idx = -1;
        int i = 0;
        while (i < objectTable.length / 6) {
            if ((objectTable[i * 6] != map) || (objectTable[i * 6 + 1] != x) || (objectTable[i * 6 + 2] != y) || (objectTable[i * 6 + 3] != side)) {
                ++i;
                continue;
            }

            idx = i;
            break;
        }

        return idx;
    }

    /** Linear scan for an unfired event whose area contains the tile; -1 if not found or in challenge games. */
    private static int findEvent(int x, int y, int map) {
        int idx = -1;

        if (challengeMode) {
            return -1;
        }

        int i = 0;
        while (i < eventTable.length / 7) {
            // An entry matches when its map is the given map, its done flag is 0, and the tile lies
            // inside the inclusive rectangle.
            if ((eventTable[i * 7] != map) || (eventTable[i * 7 + 6] != 0) || (eventTable[i * 7 + 1] > x) || (eventTable[i * 7 + 2] > y) || (eventTable[i * 7 + 3] < x) || (eventTable[i * 7 + 4] < y)) {
                ++i;
                continue;
            }

            idx = i;
            break;
        }

        return idx;
    }

    /** Returns the script value (col[5]) for the event entry at the given index. */
    private static int getEventScript(int index) {
        return eventTable[index * 7 + 5];
    }

    /** Marks an event as completed so it will not re-trigger (sets col[6]=1). */
    private static void markEventDone(int index) {
        // Also used by the hint checks for entries 13 to 18, which then stop repeating.
        eventTable[index * 7 + 6] = 1;
    }

    /** Returns true if the event entry at the given index has already been fired. */
    private static boolean isEventDone(int index) {
        if (eventTable[(index * 7) + 6] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Runs the script chain starting at scriptOffsets[script]. Each entry holds
     * an opcode, the index of the next entry (-1 ends the chain), a count and the
     * opcode's arguments; the queued actions are started afterwards.
     */
    private static void runScript(int script) {
        // The queue is cleared first, so the script's actions form a fresh queue that is started
        // after the chain ends.
        boolean running = true;
        int entry = script;

        clearQueue();

        while (running) {
            // The byte at the offset itself is skipped; it is followed by the opcode, the next
            // entry index (next), a count (count) and the arguments from p + 3.
            int p = scriptOffsets[entry] + 1;
            byte opcode = scriptBytes[p];
            byte next = scriptBytes[p + 1];
            byte count = scriptBytes[p + 2];
            int i;

            switch (opcode) {
                // Spawn: a zeroed unit is inserted at the given slot, then positioned and given a
                // command, weapon and shield, added, and its tile redrawn. Commands 3 and 4 take
                // the parameter as their first value, and other commands as their second.
                case 8: {
                    ChunkRecord unit;

                    ChunkRecord.initUnit(unit = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                            scriptBytes[p + 3]);

                    ChunkRecord.setPosition(unit, scriptBytes[p + 4], scriptBytes[p + 5],
                            scriptBytes[p + 6]);

                    if ((scriptBytes[p + 7] == 3) | (scriptBytes[p + 7] == 4)) {
                        ChunkRecord.setAiOrders(unit, scriptBytes[p + 7], scriptBytes[p + 8], 0);
                    } else {
                        ChunkRecord.setAiOrders(unit, scriptBytes[p + 7], 0, scriptBytes[p + 8]);
                    }

                    ChunkRecord.equipWeapon(unit, scriptBytes[p + 9], scriptBytes[p + 10]);
                    ChunkRecord.equipShield(unit, scriptBytes[p + 11]);
                    ChunkRecord.addUnit(unit);
                    ChunkRecord.drawTileSet(scriptBytes[p + 4], scriptBytes[p + 5], -1);
                    break;
                }

                // Gives a weapon to the living party member of the given kind. weaponId is the
                // weapon and charges its ammunition, with -1 meaning the default; the fire mode
                // starts at 50 with cost 60.
                case 7: {
                    i = -1;
                    int j = 0;

                    while (j < 3) { // search for this unit kind in the player party
                        if ((ChunkRecord.getUnit(j) != null) && (ChunkRecord.getUnit(j).kind == scriptBytes[p + 3]) && (ChunkRecord.getUnit(j).status == 0)) {
                            i = j;
                            break;
                        }

                        ++j;
                    }

                    byte ammo;

                    if (i != -1) {
                        ChunkRecord.getUnit(i).weaponId = scriptBytes[p + 4];
                        if ((ammo = scriptBytes[p + 5]) == -1) { // -1 takes the weapon's default
                            ChunkRecord.getUnit(i).charges = ChunkRecord.getClipSize(scriptBytes[p + 4]);
                        } else {
                            ChunkRecord.getUnit(i).charges = ammo;
                        }

                        ChunkRecord.getUnit(i).fireMode = 50;
                        ChunkRecord.getUnit(i).shotCost = 60;

                        ChunkRecord.drawTileSet((ChunkRecord.getUnit(i)).posX, (ChunkRecord.getUnit(i)).posY, -1);
                    }

                    break;
                }

                // Enables count object-table entries by setting their status to 1.
                case 2: {
                    for (i = 0; i < count; ++i) {
                        objectTable[scriptBytes[p + 3 + i] * 6 + 4] = 1;
                    }

                    break;
                }

                // Stores the pending target x, y and map for showPendingTarget().
                case 14: {
                    pendingTargetX = scriptBytes[p + 3];
                    pendingTargetY = scriptBytes[p + 4];
                    pendingTargetMap = scriptBytes[p + 5];
                    break;
                }

                case 10: {
                    messageIndex = scriptBytes[p + 3];
                    break;
                }

                case 12: {
                    markEventDone(scriptBytes[p + 3]);
                    break;
                }

                // Sets result flag 0 to 3; other values are ignored.
                case 9: {
                    if (((scriptBytes[p + 3] >= 0)) & ((scriptBytes[p + 3] <= 3))) {
                        resultFlags[scriptBytes[p + 3]] = 1;
                    }

                    break;
                }

                // Changes a map cell and redraws.
                case 5: {
                    ChunkRecord.setCell(scriptBytes[p + 3], scriptBytes[p + 4], scriptBytes[p + 5], scriptBytes[p + 6]);
                    ChunkRecord.redraw();
                    break;
                }

                // Flags count map entries.
                case 1: {
                    for (i = 0; i < count; ++i) {
                        mapData[scriptBytes[p + 3 + i] * 6] = 1;
                    }

                    break;
                }

                // Moves the view, as a routed pan or a jump depending on smoothScroll.
                case 4: {
                    if (smoothScroll == 1) {
                        queuePan(scriptBytes[p + 3], scriptBytes[p + 4]);
                    } else {
                        queueJump(scriptBytes[p + 3], scriptBytes[p + 4]);
                    }

                    break;
                }

                // Allows count flag-table entries.
                case 0: {
                    for (i = 0; i < count; ++i) {
                        flagTable[scriptBytes[p + 3 + i] * 4 + 3] = 1;
                    }

                    break;
                }

                // Message with speaker. Speakers 0 to 2 name a party kind and are queued only if a
                // living member of that kind exists. Speaker 4 means the candidate, and any other
                // value is passed through, so -1 makes a hint-only text.
                case 3: {
                    if (((scriptBytes[p + 4] >= 0)) & ((scriptBytes[p + 4] <= 2))) {
                        boolean found = false;
                        i = 0;

                        while (i < 3) {
                            // show the message only if the party contains this kind and it is still alive
                            if ((ChunkRecord.getUnit(i) != null) && (ChunkRecord.getUnit(i).kind == scriptBytes[p + 4]) && (ChunkRecord.getUnit(i).status == 0)) {
                                found = true;
                                break;
                            }

                            ++i;
                        }

                        if (found) {
                            queueMessage(scriptBytes[p + 3], scriptBytes[p + 4]);
                        }
                    } else if (scriptBytes[p + 4] == 4) {
                        queueMessage(scriptBytes[p + 3], ChunkRecord.candidate);
                    } else {
                        queueMessage(scriptBytes[p + 3], scriptBytes[p + 4]);
                    }

                    break;
                }
                // Sets armorId and armorValue on the living member of that kind, where -1 takes
                // the default from getBaseAmount().
                case 13: {
                    i = -1;
                    int k = 0;
                    while (k < 3) {
                        if ((ChunkRecord.getUnit(k) != null) && (ChunkRecord.getUnit(k).kind == scriptBytes[p + 3]) && (ChunkRecord.getUnit(k).status == 0)) {
                            i = k;
                            break;
                        }

                        ++k;
                    }

                    if (i != -1) {
                        ChunkRecord.getUnit(i).armorId = scriptBytes[p + 4];

                        byte armor;

                        if ((armor = scriptBytes[p + 5]) == -1) {
                            ChunkRecord.getUnit(i).armorValue =
                                    ChunkRecord.getBaseAmount(scriptBytes[p + 4]);
                        } else {
                            ChunkRecord.getUnit(i).armorValue = armor;
                        }

                        ChunkRecord.drawTileSet((ChunkRecord.getUnit(i)).posX, (ChunkRecord.getUnit(i)).posY, -1);
                    }

                    break;
                }

                // Sets the turn limit; -1 removes it.
                case 11: {
                    turnsLeft = scriptBytes[p + 3];
                    break;
                }

                // Repositions the unit at the given slot and redraws.
                case 6: {
                    ChunkRecord.setPosition((ChunkRecord.getUnit(scriptBytes[p + 3])), scriptBytes[p + 4],
                            scriptBytes[p + 5], scriptBytes[p + 6]);

                    ChunkRecord.redraw();
                    break;
                }
            }

            // Next index -1 ends the chain; otherwise next is the index into scriptOffsets of the
            // next entry.
            if (next == -1) {
                running = false;
                continue;
            }

            entry = next;
        }

        startQueue(false);
    }

    /**
     * Toggles between the idle state and state 4; entering state 4 opens the given screen.
     */
    public static void toggleSlotView(int screen) {
        // State 4 is the slot view drawn by paintGame(), and calling again closes it. Other states
        // are left untouched.
        if (state == 4) {
            state = 0;
            return;
        }
        if (state == 0) {
            state = 4;
            ChunkRecord.openScreen(screen, true);
        }
    }

    /** Opens the given screen in state 6, starting or stopping the music per the sound setting. */
    public static void openMenuScreen(int screen) {
        // Music follows musicOff, with 0 meaning play.
        if (musicOff == 0) {
            ChunkRecord.playSound(0);
        } else {
            ChunkRecord.stopSound();
        }

        state = 6;
        ChunkRecord.openScreen(screen, true);
    }

    /** Enqueues a message entry with the given text code and speaker id. */
    private static void queueMessage(int code, int speaker) {
        // Queues a three-int entry; speaker -1 marks a hint that is skipped when canHint is false.
        enqueueCode(10);
        enqueueArg(code);
        enqueueArg(speaker);
    }

    /** Enqueues a result panel entry with the given record flag. */
    private static void queueResultPanel(boolean record) {
        // Queues a two-int entry; runQueuedAction() opens the result panel with this value.
        enqueueCode(20);
        enqueueArg(record ? 1 : 0);
    }

    /** Shows message "g" + index; skipped during the enemy turn. */
    public static void showMessage(int index) {
        // A repaint is requested even when the enemy turn suppresses the message.
        GameCanvas.repaintPending = true;

        if (!ChunkRecord.isActive()) {
            Screen.showToast(ChunkRecord.translate("g" + index));
        }
    }

    /**
     * Opens the detail page of the candidate unit.
     */
    private static void showUnitInfo() {
        // The detail page is not opened during the enemy turn; state 10 waits for it to close.
        if (!ChunkRecord.isActive()) {
            Screen.openDetail(ChunkRecord.candidate);

            state = 10;
        }
    }

    /** Shows the mission text together with the result flags collected so far. */
    private static void showMission() {
        String text;
        int speaker;
        boolean hasTarget;

        if (!ChunkRecord.isActive()) {
            // With any result flag set, a progress line is appended: two dots for each missing
            // flag and a fixed two-character group for each collected one. The panel's flag is
            // true only when a pending target exists, and speaker -2 is passed.
            if ((resultFlags[0] + resultFlags[1] + resultFlags[2] + resultFlags[3]) > 0) {
                text = ChunkRecord.translate("b" + messageIndex) + "\n " + ChunkRecord.translate("s23");

                text = text + (resultFlags[0] == 0 ? ".." : "24");
                text = text + (resultFlags[1] == 0 ? ".." : "57");
                text = text + (resultFlags[2] == 0 ? ".." : "91");
                text = text + (resultFlags[3] == 0 ? ".." : "06");

                hasTarget = true;
                if (pendingTargetX == -1) {
                    hasTarget = false;
                }
                speaker = -2;
            } else {
                hasTarget = true;
                if (pendingTargetX == -1) {
                    hasTarget = false;
                }
                text = ChunkRecord.translate("b" + messageIndex);
                speaker = -2;
            }

            Screen.openText(text, speaker, hasTarget);

            state = 10;
        }
    }

    /** Moves the view to the pending target tile if it lies on the current level. */
    private static void showPendingTarget() {
        // With no pending target nothing happens; a target on another map shows message 157.
        if (pendingTargetX == -1) {
            return;
        }

        if (pendingTargetMap != levelIndex) {
            showMessage(157);
            return;
        }

        if (smoothScroll == 1) {
            queuePan(pendingTargetX, pendingTargetY);
        } else {
            queueJump(pendingTargetX, pendingTargetY);
        }

        Screen.close();
        startQueue(false);
    }

    /** Opens the submenu (state 12) outside the enemy turn. */
    public static void showSubmenu() {
        // Outside the enemy turn, state 12 makes paintGame() draw the submenu.
        if (!ChunkRecord.isActive()) {
            state = 12;
            ChunkRecord.openEquipMenu();
        }
    }

    /**
     * Leaves the map when the whole party stands in the exit area; not available in
     * challenge games.
     */
    private static void leaveMap() {
        if (challengeMode) {
            showMessage(18);
            return;
        }

        // The exit area is map entry levelIndex + 1. Once the whole living party stands in it,
        // state 13 lets update() load the next map.
        if (isPartyInArea(levelIndex + 1)) {
            ChunkRecord.selectButton(levelIndex + 1);
            state = 13;
            return;
        }

        showMessage(4);
    }

    /** Opens the scrollable message panel with the instructions text. */
    private static void showInstructions() {
        // State 16 draws the panel over the menu background or the map.
        Screen.openList(ChunkRecord.translate("inst"), ChunkRecord.translate("m44"), 1, false);
        state = 16;
    }

    /** Opens the scrollable message panel with the about text and the MIDlet version. */
    private static void showAbout() {
        // The version comes from the MIDlet-Version descriptor property.
        String text = (ChunkRecord.translate("abt1")) + " " + GameMidlet.instance.getAppProperty("MIDlet-Version") + ChunkRecord.translate("abt2");

        Screen.openList(text, ChunkRecord.translate("m43"), 1, true);
        state = 16;
    }

    /** Shows the downloaded score records. */
    private static void showRecords(int listKind, int mapNumber) {
        // State 18 shows the records panel.
        Screen.openRecords(ChunkRecord.recordData, listKind, mapNumber);

        state = 18;
    }

    /** Sets the scrollSpeed value and passes it to the engine. */
    public static void setScrollSpeed(int value) {
        // Like command 29, this routes scrollSpeed to ChunkRecord.setStepSize().
        scrollSpeed = value;
        ChunkRecord.setStepSize(value);
    }

    /** Sets the animationSpeed value and passes it to the engine. */
    public static void setAnimationSpeed(int value) {
        // Like command 28, this routes animationSpeed to ChunkRecord.setAnimationSpeed().
        animationSpeed = value;
        ChunkRecord.setAnimationSpeed(value);
    }

    /** Updates the loading bar and repaints. */
    public static void setProgress(int value) {
        // Each step repaints, so the loading bar moves during blocking loads.
        ChunkRecord.setLoadingProgress(value);

        GameMidlet.instance.gameScreen.requestRepaint();
    }

    /**
     * Applies a stat preset (0, 1 or 2).
     */
    public static void applyStatScale(int preset) {
        int health;

        // Presets as percentages: 0 is weaker (75, 75, 85, 80), 1 is 100 with armour 110, and 2 is
        // stronger (135, 140, 145, 135). Unknown levels change nothing.
        switch (preset) {
            case 0: {
                speedStat = 75;
                powerStat = 75;
                armorStat = 85;
                health = 80;
                break;
            }
            case 1: {
                speedStat = 100;
                powerStat = 100;
                armorStat = 110;
                health = 100;
                break;
            }
            case 2: {
                speedStat = 135;
                powerStat = 140;
                armorStat = 145;
                health = 135;
                break;
            }
            default: {
                return;
            }
        }
        healthStat = health;
    }

    /** Sets the bit for the given map in the unlock bitmask. */
    private static void setUnlock(int bit) {
        // For example, bit 4 adds 16; the mask is a short, so bits 0 to 15 are kept.
        unlockMask = (short) (unlockMask | (1 << bit));
    }

    /**
     * Advances challengeMap to the next unlocked map, wrapping from 9 back to 0.
     * Skips maps whose unlock bit is not set; tries up to 10 times before giving up.
     */
    private static void nextChallengeMap() {
        // Example with maps 1 and 4 unlocked: from 4, maps 5 to 9 fail, the search wraps to 0,
        // and it stops at 1. Ten failures end the search wherever it stands.
        int tries = 10;
        boolean inRange = (challengeMap = challengeMap + 1) <= 9;

        while (true) {
            if (inRange) {
                if (((((1 << challengeMap) & unlockMask) != 0)) | ((tries <= 0))) {
                    return;
                }
                ++challengeMap;
                --tries;
                inRange = challengeMap <= 9;
            } else {
                challengeMap = 0;
                inRange = true;
            }
        }
    }

    /** Returns the 0-based index of the currently selected challenge map. */
    public static int getChallengeMap() {
        return challengeMap;
    }

    /**
     * Connects to the score server. When no credentials are known they are asked for
     * first and a successful login is stored. Returns false on failure.
     */
    private static boolean connectToServer() {
        // When both credentials are empty, the input form is shown and this thread blocks on
        // syncLock until notified.
        if ((((userName.length()) == 0 ? 1 : 0) & ((userPassword.length()) == 0 ? 1 : 0)) != 0) {
            synchronized (syncLock) {
                GameMidlet.instance.showDisplayable(new InputForm());

                try {
                    syncLock.wait(); // blocks until the form notifies
                } catch (InterruptedException ex) {
                }
            }

            // Both credentials still empty means nothing was entered.
            if ((((userName.length()) == 0 ? 1 : 0) & ((userPassword.length()) == 0 ? 1 : 0)) != 0) {
                return false;
            }

            syncing = true;
            GameMidlet.instance.gameScreen.requestRepaint();
            ChunkRecord.writeLoginRequest();

            int retCode;
            // A result equal to ChunkRecord.loginRefusedStatus means the login was refused, so the
            // credentials are forgotten and message 152 is shown. Any other nonzero result shows
            // message 151.
            if ((retCode = ChunkRecord.downloadData()) == ChunkRecord.loginRefusedStatus) {
                syncing = false;

                userName = "";
                userPassword = "";
                showMessage(152);
                return false;
            }
            if (retCode != 0) {
                syncing = false;

                showMessage(151);
                return false;
            }

            // A successful login is persisted with saveScores().
            ChunkRecord.saveScores();
            if (pendingNotice) {
                showMessage(155);
                pendingNotice = false;
                syncing = false;
                return false;
            }

            return true;
        }

        // With known credentials the connection starts directly.
        syncing = true;
        GameMidlet.instance.gameScreen.requestRepaint();
        ChunkRecord.writeLoginRequest();
        if (ChunkRecord.downloadData() != 0) {
            showMessage(151);
            syncing = false;
            return false;
        }

        syncing = false;

        return true;
    }

    /** Uploads all 9 score slots that hold a result. */
    public static void uploadAllScores() {
        if (connectToServer()) {
            int i = 0;
            // Each map with a nonzero turn, attack or damage count is sent as three big-endian ints
            // (12 bytes) under record id map + 1. The following downloadData() performs the
            // exchange.
            while (i < 9) { // 9 score slots, 4 ints each
                if (scoreTable[(i * 4) + 0] + scoreTable[(i * 4) + 1] + scoreTable[(i * 4) + 2] > 0) {
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        DataOutputStream data = new DataOutputStream(output);

                        data.writeInt(scoreTable[(i * 4) + 0]);
                        data.writeInt(scoreTable[(i * 4) + 1]);
                        data.writeInt(scoreTable[(i * 4) + 2]);
                        ChunkRecord.writeScoreRequest(output.toByteArray(), i + 1);
                    } catch (Exception ex) {
                    }
                }

                ++i;
            }

            if (ChunkRecord.downloadData() != 0) {
                showMessage(151);
                syncing = false;
                return;
            }

            showMessage(153);
            syncing = false;
        }
    }

    /**
     * Uploads the score of the selected map and shows the returned records.
     */
    public static void uploadCurrentScore() {
        // Uploads only when the selected map has a result; the returned records open with
        // showRecords(2, challengeMap + 1).
        if (connectToServer() && (scoreTable[(challengeMap * 4) + 0] + scoreTable[(challengeMap * 4) + 1] + scoreTable[(challengeMap * 4) + 2]) > 0) {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(output);

                data.writeInt(scoreTable[(challengeMap * 4) + 0]);
                data.writeInt(scoreTable[(challengeMap * 4) + 1]);
                data.writeInt(scoreTable[(challengeMap * 4) + 2]);
                ChunkRecord.writeScoreRequest(output.toByteArray(), challengeMap + 1);
            } catch (Exception ex) {
            }

            if (ChunkRecord.downloadData() != 0) {
                showMessage(151);
                syncing = false;
                return;
            }

            syncing = false;
            if (ChunkRecord.recordData != null) {
                showRecords(2, challengeMap + 1);
                GameMidlet.instance.gameScreen.requestRepaint();
                return;
            }
            showMessage(151);
        }
    }

    /** Downloads and shows the score records of the selected map. */
    private static void showMapRecords() {
        // Requests list 1 for map recordMap. Missing data or a nonzero result shows message 151.
        syncing = true;
        GameMidlet.instance.gameScreen.requestRepaint();
        ChunkRecord.writeRecordsRequest(1, recordMap, false);

        if (ChunkRecord.downloadData() == 0) {
            if (ChunkRecord.recordData != null) {
                showRecords(1, recordMap);
            } else {
                showMessage(151);
            }
        } else {
            showMessage(151);
        }

        syncing = false;
    }

    /** Same as showMapRecords() but for the player's own records; requires credentials. */
    private static void showOwnRecords() {
        // Requires both credentials.
        if ((((userName.length()) != 0 ? 1 : 0) & ((userPassword.length()) != 0 ? 1 : 0)) != 0) {
            syncing = true;
            GameMidlet.instance.gameScreen.requestRepaint();
            ChunkRecord.writeRecordsRequest(2, recordMap, true);

            int retCode;

            if ((retCode = ChunkRecord.downloadData()) == 0) {
                if (ChunkRecord.recordData != null) {
                    showRecords(2, recordMap);
                } else {
                    showMessage(151);
                }
            } else {
                // A result equal to ChunkRecord.notAuthorisedStatus shows 154, the same message as missing
                // credentials.
                showMessage(retCode == ChunkRecord.notAuthorisedStatus ? 154 : 151);
            }

            syncing = false;
            return;
        }

        showMessage(154);
    }

    /** Recomputes and stores the checksum for slot (0=scores, 1=state). */
    public static void checksumSlotUpdate(int slot) {
        // Other slot values change nothing.
        if (slot == 0) {
            checksums[slot] = computeScoreChecksum();
        }

        if (slot == 1) {
            checksums[slot] = computeStateChecksum();
        }
    }

    /** Recomputes the score checksum and compares it to the stored value. */
    public static boolean verifyScores() {
        try {
            // Uses the same 144-byte serialisation as computeScoreChecksum(), and any write error
            // counts as a mismatch.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            for (int i = 0; i < 36; i++) {
                dos.writeInt(scoreTable[i]);
            }

            if (ChunkRecord.crc16(bos.toByteArray()) != checksums[0]) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /** Serialises all 36 score entries and checksums the resulting byte array. */
    private static int computeScoreChecksum() {
        // Serialises the 36 ints big-endian, 144 bytes, and passes them to ChunkRecord.crc16().
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        DataOutputStream data = new DataOutputStream(output);

        for (int slot = 0; slot < 36; slot++) {
            try {
                data.writeInt(scoreTable[slot]);
            } catch (IOException iOException) {
            }
        }

        return ChunkRecord.crc16(output.toByteArray());
    }

    /**
     * Checksums the challenge counters and the action points of the ready player units.
     */
    private static int computeStateChecksum() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);

        try {
            // Order matters: attack, damage and turn counts first, then the points of player units 0
            // to 2 that exist and have status 0.
            data.writeInt(attackCount);
            data.writeInt(damageTaken);
            data.writeInt(turnsPlayed);

            for (int j = 0; j < 3; ++j) {
                if ((ChunkRecord.getUnit(j) == null) || (!ChunkRecord.isPlayerUnit(j)) || (ChunkRecord.getUnitStatus(j) != 0)) {
                    continue;
                }

                data.writeInt(ChunkRecord.getUnit(j).actionPoints);
            }
        } catch (IOException ex) {
        }

        return ChunkRecord.crc16(output.toByteArray());
    }

    /** Returns true if the current game state's checksum matches the stored value. */
    public static boolean isStateValid() {
        // A mismatch means the counters or points changed without a checksum refresh.
        if (computeStateChecksum() == checksums[1]) {
            return true;
        }
        return false;
    }

    /** Zeros all 36 score entries, forgets the credentials and stores the result. */
    private static void resetScores() {
        // Scores and credentials are cleared and saved.
        for (int i = 0; i < 36; i++) {
            scoreTable[i] = 0;
        }

        ChunkRecord.saveScores();
        userName = "";
        userPassword = "";
        checksums[0] = computeScoreChecksum();
        ChunkRecord.saveScores();

        if (pendingNotice) {
            showMessage(155);
            pendingNotice = false;
        }
    }

    /** Main render dispatcher called each frame. */
    public static void paint(Graphics g) {
        if (state == 17) { // splash screen
            ChunkRecord.drawBackground(g);
            Assets.fonts[0].drawString(g, 24, 152, ChunkRecord.translate("cop"));
            return;
        }

        if (state == 14) { // loading
            ChunkRecord.paintCurtains(g);
            return;
        }

        // Menu screens draw over the plain background when no map is loaded, over the map in the
        // player turn, or over the cover during the enemy turn. The busy and syncing boxes come
        // last.
        if (state == 6) { // menu screens
            if (levelIndex == -1) {
                ChunkRecord.drawBackground(g);
                ChunkRecord.drawBottomBar(g);
            } else if (!ChunkRecord.isActive()) {
                paintGame(g);
            } else {
                paintCover(g);
            }

            ChunkRecord.drawMenuLabels(g);
            ChunkRecord.drawMenu(g);

            if (busy) {
                paintMessage(g, "s24");
            }

            if (syncing) {
                paintMessage(g, "s36");
            }

            Screen.paintToast(g);
            return;
        }

        // Full-screen text and records panels (states 16 and 18).
        if (((state == 16) | (state == 18))) {
            if (levelIndex == -1) {
                ChunkRecord.drawBackground(g);
                ChunkRecord.drawBottomBar(g);
            } else {
                paintGame(g);
            }

            Screen.paint(g);
            Screen.paintToast(g);

            if (syncing) {
                paintMessage(g, "s36");
            }

            return;
        }

        // All in-game states.
        if (!ChunkRecord.isActive()) {
            paintGame(g);
            return;
        }
        paintCover(g);
    }

    /** Renders the map, UI panels and overlays of the player's turn. */
    private static void paintGame(Graphics g) {
        // The map area is clipped to 128 by 140, and the caller's clip is restored before the
        // panel below is drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setClip(0, 0, 128, 140);
        ChunkRecord.drawView(g);
        ChunkRecord.drawMarkers(g);
        ChunkRecord.drawRoute(g, pathSteps, pathLength);

        // Off-screen arrows are drawn only in the idle, walking and stepping states.
        if (((state == 0) | (state == 1) | (state == 8))) {
            ChunkRecord.drawOffscreenArrows(g);
        }

        ChunkRecord.drawHealthBars(g);
        g.setClip(clipX, clipY, clipW, clipH);
        ChunkRecord.drawInfoPanel(g);

        if (state == 3) {
            ChunkRecord.drawImpact(g);
        }

        if (state == 0) {
            ChunkRecord.drawMapCursor(g);
        }

        if (state == 4) {
            ChunkRecord.drawSlots(g);
        }

        // The turn limit is drawn at x = 128 minus the width of the "g16" text minus 10, with the
        // count placed after it. For example, width 40 gives x 78.
        if (turnsLeft != -1) {
            String msg = ChunkRecord.translate("g16");
            Assets.fonts[0].drawString(g, 128 - Assets.fonts[0].stringWidth(msg) - 10, 3, msg + turnsLeft);
        }

        if (((state == 11) | (state == 12))) {
            ChunkRecord.paintMenu(g);
        }

        // Panels are drawn only when ChunkRecord.dirty is false.
        if (!ChunkRecord.dirty) {
            Screen.paint(g);
        }

        if (state == 13) {
            ChunkRecord.drawLevelSelect(g);
        }

        Screen.paintToast(g);
        ChunkRecord.paintCurtains(g);

        if (syncing) {
            paintMessage(g, "s36");
        }
    }

    /** Renders the screen during the enemy turn. */
    private static void paintCover(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // The whole 128 by 160 screen is cleared to black first.
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setClip(0, 0, 128, 140);

        ChunkRecord.drawView(g);
        ChunkRecord.drawMarkers(g);
        ChunkRecord.drawHealthBars(g);

        g.setClip(clipX, clipY, clipW, clipH);

        ChunkRecord.drawInfoPanel(g);

        // While the overlay is up, the enemy-turn bar is drawn and nothing more.
        if (overlayVisible) {
            ChunkRecord.drawEnemyTurnBar(g);
            return;
        }

        ChunkRecord.drawHealthBars(g);

        if (state == 3) {
            ChunkRecord.drawImpact(g);
        }
    }

    /** Centres a bordered notification box and draws the translated text with the second font. */
    private static void paintMessage(Graphics g, String key) {
        // Centres the box: for example, text width 60 puts it at x 29 and 70 wide at y 80, with 5
        // pixels of padding around the text.
        String text = ChunkRecord.translate(key);
        int w = Assets.fonts[1].stringWidth(text);
        int h = Assets.fonts[1].getHeight();

        g.setColor(0xCAB293);
        g.fillRect((128 - w) / 2 - 5, 80, w + 10, h + 10);
        g.setColor(0xFFFFFF);
        g.drawRect((128 - w) / 2 - 5, 80, w + 10, h + 10);
        Assets.fonts[1].drawString(g, (128 - w) / 2, 85, text);
    }
}
