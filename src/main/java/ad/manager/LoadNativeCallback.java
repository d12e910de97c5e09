/*
 * Handles the native-ad load result for one LoadTask: it marks the config active, increments the
 * counter requestAds polls, and forwards the result to the manager's listener. On success it swaps
 * the reported provider into loadedAds in place of any entry with the same unitId.
 */
package ad.manager;

import android.util.Log;

public class LoadNativeCallback implements LoadListener {

    private final LoadTask loadTask;

    public LoadNativeCallback(LoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void onLoadFinished(AdProvider provider, boolean isFinished) {
        Log.i("AD", loadTask.config.unitId + " isFinished Loaded");
        loadTask.config.active = true;
        loadTask.counter[0]++;
        if (AdManager.getAdListener(loadTask.adManager) != null) {
            AdManager.getAdListener(loadTask.adManager).onAdLoaded(provider, isFinished);
        }
        if (isFinished) {
            Log.i("AD", "---------- 加载本地广告成功");
            // 从已经加载的列表中,移除这个Provider,然后重新Add
            for (int i = 0; i < AdManager.getLoadedAds(loadTask.adManager).size(); i++) {
                if (AdManager.getLoadedAds(loadTask.adManager).get(i).getConfig().unitId.equals(loadTask.config.unitId)) {
                    AdManager.getLoadedAds(loadTask.adManager).remove(i);
                }
            }
            AdManager.getLoadedAds(loadTask.adManager).add(provider);
        }
    }
}
