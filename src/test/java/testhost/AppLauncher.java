/*
 * Unlike the other tests, this one asserts nothing beyond waiting for the server list. It is a
 * manual launch that starts both loopback servers and points ServerManager at the backend before
 * MainActivity is built. It prints the labels and the server list to stdout and writes a PNG of
 * the drawn window under target.
 */
package testhost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zalvolio.lanlarex.MainActivity;
import com.zalvolio.lanlarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.util.ServerItem;
import app.util.ServerManager;
import backend.BackendServer;
import vpnserver.VpnServer;

/**
 * Starts the app as its host would: the backend and VPN server replacements on loopback, then
 * MainActivity under Robolectric; prints what the main screen shows and saves a screenshot.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl reports.
        BackendServer backend = new BackendServer(0).start();
        VpnServer vpnServer = new VpnServer().start();
        // Set before the activity is built, so its server fetch goes to the local backend.
        ServerManager.baseUrl = backend.baseUrl();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper until at least one server is listed, and fails after 5000 ms.
        VpnHost.await("the server list", 5000, () -> !main.servers.isEmpty());

        System.out.println("Server:  " + text(main, R.id.btnServer));
        System.out.println("Status:  " + text(main, R.id.lbStatus));
        System.out.println("Time:    " + text(main, R.id.lbTime));
        for (ServerItem s : main.servers) {
            // Only vip == 1 is marked; other values print no tag.
            System.out.println("  " + s.name + " - " + s.description + (s.vip == 1 ? " [VIP]" : ""));
        }

        View root = main.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size and draws real pixels, since the class
        // runs in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        // Servers are stopped in the reverse order of their start.
        vpnServer.stop();
        backend.stop();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
