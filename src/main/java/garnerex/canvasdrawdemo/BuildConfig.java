package garnerex.canvasdrawdemo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.simplegps.ccit";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "8.49";
  public static final int VERSION_CODE = 849;
}
