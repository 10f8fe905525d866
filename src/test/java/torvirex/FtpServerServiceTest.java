/*
 * A Robolectric test that starts FtpServerService on a free port and holds a plain-socket FTP
 * session with it. It reads the 220 greeting, sends each command in a table and compares every
 * reply line, and expects end of stream after QUIT. Once the service is destroyed, the test waits
 * up to five seconds for connections to be refused.
 */
package torvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FtpServerServiceTest {
  @Test
  public void clientGetsRepliesUntilQuitAndServiceStopsListening() throws Exception {
    // Binding port 0 gets a port from the OS. The socket is closed again so that the service can
    // bind that port.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    // The port goes to the service as the "port" extra. startCommand(0, 1) passes flags 0 and
    // start id 1.
    ServiceController<FtpServerService> service = Robolectric.buildService(FtpServerService.class,
        new Intent().putExtra("port", port)).create().startCommand(0, 1);
    Socket s = new Socket("127.0.0.1", port);
    s.setSoTimeout(10000);
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
    OutputStream out = s.getOutputStream();
    assertEquals("220", in.readLine().substring(0, 3));
    // Each row holds a command followed by its expected reply lines. FEAT gets three lines,
    // lower-case "noop" must be accepted, and an unknown or empty command gets 502.
    String[][] talk = { { "SYST", "215 UNIX Type: L8" },
        { "FEAT", "211-Features supported", " UTF8", "211 End" }, { "noop", "200 NOOP ok" },
        { "XYZZY arg", "502 Command not recognized" }, { "", "502 Command not recognized" },
        { "Quit", "221 Goodbye" } };
    for (String[] t : talk) {
      out.write((t[0] + "\r\n").getBytes("UTF-8"));
      for (int i = 1; i < t.length; i++) {
        assertEquals(t[i], in.readLine());
      }
    }
    // After the 221 reply the server closes the connection, so readLine returns null at end of
    // stream.
    assertNull(in.readLine());
    s.close();
    service.destroy();
    // The JDK closes a listening socket once its accept() returns, so a connect may still land just after
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      try {
        new Socket("127.0.0.1", port).close();
      } catch (ConnectException expected) {
        return;
      } catch (IOException reset) {
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("still listening");
      }
      Thread.sleep(50);
    }
  }
}
