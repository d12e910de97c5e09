/*
 * Handles the interstitial load result for one LoadTask. It marks the config active, increments
 * the counter requestAds is polling, and forwards the result to the manager's listener. On
 * success, any provider with the same unitId is removed from loadedAds and the reported one is
 * appended.
 */
package ad.manager;

import android.util.Log;

public class LoadInsertCallback implements LoadListener {
    public final LoadTask loadTask;

    public LoadInsertCallback(LoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void onLoadFinished(AdProvider provider, boolean isFinished) {
        Log.i("AD", loadTask.config.unitId + " isFinished Loaded");
        loadTask.config.active = true;
        // Counted on failure too, so a failed load also ends requestAds' wait for this task.
        loadTask.counter[0]++;
        if (AdManager.getAdListener(loadTask.adManager) != null) {
            AdManager.getAdListener(loadTask.adManager).onAdLoaded(provider, isFinished);
        }
        if (isFinished) {
            Log.i("AD", "---------- 加载插屏成功 " + loadTask.config.unitId);
            // 如果加载完毕, 把已经加载的Provider remove掉,然后在add进去
            for (int i = 0; i < AdManager.getLoadedAds(loadTask.adManager).size(); i++) {
                if (AdManager.getLoadedAds(loadTask.adManager).get(i).getConfig().unitId.equals(loadTask.config.unitId)) {
                    AdManager.getLoadedAds(loadTask.adManager).remove(i);
                }
            }
            AdManager.getLoadedAds(loadTask.adManager).add(provider);
        } else {
            Log.i("AD", "---------- 加载插屏失败 " + loadTask.config.unitId);
        }
    }
}
