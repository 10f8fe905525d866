/*
 * Base for FTP control commands. dispatchCommand builds the subclass named by the line's first
 * word from the session and the raw line, then runs it at once on the caller's thread.
 */
package torvirex;

import java.util.Locale;

public abstract class FtpCmd implements Runnable {
  protected SessionThread sessionThread;
  protected MyLog myLog;

  public FtpCmd(SessionThread sessionThread, String logTag) {
    this.sessionThread = sessionThread;
    myLog = new MyLog(logTag);
  }

  // Runs the command that the line's first word names; an unknown word gets 502.
  public static void dispatchCommand(SessionThread session, String input) {
    FtpCmd cmd;
    // The verb is upper-cased with a fixed Locale.US, so "quit" matches QUIT. A blank or empty
    // line yields an empty verb and gets the 502 reply.
    switch (input.trim().split(" ", 2)[0].toUpperCase(Locale.US)) {
    case "SYST":
      cmd = new CmdSYST(session, input);
      break;
    case "FEAT":
      cmd = new CmdFEAT(session, input);
      break;
    case "NOOP":
      cmd = new CmdNOOP(session, input);
      break;
    case "QUIT":
      cmd = new CmdQUIT(session, input);
      break;
    default:
      session.writeString("502 Command not recognized\r\n");
      return;
    }
    cmd.run();
  }
}
