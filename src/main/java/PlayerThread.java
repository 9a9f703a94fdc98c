/**
 * Plays media Players one at a time on a thread of its own. queuePlayer stores the next player
 * under lock and wakes that thread, which stops the current player, starts the new one and waits
 * again. Only the most recently queued player is kept. stop() sets the flag and wakes the thread,
 * which then stops playback and clears both references before it ends.
 */
public final class PlayerThread implements Runnable {

    public PlayerThread(javax.microedition.media.Player player) {
        nextPlayer = player;
        try {
            Thread thread = new Thread(this);
            thread.start();
        } catch (Exception ex) {}
    }
    
    public final void queuePlayer(javax.microedition.media.Player player) {
        synchronized (lock) {
            nextPlayer = player;
            lock.notify();
        }
    }
    
    /**
     * Gives the player up to 150 ms after stop(); the method is synchronized because wait() needs
     * this object's monitor.
     */
    public final synchronized void stopCurrent() {
        if (isPlaying()) {
            try {
                currentPlayer.stop();
                wait(150);
            } catch (Exception ex) {}
        }
    }
    
    /**
     * Queuing null after setting stopped wakes the thread so it can leave its loop. It takes only
     * lock, as queuePlayer does, because the thread holds lock while it waits for this object in
     * stopCurrent().
     */
    public final void stop() {
        stopped = true;
        queuePlayer(null);
    }
    
    public final boolean isPlaying() {
        boolean result = false;
        if (currentPlayer != null) {
            result = currentPlayer.getState() == javax.microedition.media.Player.STARTED;
        }
        return result;
    }
    
    public final void run() {
        while (stopped == false) {
            synchronized (lock) {
                if (nextPlayer != null) {
                    stopCurrent();
                    currentPlayer = nextPlayer;
                    nextPlayer = null;
                    try {
                        currentPlayer.start();
                    } catch (Exception ex) {}
                }
                try {
                    // lock is held from the nextPlayer check through wait(), so a queuePlayer call
                    // cannot slip in between and lose its notify.
                    lock.wait();
                } catch (InterruptedException ex) {}
            }
        }
        stopCurrent();
        currentPlayer = null;
        nextPlayer = null;
    } 
    
    
    private boolean stopped = false;
    private javax.microedition.media.Player currentPlayer = null;
    private javax.microedition.media.Player nextPlayer = null; 
    private Object lock = new Object();   
}
