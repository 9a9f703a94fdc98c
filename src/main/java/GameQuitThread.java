import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class GameQuitThread extends Thread {

    public GameQuitThread() {
    }

    // Creates a thread that opens the server connection instead of shutting down
    public GameQuitThread(int code) {
        mode = -1;
    }

    public void shutdown() {
        GameCanvas.setRunning(false);
        try {
            Engine.stopSoundSync();
            GameCanvas.getGameThread().join();
        } catch (InterruptedException e) {
        }
        Assets.releaseTitleImage();
        Assets.releaseAll();
        Engine.releaseBuffers();
        System.gc();
        GameMidlet.quit();
    }

    public final void connectToServer() {
        try {
            Engine.setConnection((HttpConnection) Connector.open("http://game.example:80/GameServer"));
            Engine.getConnection().setRequestMethod("POST");
            Engine.getConnection().setRequestProperty("Connection", "close");
            Engine.getConnection().setRequestProperty("Accept", "application/octet-stream");
            Engine.setOutputStream(Engine.getConnection().openOutputStream());
        } catch (Exception e) {
            Engine.setConnection(null);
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
