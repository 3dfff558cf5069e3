package app.model;

/**
 * The view type picks the list row layout. The path and the shown date are separate values.
 */
public class VideoInfo {
  private int viewType;
  private String path;
  private String size;
  private String duration;
  private boolean visible;
  private String title;
  private String date;
  private long timestamp;
  private String thumbnail;

  /**
   * size and duration start as empty strings. Title, path, thumbnail and date stay null until
   * they are set.
   */
  public VideoInfo(int viewType) {
    visible = true;
    size = "";
    duration = "";
    this.viewType = viewType;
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

  public int getViewType() {
    return viewType;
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

  public String getDate() {
    return date;
  }

  public String getDuration() {
    return duration;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setDate(String date) {
    this.date = date;
  }
}
