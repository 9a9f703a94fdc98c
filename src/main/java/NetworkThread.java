/*
 * Runs either an HTTP connection setup or an application shutdown on its own thread, as chosen by
 * mode. The connection and its output stream are stored in Widget for other code to use.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkThread extends Thread {
  // -1 makes the thread shut the application down instead of connecting
  public int mode;

  public NetworkThread() {
  }

  /**
   * Opens a POST connection and stores it with its output stream in Widget. On any failure it
   * closes the connection and sets it to null.
   */
  public void connectToServer() {
    try {
      Widget
          .setConnection((HttpConnection) Connector.open(
              "http://server.example:80/GameServer"));
      Widget.getConnection().setRequestMethod("POST");
      Widget.getConnection().setRequestProperty("Connection", "close");
      Widget.getConnection()
          .setRequestProperty("Accept", "application/octet-stream");
      Widget
          .setOutputStream(Widget.getConnection().openOutputStream());
    } catch (Exception e) {
      try {
        Widget.getConnection().close();
      } catch (Exception ex) {
      }
      Widget.setConnection(null);
    }
  }

  /**
   * The argument is ignored; this constructor always selects shutdown.
   */
  public NetworkThread(int threadType) {
    mode = -1;
  }

  /**
   * Waits for the game thread to finish after stopping it, before unloading images, fonts and
   * resources and quitting.
   */
  public final void shutdown() {
    GameCanvas.setRunning(false);
    try {
      Widget.closeConnection();
      GameCanvas.getGameThread().join();
    } catch (InterruptedException cannotHappen) {
    }
    Assets.unloadImages();
    Assets.unloadFonts();
    Widget.releaseResources();
    System.gc();
    GameMidlet.quit();
  }

  public void run() {
    if (mode != -1) {
      connectToServer();
    } else {
      shutdown();
    }
  }
}
