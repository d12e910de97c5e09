package ad.manager;

/**
 * Per-unit ad settings; the provider's load callbacks write loaded.
 */
public class AdConfig {
    public String unitId;
    public int type;
    public AdManager.AdType callback;
    public boolean loaded;
    public boolean active;
    public AdManager.AdPlatform listener;
    public AdProvider provider;
    public String mode = "normal";
}
