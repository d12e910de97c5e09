package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fenrerio.ylvpncorelib.RVPNServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.function.BooleanSupplier;

/**
 * The device's part of the VPN under Robolectric, for the tests and the launcher; register
 * TunBuilderShadow and VpnServiceShadow with @Config(shadows = ...).
 */
public final class VpnHost {

    private VpnHost() {
    }

    /** The user gave VPN consent before: VpnService.prepare returns null. */
    public static void grantConsent() {
        ShadowVpnService.setPrepareResult(null);
    }

    /** The user allows the VPN in the consent screen that activity opened for a result. */
    public static void acceptConsent(Activity activity) {
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent == null) {
            throw new AssertionError("no consent screen was opened");
        }
        grantConsent();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    }

    /** Creates and starts the VPN service the app asked for with startService, as a device does. */
    public static RVPNServer startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("the app asked for no service");
        }
        return Robolectric.buildService(RVPNServer.class, intent).create().startCommand(0, 1).get();
    }

    /** The tun of the last VPN set up, null if none was. */
    public static Tun tun() {
        return TunBuilderShadow.last == null ? null : TunBuilderShadow.last.tun;
    }

    /** Runs the main looper until condition holds; fails after timeoutMs. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
