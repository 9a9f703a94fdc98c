import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one of two jobs on its own thread, chosen by mode: shutting the game down or opening the
 * POST connection to the server.
 */
public final class GameQuitThread extends Thread {

    public GameQuitThread() {
    }

    // Creates a thread that opens the server connection instead of shutting down
    public GameQuitThread(int code) {
        // Any mode other than -1 makes run shut down, so the no-argument constructor, which leaves
        // mode at 0, gives a shutdown thread.
        mode = -1;
    }

    public void shutdown() {
        GameCanvas.setRunning(false);
        try {
            ChunkRecord.stopSoundSync();
            GameCanvas.getGameThread().join();
        } catch (InterruptedException e) {
        }
        // Releases resources only after the game thread has been joined, so that thread is not
        // still using them.
        Assets.releaseTitleImage();
        Assets.releaseAll();
        ChunkRecord.releaseBuffers();
        System.gc();
        GameMidlet.quit();
    }

    public final void connectToServer() {
        try {
            ChunkRecord.setConnection((HttpConnection) Connector.open("http://game.example:80/GameServer"));
            ChunkRecord.getConnection().setRequestMethod("POST");
            ChunkRecord.getConnection().setRequestProperty("Connection", "close");
            ChunkRecord.getConnection().setRequestProperty("Accept", "application/octet-stream");
            ChunkRecord.setOutputStream(ChunkRecord.getConnection().openOutputStream());
        } catch (Exception e) {
            try {
                ChunkRecord.getConnection().close();
            } catch (Exception ex) {
            }
            ChunkRecord.setConnection(null);
        }
    }

    public void run() {
        if (mode != -1) {
            shutdown();
        } else {
            connectToServer();
        }
    }

    public int mode;
}
