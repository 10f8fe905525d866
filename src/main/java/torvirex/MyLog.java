/*
 * A thin wrapper that writes each message to the Android log under one fixed tag.
 */
package torvirex;

import android.util.Log;

public class MyLog {
  protected String tag;

  public MyLog(String tag) {
    this.tag = tag;
  }

  public void l(int level, String text) {
    Log.println(level, tag, text);
  }
}
