/*
 * An Android service that opens one listening socket on its first start command. A background
 * thread accepts connections and gives each one its own SessionThread. Later start commands reuse
 * the open socket, and onDestroy closes it.
 */
package torvirex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

// Accepts FTP clients on the port named by the start intent's "port" extra (2121 by default),
// one SessionThread each, until the service is destroyed.
public class FtpServerService extends Service implements Runnable {
  protected ServerSocket listenSocket;
  protected MyLog myLog = new MyLog(getClass().getName());

  public IBinder onBind(Intent intent) {
    return null;
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    if (listenSocket == null) {
      try {
        // A null intent, which a sticky restart delivers, falls back to 2121.
        listenSocket = new ServerSocket(intent == null ? 2121 : intent.getIntExtra("port", 2121));
      } catch (IOException e) {
        myLog.l(Log.ERROR, "Cannot listen: " + e);
        stopSelf();
        return START_NOT_STICKY;
      }
      new Thread(this).start();
    }
    return START_STICKY;
  }

  public void run() {
    try {
      while (true) {
        // accept blocks; closing listenSocket in onDestroy makes it throw, and that is the only
        // way out of this loop.
        new SessionThread(listenSocket.accept()).start();
      }
    } catch (IOException e) {
      myLog.l(Log.DEBUG, "Stopped listening: " + e);
    }
  }

  public void onDestroy() {
    if (listenSocket != null) {
      try {
        listenSocket.close();
      } catch (IOException e) {
      }
    }
  }
}
