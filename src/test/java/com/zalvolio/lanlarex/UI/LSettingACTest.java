/*
 * Robolectric tests of the LSettingAC screen: a version label, a three-row list and a back button.
 * clickRow drives a row click and returns the activity intent it started. That intent is then fed
 * to LWebViewAC to check its title and the text loaded into its WebView. The rate row instead
 * shows a c_3 dialog that closes on Submit. Expected page text is read from the same assets the
 * app uses, so these tests follow edits to privacy.txt and user.txt.
 */
package com.zalvolio.lanlarex.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.lanlarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import d.c.a.c_2.c_3;

@RunWith(RobolectricTestRunner.class)
public class LSettingACTest {

    /**
     * Reads the whole asset as UTF-8; try-with-resources closes the stream.
     */
    private static String asset(LSettingAC activity, String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * populateItems must run before performItemClick so the row views exist, and idling runs the
     * posted click handling. The result is null when the click started no activity, and it is
     * consumed, so a second call will not see the same intent.
     */
    private static Intent clickRow(LSettingAC activity, int position) {
        ListView list = activity.findViewById(R.id.list_setting);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Version, Privacy opens the web page with the policy, Rate us, Back. */
    @Test
    public void settingsShowVersionOpenPrivacyRateAndBack() throws Exception {
        LSettingAC settings = Robolectric.buildActivity(LSettingAC.class).setup().get();
        assertEquals("Version:4.0.9", ((TextView) settings.findViewById(R.id.lbVersion)).getText().toString());

        Intent page = clickRow(settings, 0);
        assertEquals(LWebViewAC.class.getName(), page.getComponent().getClassName());
        // Built from the captured intent so its extras decide the title and the page text.
        LWebViewAC web = Robolectric.buildActivity(LWebViewAC.class, page).setup().get();
        assertEquals(settings.getString(R.string.privacy),
                ((TextView) web.findViewById(R.id.lbTitle)).getText().toString());
        WebView webView = web.findViewById(R.id.webView);
        // The policy is checked through getLastLoadData, so the page must be loaded from data, not
        // from a URL.
        assertEquals(asset(settings, "privacy.txt"), shadowOf(webView).getLastLoadData().data);
        web.findViewById(R.id.st_btnBackList).performClick();
        assertTrue(web.isFinishing());

        // The intent is ignored here; this row is expected to show a dialog instead.
        clickRow(settings, 2);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating instanceof c_3 && rating.isShowing());
        ArrayList<View> submit = new ArrayList<>();
        // Located by its visible text, because no id is used to find the button.
        rating.getWindow().getDecorView().findViewsWithText(submit, "Submit", View.FIND_VIEWS_WITH_TEXT);
        submit.get(0).performClick();
        assertFalse(rating.isShowing());

        settings.findViewById(R.id.st_btnBackList).performClick();
        assertTrue(settings.isFinishing());
    }

    /** The rows show their names, and User agreement carries its own title and asset text. */
    @Test
    public void rowsAreNamedAndUserAgreementOpensItsText() throws Exception {
        LSettingAC settings = Robolectric.buildActivity(LSettingAC.class).setup().get();
        ListView list = settings.findViewById(R.id.list_setting);
        // A null convertView makes the adapter inflate a fresh row for each position.
        assertEquals(3, list.getAdapter().getCount());
        int[] names = {R.string.privacy, R.string.userprotocal, R.string.rate_us};
        for (int i = 0; i < names.length; i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.txtName);
            assertEquals(settings.getString(names[i]), name.getText().toString());
        }

        // Only the intent extras are checked here; the web page itself was already covered by the
        // privacy row.
        Intent page = clickRow(settings, 1);
        assertEquals(settings.getString(R.string.userprotocal), page.getStringExtra("title"));
        assertEquals(asset(settings, "user.txt"), page.getStringExtra("content"));
    }
}
