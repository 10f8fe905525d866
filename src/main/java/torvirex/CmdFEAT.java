package torvirex;

import android.util.Log;

// Just advertises capabilities.

public class CmdFEAT extends FtpCmd implements
    Runnable {
  /**
   * The command's input text is ignored.
   */
  public CmdFEAT(SessionThread sessionThread, String input) {
    super(sessionThread, CmdFEAT.class.toString());
  }

  public void run() {
    sessionThread.writeString("211-Features supported\r\n");
    sessionThread.writeString(" UTF8\r\n");
    sessionThread.writeString("211 End\r\n");
    myLog.l(Log.DEBUG, "Gave FEAT response");
  }
}
