/*
 * Answers an FTP NOOP with a 200 reply, ignoring the command's input text.
 */
package torvirex;

public class CmdNOOP extends FtpCmd implements
    Runnable {
  public CmdNOOP(SessionThread sessionThread, String input) {
    super(sessionThread, CmdNOOP.class.toString());
  }

  public void run() {
    sessionThread.writeString("200 NOOP ok\r\n");
  }
}
