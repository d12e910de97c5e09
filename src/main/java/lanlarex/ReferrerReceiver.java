/*
 * Handles the install-campaign broadcast by logging its "referrer" extra under tag "AD" and
 * showing it in a long toast, with null shown as empty. The override does not call super, so the
 * parent receiver's handling is skipped.
 */
package lanlarex;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ReferrerReceiver extends CampaignTrackingReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String referrer = intent.getStringExtra("referrer");
        Log.i("AD", "Reffer " + referrer);
        Toast.makeText(context,referrer == null ? "" : referrer, Toast.LENGTH_LONG).show();
    }
}
