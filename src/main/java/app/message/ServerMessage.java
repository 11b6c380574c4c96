/*
 * Holds one message sent by the server: an id, a type, an icon id, a title, a text and a link with
 * its action. Only the id is set at construction and title and text through setTitleAndText; the
 * other fields are protected and keep their defaults unless package or subclass code assigns them.
 */
package app.message;

import java.io.Serializable;

/**
 * Serializable so it can travel in a fragment's argument Bundle.
 */
public class ServerMessage implements Serializable {
  protected String id;
  protected int type;
  protected String iconId;
  protected String title;
  protected String text;
  protected String url;
  protected String urlAction;

  public ServerMessage(String id) {
    this.id = id;
  }

  public String getIconId() {
    return this.iconId;
  }

  /**
   * An empty iconId counts as no icon.
   */
  public boolean hasIcon() {
    return (this.iconId != null && this.iconId.length() > 0);
  }

  public void setTitleAndText(String title, String text) {
    this.title = title;
    this.text = text;
  }
}
