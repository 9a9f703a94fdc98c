/**
 * Canvas driven by its own game thread: the loop in run() turns the single pendingAction set by
 * key and pointer callbacks into per-screen commands, and paint() draws only when needsRepaint is
 * set.
 */
public final class GameCanvas extends javax.microedition.lcdui.Canvas implements java.lang.Runnable {

    public GameCanvas(boolean appFlag) {
        try {
            setFullScreenMode(true);
            Widget.setDisplay(javax.microedition.lcdui.Display.getDisplay(GameMidlet.midlet));
            Config.setFlag(appFlag);
            
            /* GameCanvas runs on game thread */
            
            running = true;
            needsRepaint = true;
            
            // The thread starts before resetInput() runs, so the first frame can see pendingAction
            // before it is cleared; it is 0 by default either way.
            gameThread = new java.lang.Thread(this);  // game thread
            gameThread.start();
            
            resetInput();
            
        } catch (Exception ex) {}
    }
    
    
    /* launch a separate worker thread */
    
    public static void launchWorker() {
        NetworkThread worker = new NetworkThread(0);
        worker.start();
    }
        
        
    /* main game thread */
    
    public final void run() {
        try {
            while (running) {
            
                long timeStart = java.lang.System.currentTimeMillis();
            
                // Bitwise & evaluates every operand, so Widget.isReady() is always called even
                // when animation is off.
                boolean readyAnimate = Widget.isReady() & Config.animating & (Config.screen != 6);
                // A 1 ms frame budget when animating, 30 ms otherwise; the wait below subtracts
                // the time the frame already took.
                frameDelay = readyAnimate ? 1 : 30;  // delay between frames (in miliseconds)

                handleCommand();  // process user input
                               
                // Runs after input is handled and before the state is read again, so anything it
                // stops is reflected in the repaint decision.
                Config.stopAll();
            
                // the state may have changed while handling input
                readyAnimate = Widget.isReady() & Config.animating & (Config.screen != 6);
                // Repaint is forced here only when not animating; with animation on, painting is
                // left to other callers.
                if (readyAnimate == false) {
                    repaint();  // issue a paint request
                    // Blocks until paint() has run, so the wait below starts only after the frame
                    // is on screen.
                    serviceRepaints();  // make sure any pending requests are fully processed
                }
                
                // wait the appropriate delay overhead time between frames (more for no animations)
                long delay = frameDelay - (java.lang.System.currentTimeMillis() - timeStart);
                if (delay > 0) {
                    synchronized(this) {
                        // Waits on this canvas's monitor, the same one paint() holds, so a notify
                        // on the canvas can end the wait early.
                        this.wait(delay);
                    }
                } else {
                    java.lang.Thread.yield();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Maps the key to one action code in pendingAction; a second press before the loop consumes it
     * overwrites the first. Digits, star and pound get fixed codes 6 to 19, the soft keys 17 and
     * 18, and game actions 1 to 5.
     */
    public final void keyPressed (int keyCode) {
    
        needsRepaint = true;
        
        switch (keyCode) {
        case 42:
            pendingAction = 12;  // keyStar
            break;
        case 35:
            pendingAction = 11;  // keyPound
            break;
        case 57:
            pendingAction = 10;  // key9
            break;
        case 56:
            pendingAction = 16;  // key8
            break;
        case 55:
            pendingAction = 9;  // key7
            break;
        case 54:
            pendingAction = 15;  // key6
            break;
        case 53:
            pendingAction = 19;  // key5
            break;
        case 52:
            pendingAction = 14;  // key4
            break;
        case 51:
            pendingAction = 8;  // key3
            break;
        case 50:
            pendingAction = 13;  // key2            
            break;
        case 49:
            pendingAction = 7;  // key1
            break;
        case 48:
            pendingAction = 6;  // key0
            break;
            
            
        case -6:  // softkey 1
            pendingAction = 17;
            break;
            
        case -7:  // softkey 2
            pendingAction = 18;
            break;
            
        // Codes with no fixed mapping go through getGameAction; an IllegalArgumentException leaves
        // action 0, which stores the raw keyCode.
        default:
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (java.lang.IllegalArgumentException ex) {}
            switch (action) {
            case 1:
                pendingAction = 1;
                break;
            case 6:
                pendingAction = 2;
                break;
            case 2:
                pendingAction = 3;
                break;
            case 5:
                pendingAction = 4;
                break;
            case 8:
                pendingAction = 5;  // fire
                break;
            default:
                // Raw key codes can collide with the action codes 1 to 19 that handleCommand
                // dispatches on.
                pendingAction = keyCode;
                break;
            }
            break;
        }
    }
    
    
    /**
     * Any release clears the pending action and the widget selection, so an action that has not
     * been handled before release is lost.
     */
    public final void keyReleased (int keyCode) {
        resetInput();
    }
    

    /**
     * Taps are only handled on screens 0 and 7, apart from the bottom band, which always acts as
     * the soft keys.
     */
    public final void pointerPressed (int x, int y) {
    
        needsRepaint = true;
        
        // The band below y 290 is split at x 120 into left and right soft keys, matching the 240
        // by 320 clip used in paint().
        if (y > 290) {
            if (x > 120) {
                pendingAction = 18;  // softkey 2
            } else {
                pendingAction = 17;  // softkey 1
            }
            return;
        }
        
        switch (Config.screen) {
        case 0:
            // The same 40, 20 offset is applied on both screens before handing the point to
            // Widget.
            Widget.pressAt(x + 40, y + 20);
            break;
        case 7:
            Widget.pressAt(x + 40, y + 20);
            Widget.readSelection(pointBuffer);
            Widget.selectAt(pointBuffer, 0);
            // A second tap on the same cell as the stored selection clears it and marks busy
            // instead of refreshing the menu.
            if ((selectedX == pointBuffer[0]) & (selectedY == pointBuffer[1])) {
                selectedX = -1;  // clear selection
                selectedY = -1;
                Config.setBusy(true);
                return;
            }
            break;
        default:
            return;
        }
        
        // Reached only from screens 0 and 7 when the tap was not a repeat.
        Widget.refresh();
        Config.showMenu(Widget.currentMenu());
    }
    
    
    public final void pointerReleased (int x, int y) {
    }
    
    
    /* reset input to neutral state */
    
    private void resetInput() {
        pendingAction = 0;
        Widget.clearSelection();
    }
    
    
    /* action handler: process pending user input */
    
    private void handleCommand() {
    
        switch (Config.screen) {
        case 17:
            // Any key advances screen 17, and input is cleared whether or not a key was pressed.
            if (pendingAction != 0) {
                Config.showNext();
            }
            resetInput();
            break;
            
        case 18:
            switch (pendingAction) {
            case 1:
                GameScreen.previousPage();
                break;
            case 2:
                GameScreen.nextPage();
                break;
            case 17:
                if (GameScreen.getMode() == 5) {
                    Config.submit();
                }
                resetInput();
                break;
            case 18:
                if (Config.soundOn == 1) {
                    Widget.playSound(11);
                }
                GameScreen.reset();
                // Goes to screen 8 when logged in and to screen 6 otherwise.
                Config.screen = Config.isLoggedIn() ? 8 : 6;
                resetInput();
                break;
            }
            break;
            
        case 16:
            switch (pendingAction) {
            case 1:
                GameScreen.previousPage();
                break;
            case 2:
                GameScreen.nextPage();
                break;
            case 17:
                if (GameScreen.getMode() == 7) {
                    Config.showText(Config.resolveUrl("http://jag.example."));
                } else {
                    Config.showText(Config.resolveUrl("http://wap.example.") + "/xp");
                }
                break;
            case 18:
                // This branch checks touchOn, while the matching branches on other screens check
                // soundOn.
                if (Config.touchOn == 1) {
                    Widget.playSound(11);
                }
                GameScreen.reset();
                Config.screen = 6;
                break;
            default:
                return;
            }
            resetInput();
            break;            
            
        case 13:
            switch (pendingAction) {
            case 1:
                Widget.optionOne();
                break;
            case 2:
                Widget.optionTwo();
                break;
            case 3:
                Widget.optionThree();
                break;
            case 4:
                Widget.optionFour();
                break;
            case 5:
                Widget.optionFive();
                break;
            case 6:
                Widget.applyCode(0);
                break;
            case 7:
                Widget.applyCode(1);
                break;
            case 8:
                Widget.applyCode(3);
                break;
            case 9:
                Widget.applyCode(7);
                break;
            case 10:
                Widget.applyCode(9);
                break;
            case 11:
                Widget.optionFive();
                break;
            case 12:
                Config.screen = 0;
                break;
            case 13:
                Widget.applyCode(2);
                break;
            case 14:
                Widget.applyCode(4);
                break;
            case 15:
                Widget.applyCode(6);
                break;
            case 16:
                Widget.applyCode(8);
                break;
            case 17:
                Config.screen = 0;
                break;
            case 18:
                Widget.optionFive();
                break;
            case 19:
                Widget.applyCode(5);
                break;
            default:
                return;
            }
            resetInput();
            break;            
            
        case 12:
            switch (pendingAction) {
            case 1:
                Widget.actionOne();
                break;
            case 2:
                Widget.actionTwo();
                break;
            case 3:
                Widget.actionFour();
                break;
            case 4:
                // The undo call runs only when canUndo() is false.
                if (Widget.canUndo() == false) {
                    Widget.undo();
                }
                break;
            case 5:
            case 17:
                Widget.actionSeven();
                Widget.refresh();
                break;
            case 12:
            case 18:
                if (Config.soundOn == 1) {
                    Widget.playSound(11);
                }
                Widget.actionSix();
                Widget.finishEntry();
                Config.screen = 0;
                break;
            default:
                return;
            }
            resetInput();
            break;
            
        case 11:
            switch (pendingAction) {
            case 1:
                Widget.actionOne();
                break;
            case 2:
                Widget.actionTwo();
                break;
            case 3:
                Widget.actionThree();
                break;
            case 4:
                Widget.actionFour();
                break;
            case 5:
            case 17:
                Widget.actionFive();
                Widget.refresh();
                break;
            case 18:
                if (Config.soundOn == 1) {
                    Widget.playSound(11);
                }
                Widget.actionSix();
                Widget.finishEntry();
                Config.screen = 0;
                break;
            default:
                return;
            }
            resetInput();
            break;
            
        case 5:
            switch (pendingAction) {
            case 18:
                Config.switchTo(9);
                resetInput();
                break;
            }
            break;
        case 4:
            // Levels 0 to 7 follow the keypad codes; each one sets the level, resets GameScreen
            // and shows the taken selection.
            int level;
            switch (pendingAction) {
            case 4:
                Widget.cursorRight();
                break;
            case 3:
                Widget.cursorLeft();
                break;
            case 2:
                Widget.cursorDown();
                break;
            case 1:
                Widget.cursorUp();
                break;
            case 5:
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 13:
                level = 0;
                Widget.setLevel(level);
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 8:
                level = 1;
                Widget.setLevel(level);
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 15:
                level = 2;
                Widget.setLevel(level);
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 10:
                level = 3;
                Widget.setLevel(level);
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 16:
                level = 4;
                Widget.setLevel(level);
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 9:
                level = 5;
                Widget.setLevel(level);
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 14:
                level = 6;
                Widget.setLevel(level);
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 7:
                level = 7;
                Widget.setLevel(level);
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 18:
                GameScreen.reset();
                Config.showMenu(Widget.takeSelection());
                break;
            case 17:
            case 19:
                if (Config.soundOn == 1) {
                    Widget.playSound(11);
                }
                GameScreen.reset();
                Config.screen = 0;
                break;
            default:
                return;
            }
            resetInput();
            break;
            
            
        case 10:
            switch (pendingAction) {
            case 2:
                GameScreen.nextPage();
                break;
            case 1:
                GameScreen.previousPage();
                break;
            case 18:
                if (Config.soundOn == 1) {
                    Widget.playSound(11);
                }
                GameScreen.reset();
                Config.screen = 8;
                break;
            case 17:
                if (GameScreen.getMode() == 3) {
                    if (Config.soundOn == 1) {
                        Widget.playSound(11);
                    }
                    GameScreen.reset();
                    Config.reloadList();
                }
                // The mode checks run one after another with no else, so state changed by an
                // earlier branch is what the later checks see.
                if ((GameScreen.getMode() == 4) & Config.hasItem) {
                    Config.buy();
                }
                if ((GameScreen.getMode() == 2) & GameScreen.selected) {
                    Config.showMenu(74);
                }
                break;
            default:
                return;
            }
            resetInput();
            break;
            
        case 6:
            // While the widget is busy the action is neither handled nor cleared, so it runs once
            // the widget is free.
            if (Widget.isBusy()) {
                break;
            }
            switch (pendingAction) {
            case 1:
            case 13:
                Widget.scrollUp();
                break;
            case 2:
            case 16:
                Widget.scrollDown();
                break;
            case 5:
                if (Config.touchOn == 1) {
                    Widget.playSound(12);
                }
                Config.lastValue = Widget.getSelectedIndex();
                level = Widget.getPage();
                Config.showMenu(level);
                break;
            case 18:
                if (Config.touchOn == 1) {
                    Widget.playSound(11);
                }
                level = Widget.getValue();
                Config.showMenu(level);
                break;
            case 17:
                if (Config.touchOn == 1) {
                    Widget.playSound(12);
                }
                level = Widget.getOption();
                Config.showMenu(level);
                break;
            default:
                return;
            }
            resetInput();
            break;
        
        case 7:
            if (pendingAction == 5) {
                Config.setBusy(true);
                resetInput();
                return;
            }
            if (pendingAction != 0) {
                // Any other key cancels, but input is left set, so cancel repeats every frame
                // until release.
                Config.cancel();
                return;
            }
            break;
        
        case 0:
            switch (pendingAction) {
            case 1:
                Widget.openMenu(6);
                return;
            case 2:
                Widget.openMenu(4);
                return;
            case 3:
                Widget.openMenu(5);
                return;
            case 4:
                Widget.openMenu(7);
                return;
            case 5:
                Config.showMenu(Widget.currentMenu());
                break;
            case 6:
                Config.restart();
                break;
            case 7:
                Widget.selectItem(6);
                Widget.refresh();
                return;
            case 8:
                Widget.selectItem(7);
                Widget.refresh();
                return;
            case 9:
                Widget.selectItem(5);
                Widget.refresh();
                return;
            case 10:
                Widget.selectItem(4);
                Widget.refresh();
                return;
            case 11:
                Config.openHelp();
                break;
            case 12:
                if (Config.soundOn == 1) {
                    Widget.playSound(11);
                }
                Config.reloadList();
                break;
            case 13:
                Config.openList();
                break;
            case 14:
                Config.openForm();
                break;
            case 15:
                Config.openSettings();
                break;
            case 16:
                Config.openPage();
                break;
            case 17:
                if (Config.soundOn == 1) {
                    Widget.playSound(11);
                }
                Config.navigate(0);
                break;
            case 18:
                if (Config.soundOn == 1) {
                    Widget.playSound(11);
                }
                Config.switchTo(2);
                break;
            case 19:
                Config.setMode(Widget.mode);
                break;
            default:
                return;
            }
            resetInput();
            break;
        case 1:
            switch (pendingAction) {
            case 18:
            case 5:
                // When paging is not allowed the input is kept and the request is tried again each
                // frame.
                if (Config.canPage) {
                    Config.pendingReload = true;
                    resetInput();
                }
                break;
            }
            break;
        }
    }
    

    /**
     * Sets the flag first, because paint() draws nothing unless needsRepaint is true; it then
     * blocks until the paint is done.
     */
    public final void forceRepaint() {
        needsRepaint = true;
        repaint();
        serviceRepaints();
    }
    
    
    /**
     * Synchronized on the canvas, so it cannot run while the game thread is inside its
     * synchronized wait block.
     */
    public final synchronized void paint (javax.microedition.lcdui.Graphics g) {
        if (needsRepaint) {
            needsRepaint = false;
            g.setClip(0, 0, 240, 320);
            Config.drawScreen(g);  // draw screen
        }
    }
    
    
    /**
     * Setting false ends run() after the current frame; the assigned value is also returned.
     */
    public static boolean setRunning(boolean flag) {
        return running = flag;
    }
    
    
    public static java.lang.Thread getGameThread() {
        return gameThread;
    }
    
    
    /**
     * Overwritten at the start of every frame; 30 is only the initial value.
     */
    public static int frameDelay = 30;
    
    private static boolean running;

    private int pendingAction;
    
    private static java.lang.Thread gameThread;  // game UI thread
    
    public static boolean needsRepaint;
        
    public static int selectedX, selectedY;
    private static int[] pointBuffer = new int[2];
}
