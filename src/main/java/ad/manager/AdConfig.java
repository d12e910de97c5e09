/*
 * Per-unit ad settings plus a loaded flag that providers update when loads finish.
 */
package ad.manager;

public class AdConfig {
    public String unitId;
    public int type;
    public AdManager.AdType adType;
    public boolean loaded;
    public boolean active;
    public AdManager.AdPlatform platform;
    public AdProvider provider;
    public String mode = "normal";
}
