/*
 * Build constants for the release, non-debug build of the switch button library package.
 */
package buildinfo;

public final class SwitchButtonConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.kyleduo.switchbutton";

  public static final String BUILD_TYPE = "release";
}
