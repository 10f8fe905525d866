/*
 * Answers FTP SYST with the fixed 215 "UNIX Type: L8" reply, logging debug lines before and after
 * the write.
 */
package torvirex;

import android.util.Log;

public class CmdSYST extends FtpCmd implements 
    Runnable {
  public CmdSYST(SessionThread sessionThread, String input) {
    super(sessionThread, CmdSYST.class.toString());
  }

  public void run() {
    myLog.l(Log.DEBUG, "SYST executing");
    sessionThread.writeString("215 UNIX Type: L8\r\n");
    myLog.l(Log.DEBUG, "SYST finished");
  }
  
}
