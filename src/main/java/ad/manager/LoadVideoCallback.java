/*
 * Handles the rewarded-video load result for one LoadTask: it marks the config active, increments
 * the counter requestAds is polling, and forwards the result to the manager's listener. On success
 * it removes loadedAds entries with the same unitId and appends the reported provider; a failure
 * is only logged.
 */
package ad.manager;

import android.util.Log;

public class LoadVideoCallback implements LoadListener {
    public final LoadTask loadTask;

    public LoadVideoCallback(LoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void onLoadFinished(AdProvider provider, boolean isFinished) {
        Log.i("AD", loadTask.config.unitId + " isFinished Loaded");
        loadTask.config.active = true;
        // Incremented before the success check, so failures also count toward requestAds' wait.
        loadTask.counter[0]++;
        if (AdManager.getAdListener(loadTask.adManager) != null) {
            AdManager.getAdListener(loadTask.adManager).onAdLoaded(provider, isFinished);
        }

        if (isFinished) {
            Log.i("AD", "---------- 加载视频成功 " + loadTask.config.unitId);
            // 从已经加载的列表中,移除这个Provider,然后重新Add
            // 如果加载完毕, 把已经加载的Provider remove掉,然后在add进去
            for (int i = 0; i < AdManager.getLoadedAds(loadTask.adManager).size(); i++) {
                if (AdManager.getLoadedAds(loadTask.adManager).get(i).getConfig().unitId.equals(loadTask.config.unitId)) {
                    AdManager.getLoadedAds(loadTask.adManager).remove(i);
                }
            }
            AdManager.getLoadedAds(loadTask.adManager).add(provider);
        } else {
            Log.i("AD", "---------- 加载视频失败 " + loadTask.config.unitId);
        }
    }
}
