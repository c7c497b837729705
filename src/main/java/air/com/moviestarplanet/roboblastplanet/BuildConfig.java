package air.com.moviestarplanet.roboblastplanet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.com.moviestarplanet.roboblastplanet";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.10.6";
  public static final int VERSION_CODE = 8001260;
}
