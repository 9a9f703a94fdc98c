/**
 * Canvas driven by its own game thread: the loop in run() turns the single pendingAction set by
 * key and pointer callbacks into per-screen commands, and paint() draws only when repaintPending is
 * set.
 */
public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {

    /**
     * Sets up ChunkRecord's display before GameState.init, then sets running and repaintPending
     * before starting the thread, so the loop enters at once and its first paint request actually
     * draws.
     */
    public GameCanvas(boolean firstStart) {
        try {
            setFullScreenMode(true);
            ChunkRecord.setDisplay(javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance));
            GameState.init(firstStart);
            
            /* GameCanvas runs on game thread */
            
            running = true;
            repaintPending = true;
            
            // The thread is kept in a static field so getGameThread() can return it; run() is the
            // body it executes.
            gameThread = new Thread(this);  // game thread
            gameThread.start();
            
            // Puts input in its neutral state (no pending action, cursor speed reset) after the
            // thread has started.
            resetInput();
            
        } catch (Exception ex) {}
    }
    
    
    /* launch a separate worker thread */
    
    public static void exitApp() {
        // Quitting is handed to a separate GameQuitThread, and start() returns without waiting for
        // that thread's work.
        GameQuitThread worker = new GameQuitThread();
        worker.start();
    }
        
        
    /* main game thread */
    
    public final void run() {
        // Each pass picks the frame budget, handles one pending action, updates GameState,
        // repaints when nothing animates, then waits out the rest of the budget. Because the catch
        // sits outside the while, any exception ends the loop and the thread.
        try {
            while (running) {
            
                long timeStart = System.currentTimeMillis();
            
                // Bitwise & evaluates every operand, so ChunkRecord.isActive() is always called even
                // when animation is off.
                boolean readyAnimate = ChunkRecord.isActive() & GameState.overlayVisible & (GameState.state != 6);
                // While animating, the budget is 1 ms, so the loop barely pauses; otherwise it is
                // 30 ms.
                frameDelay = readyAnimate ? 1 : 30;  // delay between frames (in miliseconds)

                // Runs before GameState.update(), so a state change caused by this input is
                // updated in the same pass.
                handleCommand();  // process user input
                               
                GameState.update();
            
                // the state may have changed while handling input
                readyAnimate = ChunkRecord.isActive() & GameState.overlayVisible & (GameState.state != 6);
                // Only when no animation runs does the loop itself request a paint and block until
                // it is done; while animating, this loop issues no repaint.
                if (readyAnimate == false) {
                    repaint();  // issue a paint request
                    serviceRepaints();  // make sure any pending requests are fully processed
                }
                
                // wait the appropriate delay overhead time between frames (more for no animations)
                long delay = frameDelay - (System.currentTimeMillis() - timeStart);
                // Example: with frameDelay 30, a pass that took 12 ms gives a delay of 18 and an
                // 18 ms wait; a pass of 35 ms gives -5, so the thread only yields.
                if (delay > 0) {
                    synchronized(this) {
                        // Waiting on this canvas releases its monitor, which paint() also takes,
                        // so painting is not held off during the pause; a notify on the canvas
                        // would end the wait early.
                        this.wait(delay);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Turns a key into one action code in pendingAction, overwriting any code not yet handled: 1
     * to 4 are directions, 5 is fire, 6 to 16 and 19 are the digits, star and pound, and 17 and 18
     * are the soft keys. The game thread reads the code in handleCommand().
     */
    public final void keyPressed (int keyCode) {
    
        // Set on every press, even for keys that no screen handles, so the next paint draws.
        repaintPending = true;
        
        switch (keyCode) {
        case KEY_STAR:
            pendingAction = 12;  // keyStar
            break;
        case KEY_POUND:
            pendingAction = 11;  // keyPound
            break;
        case KEY_NUM9:
            pendingAction = 10;  // key9
            break;
        case KEY_NUM8:
            pendingAction = 16;  // key8
            break;
        case KEY_NUM7:
            pendingAction = 9;  // key7
            break;
        case KEY_NUM6:
            pendingAction = 15;  // key6
            break;
        case KEY_NUM5:
            pendingAction = 19;  // key5
            break;
        case KEY_NUM4:
            pendingAction = 14;  // key4
            break;
        case KEY_NUM3:
            pendingAction = 8;  // key3
            break;
        case KEY_NUM2:
            pendingAction = 13;  // key2            
            break;
        case KEY_NUM1:
            pendingAction = 7;  // key1
            break;
        case KEY_NUM0:
            pendingAction = 6;  // key0
            break;
            
            
        // The codes -6 and -7 are matched before getGameAction is consulted, so they always map to
        // 17 and 18.
        case -6:  // softkey 1
            pendingAction = 17;
            break;
            
        case -7:  // softkey 2
            pendingAction = 18;
            break;
            
        default:
            // If getGameAction throws for an invalid code, action stays 0, which matches no game
            // action and lands in the default below.
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException ex) {}
            switch (action) {
            case UP:
                pendingAction = 1;
                break;
            case DOWN:
                pendingAction = 2;
                break;
            case LEFT:
                pendingAction = 3;
                break;
            case RIGHT:
                pendingAction = 4;
                break;
            case FIRE:
                pendingAction = 5;  // fire
                break;
            default:
                // Unmapped keys pass their raw key code through; in most screens such a code
                // reaches a default that returns without resetInput(), so it stays pending until
                // the key is released.
                pendingAction = keyCode;
                break;
            }
            break;
        }
    }
    
    
    /**
     * Any release clears the pending action and resets the cursor speed, so an action that has not
     * been handled before release is lost.
     */
    public final void keyReleased (int keyCode) {
        resetInput();
    }
    

    /**
     * Unlike the key callbacks, taps on map screens 0 and 7 act on ChunkRecord and GameState
     * directly here instead of going through pendingAction.
     */
    public final void pointerPressed (int x, int y) {
    
        repaintPending = true;
        
        // The band below y 140 is split at x 64 into left and right soft keys, matching the 128
        // by 160 clip used in paint().
        if (y > 140) {
            // Example: a tap at (100, 150) sets 18 and a tap at (30, 150) sets 17; a tap with y of
            // exactly 140 is handled by the screen switch below.
            if (x > 64) {
                pendingAction = 18;  // softkey 2
            } else {
                pendingAction = 17;  // softkey 1
            }
            return;
        }
        
        // Only screens 0 and 7 react to taps above the band; on any other screen the tap only
        // marks a repaint.
        switch (GameState.state) {
        case 0:
            // The same 40, 20 offset is applied on both screens before handing the point to
            // ChunkRecord.
            ChunkRecord.setCursor(x + 40, y + 20);
            break;
        case 7:
            ChunkRecord.setCursor(x + 40, y + 20);
            // getCursor fills pointBuffer, and toTile then rewrites it in place; its first two
            // entries are what gets compared with selectedX and selectedY.
            ChunkRecord.getCursor(pointBuffer);
            ChunkRecord.toTile(pointBuffer, 0);
            // A second tap on the stored selection clears it and starts the queue; a tap on any
            // other tile falls through to the selection update below.
            if ((selectedX == pointBuffer[0]) & (selectedY == pointBuffer[1])) {
                selectedX = -1;  // clear selection
                selectedY = -1;
                GameState.startQueue(true);
                return;
            }
            break;
        default:
            return;
        }
        
        // Shared tail for screens 0 and 7: it refreshes the selection for the new cursor, then
        // hands GameState the command ChunkRecord now reports.
        ChunkRecord.updateSelection();
        GameState.handleCommand(ChunkRecord.getPending());
    }
    
    
    /**
     * Does nothing, so unlike keyReleased, lifting the pointer leaves pendingAction and the cursor
     * speed as they are.
     */
    public final void pointerReleased (int x, int y) {
    }
    
    
    /* reset input to neutral state */
    
    private void resetInput() {
        // Consuming an action depends on this: any case in handleCommand() that skips this call
        // leaves the action to be handled again on the next loop pass.
        pendingAction = 0;
        ChunkRecord.resetCursorSpeed();
    }
    
    
    /* action handler: process pending user input */
    
    private void handleCommand() {
    
        // Called once per loop pass on the game thread, and dispatches pendingAction by
        // GameState.state. A case that calls resetInput() consumes the action; a case that breaks
        // or returns without it repeats the action roughly every frameDelay ms until keyReleased
        // clears it.
        switch (GameState.state) {
        case 17:
            // Any action resumes; resetInput runs even when there was no action, so nothing
            // carries over into the resumed state.
            if (pendingAction != 0) {
                GameState.resume();
            }
            resetInput();
            break;
            
        case 18:
            // Scroll actions here are not reset, so the list keeps scrolling on each pass while
            // the key is held; unknown codes also stay pending.
            switch (pendingAction) {
            case 1:
                Screen.scrollUp();
                break;
            case 2:
                Screen.scrollDown();
                break;
            case 17:
                // The upload happens only in screen mode 5, but the soft key is consumed either
                // way.
                if (Screen.getMode() == 5) {
                    GameState.uploadAllScores();
                }
                resetInput();
                break;
            case 18:
                // As in the other branches, the click sound plays only when musicOff is 1, and it
                // plays before the screen is closed.
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                Screen.close();
                // Goes to screen 8 when a map is loaded and to screen 6 otherwise.
                GameState.state = GameState.isLevelLoaded() ? 8 : 6;
                resetInput();
                break;
            }
            break;
            
        // Unlike state 18, scrolling here reaches resetInput, so each press moves exactly one
        // step.
        case 16:
            switch (pendingAction) {
            case 1:
                Screen.scrollUp();
                break;
            case 2:
                Screen.scrollDown();
                break;
            case 17:
                if (Screen.getMode() == 7) {
                    // Mode 7 opens one address, and every other mode opens a second address with a
                    // suffix appended after GameState.buildUrl.
                    GameState.openUrl(GameState.buildUrl("http://jag.example."));
                } else {
                    GameState.openUrl(GameState.buildUrl("http://wap.example.") + "/xp");
                }
                break;
            case 18:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                Screen.close();
                GameState.state = 6;
                break;
            default:
                return;
            }
            resetInput();
            break;            
            
        case 13:
            // Each digit key selects the button with its own number (key0 selects 0 and so on up
            // to key9 selects 9) through the codes set in keyPressed. Star and soft key 1 return
            // to state 0, while fire, pound and soft key 2 resync the selection.
            switch (pendingAction) {
            case 1:
                ChunkRecord.moveUp();
                break;
            case 2:
                ChunkRecord.moveDown();
                break;
            case 3:
                ChunkRecord.selectPrevious();
                break;
            case 4:
                ChunkRecord.selectNext();
                break;
            case 5:
                ChunkRecord.resyncSelection();
                break;
            case 6:
                ChunkRecord.selectButton(0);
                break;
            case 7:
                ChunkRecord.selectButton(1);
                break;
            case 8:
                ChunkRecord.selectButton(3);
                break;
            case 9:
                ChunkRecord.selectButton(7);
                break;
            case 10:
                ChunkRecord.selectButton(9);
                break;
            case 11:
                ChunkRecord.resyncSelection();
                break;
            case 12:
                GameState.state = 0;
                break;
            case 13:
                ChunkRecord.selectButton(2);
                break;
            case 14:
                ChunkRecord.selectButton(4);
                break;
            case 15:
                ChunkRecord.selectButton(6);
                break;
            case 16:
                ChunkRecord.selectButton(8);
                break;
            case 17:
                GameState.state = 0;
                break;
            case 18:
                ChunkRecord.resyncSelection();
                break;
            case 19:
                ChunkRecord.selectButton(5);
                break;
            default:
                return;
            }
            resetInput();
            break;            
            
        case 12:
            // Fire and soft key 1 both activate the selected entry and then refresh it. Star and
            // soft key 2 both exit the menu and redraw before state 0.
            switch (pendingAction) {
            case 1:
                ChunkRecord.scrollUp();
                break;
            case 2:
                ChunkRecord.scrollDown();
                break;
            case 3:
                ChunkRecord.focusList();
                break;
            case 4:
                // The focusArmor call runs only when focusWeapon() is false.
                if (ChunkRecord.focusWeapon() == false) {
                    ChunkRecord.focusArmor();
                }
                break;
            case 5:
            case 17:
                ChunkRecord.activateSelected();
                ChunkRecord.updateSelection();
                break;
            case 12:
            case 18:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                ChunkRecord.exitMenu();
                ChunkRecord.redraw();
                GameState.state = 0;
                break;
            default:
                return;
            }
            resetInput();
            break;
            
        case 11:
            // Only soft key 2 closes this screen; star has no case here, so it stays pending until
            // the key is released.
            switch (pendingAction) {
            case 1:
                ChunkRecord.scrollUp();
                break;
            case 2:
                ChunkRecord.scrollDown();
                break;
            case 3:
                ChunkRecord.focusItems();
                break;
            case 4:
                ChunkRecord.focusList();
                break;
            case 5:
            case 17:
                ChunkRecord.transferSelected();
                ChunkRecord.updateSelection();
                break;
            case 18:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                ChunkRecord.exitMenu();
                ChunkRecord.redraw();
                GameState.state = 0;
                break;
            default:
                return;
            }
            resetInput();
            break;
            
        case 5:
            // Only soft key 2 has an effect, opening menu screen 9; any other action stays pending
            // until release.
            switch (pendingAction) {
            case 18:
                GameState.openMenuScreen(9);
                resetInput();
                break;
            }
            break;
        case 4:
            // Choices 0 to 7 follow the keypad codes; each one sets the choice, resets Screen
            // and shows the taken selection.
            int choice;
            switch (pendingAction) {
            // Arrow keys move the selection without closing Screen.
            case 4:
                ChunkRecord.moveEast();
                break;
            case 3:
                ChunkRecord.moveWest();
                break;
            case 2:
                ChunkRecord.moveSouth();
                break;
            case 1:
                ChunkRecord.moveNorth();
                break;
            case 5:
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            case 13:
                // Example: key2 (13) gives index 0, key3 (8) 1, key6 (15) 2, key9 (10) 3, key8
                // (16) 4, key7 (9) 5, key4 (14) 6 and key1 (7) 7, going round the keypad clockwise
                // from the top.
                choice = 0;
                ChunkRecord.setIndex(choice);
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            case 8:
                choice = 1;
                ChunkRecord.setIndex(choice);
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            case 15:
                choice = 2;
                ChunkRecord.setIndex(choice);
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            case 10:
                choice = 3;
                ChunkRecord.setIndex(choice);
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            case 16:
                choice = 4;
                ChunkRecord.setIndex(choice);
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            case 9:
                choice = 5;
                ChunkRecord.setIndex(choice);
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            case 14:
                choice = 6;
                ChunkRecord.setIndex(choice);
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            case 7:
                choice = 7;
                ChunkRecord.setIndex(choice);
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            // Soft key 2 confirms like fire, using the index wherever the arrow keys left it.
            case 18:
                Screen.close();
                GameState.handleCommand(ChunkRecord.currentItemCode());
                break;
            case 17:
            // Soft key 1 and key5 cancel, returning to state 0 without sending a command.
            case 19:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                Screen.close();
                GameState.state = 0;
                break;
            default:
                return;
            }
            resetInput();
            break;
            
            
        case 10:
            // Scrolls are consumed one step per press. Soft key 1 runs the three checks below in
            // turn, so more than one of them can apply.
            switch (pendingAction) {
            case 2:
                Screen.scrollDown();
                break;
            case 1:
                Screen.scrollUp();
                break;
            case 18:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                Screen.close();
                GameState.state = 8;
                break;
            case 17:
                if (Screen.getMode() == 3) {
                    if (GameState.musicOff == 1) {
                        ChunkRecord.playSound(5);
                    }
                    Screen.close();
                    GameState.showSubmenu();
                }
                // Screen.getMode() is read afresh for each check, so any mode change made by an
                // earlier step affects the later checks.
                if ((Screen.getMode() == 4) & GameState.newRecord) {
                    GameState.uploadCurrentScore();
                }
                if ((Screen.getMode() == 2) & Screen.offersChoice) {
                    GameState.handleCommand(74);
                }
                break;
            default:
                return;
            }
            resetInput();
            break;
            
        case 6:
            // While the menu slides the action is neither handled nor cleared, so it runs once the
            // slide is over.
            if (ChunkRecord.isMenuSliding()) {
                break;
            }
            switch (pendingAction) {
            // Up and key2 step backward, and down and key8 step forward; each is consumed per
            // press.
            case 1:
            case 13:
                ChunkRecord.stepBackward();
                break;
            case 2:
            case 16:
                ChunkRecord.stepForward();
                break;
            case 5:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(6);
                }
                // The absolute cursor is saved in GameState before the command runs.
                GameState.lastCursor = ChunkRecord.cursorAbsolute();
                choice = ChunkRecord.currentItemCode();
                GameState.handleCommand(choice);
                break;
            case 18:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                // The soft keys send ChunkRecord's last and second-last codes as commands instead
                // of the code of the item under the cursor.
                choice = ChunkRecord.getLast();
                GameState.handleCommand(choice);
                break;
            case 17:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(6);
                }
                choice = ChunkRecord.getSecondLast();
                GameState.handleCommand(choice);
                break;
            default:
                return;
            }
            resetInput();
            break;
        
        case 7:
            // Fire starts the queue and is consumed. Any other action clears the queue but returns
            // without resetInput, so clearQueue runs again on each pass until the key is released.
            if (pendingAction == 5) {
                GameState.startQueue(true);
                resetInput();
                return;
            }
            if (pendingAction != 0) {
                GameState.clearQueue();
                return;
            }
            break;
        
        case 0:
            // Arrows and keys 1, 3, 7 and 9 return before resetInput, so holding them repeats
            // handleKey or panHalf on every pass until keyReleased clears the action and the
            // cursor speed. All other handled keys are consumed once.
            switch (pendingAction) {
            case 1:
                ChunkRecord.handleKey(6);
                return;
            case 2:
                ChunkRecord.handleKey(4);
                return;
            case 3:
                ChunkRecord.handleKey(5);
                return;
            case 4:
                ChunkRecord.handleKey(7);
                return;
            case 5:
                GameState.handleCommand(ChunkRecord.getPending());
                break;
            case 6:
                GameState.endTurn();
                break;
            case 7:
                ChunkRecord.panHalf(6);
                ChunkRecord.updateSelection();
                return;
            case 8:
                ChunkRecord.panHalf(7);
                ChunkRecord.updateSelection();
                return;
            case 9:
                ChunkRecord.panHalf(5);
                ChunkRecord.updateSelection();
                return;
            case 10:
                ChunkRecord.panHalf(4);
                ChunkRecord.updateSelection();
                return;
            case 11:
                GameState.queueStanceToggle();
                break;
            case 12:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                GameState.showSubmenu();
                break;
            case 13:
                GameState.selectNextUnit();
                break;
            case 14:
                GameState.cycleFireMode();
                break;
            case 15:
                GameState.turnToCursor();
                break;
            case 16:
                GameState.selectNextVisibleEnemy();
                break;
            case 17:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                GameState.toggleSlotView(0);
                break;
            case 18:
                if (GameState.musicOff == 1) {
                    ChunkRecord.playSound(5);
                }
                GameState.openMenuScreen(2);
                break;
            case 19:
                GameState.focusUnit(ChunkRecord.candidate);
                break;
            default:
                return;
            }
            resetInput();
            break;
        case 1:
            // Fire or soft key 2 requests a stop only while a move is queued; otherwise the action
            // stays pending and is checked again on the next pass.
            switch (pendingAction) {
            case 18:
            case 5:
                if (GameState.moveQueued) {
                    GameState.stopRequested = true;
                    resetInput();
                }
                break;
            }
            break;
        }
    }
    

    /**
     * Sets the flag first, because paint() draws nothing unless repaintPending is true; it then
     * blocks until the paint is done.
     */
    public final void requestRepaint() {
        repaintPending = true;
        repaint();
        serviceRepaints();
    }
    
    
    /**
     * Synchronized on the canvas, the same monitor run() waits on. The flag is cleared before
     * drawing, so a request made during GameState.paint sets it again for the next paint.
     */
    public final synchronized void paint (javax.microedition.lcdui.Graphics g) {
        if (repaintPending) {
            repaintPending = false;
            g.setClip(0, 0, 128, 160);
            GameState.paint(g);  // draw screen
        }
    }
    
    
    /**
     * Returns the value just assigned; setting false ends the loop in run() once its current pass
     * finishes, and because the flag is static it is shared by every GameCanvas.
     */
    public static boolean setRunning(boolean isRunning) {
        return running = isRunning;
    }
    
    
    public static Thread getGameThread() {
        return gameThread;
    }
    
    
    /**
     * Frame budget in milliseconds, rewritten by run() to 1 or 30 on each pass.
     */
    public static int frameDelay = 30;
    
    private static boolean running;

    /**
     * Last action code from a key or the pointer, with 0 meaning none; the event callbacks write
     * it and the game thread reads and clears it.
     */
    private int pendingAction;
    
    private static Thread gameThread;  // game UI thread
    
    /**
     * Public and static, so any class can mark a redraw; only paint() clears it.
     */
    public static boolean repaintPending;
        
    /**
     * Selected tile compared against in pointerPressed; both values are set to -1 when the
     * selection is cleared.
     */
    public static int selectedX, selectedY;
    /**
     * Scratch array reused by pointerPressed for cursor and tile values; because it is static, all
     * instances share it.
     */
    private static int[] pointBuffer = new int[2];
}
