/*
 * Base for FTP data connections: subclasses handle active setup through onPort or passive setup
 * through onPasv, and onTransfer supplies the socket; each gets a logger named after its runtime
 * class.
 */
package torvirex;

import java.net.InetAddress;
import java.net.Socket;

public abstract class DataSocketFactory {
  protected MyLog myLog;
  public DataSocketFactory(){
    myLog = new MyLog(getClass().getName());
  }

  abstract public boolean onPort(InetAddress dest,
      int port);

  abstract public int onPasv();

  abstract public Socket onTransfer();

  // Reports the number of bytes transferred
  abstract public void reportTraffic(long bytes);
}
