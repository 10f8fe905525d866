/*
 * Holds a username that stays null until setUsername stores one.
 */
package torvirex;

public class Account {
  protected String username = null;
  
  public void setUsername(String username) {
    this.username = username;
  }
  
}
