/*
 * Release build constants: application id, build type, version code and version name, with debug
 * off.
 */
package lanlarex;

public final class LanlarexConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zalvolio.lanlarex";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 167;

  public static final String VERSION_NAME = "4.0.9";
}
