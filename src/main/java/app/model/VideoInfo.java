package app.model;

/**
 * setPath/getPath use the field name, while setName/getName use fileName. The two are separate
 * values.
 */
public class VideoInfo {
  private int width;
  private String name;
  private String size;
  private String duration;
  private boolean visible;
  private String title;
  private String fileName;
  private long timestamp;
  private String thumbnail;

  /**
   * size and duration start as empty strings. Title, path, thumbnail and fileName stay null until
   * they are set.
   */
  public VideoInfo(int width) {
    visible = true;
    size = "";
    duration = "";
    this.width = width;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public String getSize() {
    return size;
  }

  public String getTitle() {
    return title;
  }

  public int getWidth() {
    return width;
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * Fields that were never set print as "null" here.
   */
  @Override public String toString() {
    return "path:"
        + getPath()
        + ":size:"
        + getSize()
        + ":duaration:"
        + getDuration()
        + ":title:"
        + getTitle();
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getName() {
    return fileName;
  }

  public String getDuration() {
    return duration;
  }

  public void setPath(String path) {
    name = path;
  }

  public String getPath() {
    return name;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setName(String name) {
    fileName = name;
  }
}
