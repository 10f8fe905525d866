/*
 * Serves one FTP control connection on its own thread. It sends the 220 greeting, reads UTF-8
 * lines and passes each one to FtpCmd.dispatchCommand. Replies go back through writeString.
 */
package torvirex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

// One client's control connection: a greeting, then each line dispatched until QUIT or the
// client closes.
public class SessionThread extends Thread {
  protected Socket cmdSocket;
  protected MyLog myLog = new MyLog(getClass().getName());

  public SessionThread(Socket socket) {
    cmdSocket = socket;
  }

  public void run() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream(),
          "UTF-8"));
      writeString("220 FTP server ready\r\n");
      String line;
      // isClosed is checked before each read, so a socket closed while handling a line ends the
      // loop without another blocking read. Such a close happens, for example, when a reply fails
      // in writeString.
      while (!cmdSocket.isClosed() && (line = in.readLine()) != null) {
        FtpCmd.dispatchCommand(this, line);
      }
    } catch (IOException e) {
      myLog.l(Log.INFO, "Session ended: " + e);
    }
    closeSocket();
  }

  public void writeString(String str) {
    try {
      cmdSocket.getOutputStream().write(str.getBytes("UTF-8"));
    } catch (IOException e) {
      myLog.l(Log.INFO, "Write failed: " + e);
      closeSocket();
    }
  }

  public void closeSocket() {
    try {
      cmdSocket.close();
    } catch (IOException e) {
    }
  }
}
