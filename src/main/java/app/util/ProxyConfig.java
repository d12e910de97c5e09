/*
 * Plain holder for a proxy's enabled flag, host, port and region.
 */
package app.util;

public class ProxyConfig {
  public boolean enabled;
  public String host;
  public int port;
  public String region;
}
