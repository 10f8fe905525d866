/*
 * Handles FTP QUIT: the 221 reply is written before the session socket closes, so the client can
 * still receive it.
 */
package torvirex;

import android.util.Log;

public class CmdQUIT extends FtpCmd implements
    Runnable {
  public CmdQUIT(SessionThread sessionThread, String input) {
    super(sessionThread, CmdQUIT.class.toString());
  }

  public void run() {
    myLog.l(Log.DEBUG, "QUITting");
    sessionThread.writeString("221 Goodbye\r\n");
    sessionThread.closeSocket();
  }

}
