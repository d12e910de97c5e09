/*
 * Drives the main screen. It initialises the user data and billing singletons, restores purchases,
 * sets up VpnManager's notification and status callback, registers one rewarded video ad and
 * fetches the server list on a background thread. Buttons open the server list after measuring
 * each server's latency off the main thread, start or stop the VPN, show the rewarded ad, and open
 * the pay and settings screens. The chosen server is kept in currentServer, and connect hands
 * VpnManager the session end from sessionEnd before starting. Status changes, earned time and
 * resumes all end in showTime, which shows either the VIP expiry date or the time left.
 */
package com.zalvolio.lanlarex;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import c.c.b.e_2;

import com.fenrerio.ylvpncorelib.RVPNServer;
import com.zalvolio.lanlarex.UI.LPayAC;
import com.zalvolio.lanlarex.UI.LServerListAC;
import com.zalvolio.lanlarex.UI.LSettingAC;

import ad.manager.AdConfig;
import ad.manager.AdEventListener;
import ad.manager.AdManager;
import ad.manager.AdProvider;
import app.util.Credentials;
import app.util.ServerItem;
import app.util.ServerManager;
import app.util.UserDataManager;
import app.util.billing.BillingManager;
import vpn.proxy.VpnManager;
import vpn.proxy.VpnStatusListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Main screen: the chosen server, the VPN status and the time left; sets the app's parts going.
 */
public class MainActivity extends e_2 {

    /**
     * Assigned at the start of onCreate, before any other setup runs.
     */
    public static MainActivity instance;
    public static String rewardedUnitId = "<REWARDED_UNIT_ID>";
    /**
     * The background fetch replaces this list on the main thread. It stays empty until then, and
     * stays empty if the fetch fails, since fetchServerList returns an empty list on error.
     */
    public ArrayList<ServerItem> servers = new ArrayList<>();
    /**
     * Null until a server is picked, either the first fetched server or one chosen on the list
     * screen; connect does nothing while it is null.
     */
    public ServerItem currentServer;
    private TextView lbStatus;
    private TextView lbTime;
    private Button btnServer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        lbStatus = findViewById(R.id.lbStatus);
        lbTime = findViewById(R.id.lbTime);
        btnServer = findViewById(R.id.btnServer);

        // User data is set up before showStatus and showTime below, which read the user's VIP time
        // and remaining time from it.
        UserDataManager.getInstance().init(this);
        BillingManager.getInstance().init(this);
        BillingManager.getInstance().restorePurchases();

        VpnManager vpn = VpnManager.getInstance();
        vpn.attach(MainActivity.class, this);
        vpn.notificationIcon = Icon.createWithResource(this, R.mipmap.noti);
        vpn.notificationBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        vpn.statusText = getString(R.string.app_name);
        // The callback may arrive off the main thread, so each status is posted with runOnUiThread
        // before it touches the labels.
        vpn.setStatusListener(new VpnStatusListener() {
            @Override
            public void onStatusChanged(final RVPNServer.VpnStatus status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStatus(status);
                    }
                });
            }
        });
        // Shows the current state at once: with no server attached to VpnManager yet the screen
        // reads as not connected, otherwise it shows that server's own status.
        showStatus(vpn.server == null ? RVPNServer.VpnStatus.VPNStatu_No_Connect : vpn.server.status);
        showTime();
        initAds();

        // Fetching the server list is network I/O, which Android does not allow on the main
        // thread. The result is posted back, so servers and the button are only touched on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ServerItem> list = ServerManager.getInstance(MainActivity.this).fetchServerList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        servers = list;
                        // The first server is picked only when none is chosen yet, so an earlier
                        // pick is kept; an empty list leaves nothing selected.
                        if (currentServer == null && servers.size() > 0) {
                            selectServer(servers.get(0));
                        }
                    }
                });
            }
        }).start();

        btnServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openServerList();
            }
        });
        findViewById(R.id.btnConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        findViewById(R.id.btnDisconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnManager.getInstance().stop(null);
            }
        });
        findViewById(R.id.btnFreeTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardedAd();
            }
        });
        findViewById(R.id.btnVip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LPayAC.class));
            }
        });
        findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LSettingAC.class));
            }
        });
    }

    private void initAds() {
        // The SDK is initialised before the rewarded unit is registered and requested; the video
        // placement set here is the one showRewardedAd shows later.
        AdManager.getInstance().initialize(this, null, Credentials.APP_ID, Credentials.APP_KEY);
        AdConfig rewarded = new AdConfig();
        rewarded.unitId = rewardedUnitId;
        rewarded.adType = AdManager.AdType.Ad_Type_Video;
        rewarded.platform = AdManager.AdPlatform.Ad_Platform_Google;
        rewarded.mode = AdManager.positionVideoNormal;
        ArrayList<AdConfig> items = new ArrayList<>();
        items.add(rewarded);
        AdManager.getInstance().loadItems(items, this);
        requestAds();
    }

    /**
     * requestAds blocks while it waits for the loads, so it runs off the main thread.
     */
    private void requestAds() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().requestAds(null, AdManager.positionVideoNormal, AdManager.AdType.Ad_Type_Video);
            }
        }).start();
    }

    private void showRewardedAd() {
        AdManager.getInstance().showAd(this, AdManager.positionVideoNormal, AdManager.AdType.Ad_Type_Video, new AdEventListener() {
            @Override
            public void onRewarded() {
                UserDataManager data = UserDataManager.getInstance();
                // Time is added only when canRefresh allows it, and only then is VpnManager's
                // session end refreshed; the label is redrawn either way.
                if (data.canRefresh(MainActivity.this)) {
                    data.addFourHours(MainActivity.this);
                    VpnManager.getInstance().setSessionStart(sessionEnd());
                }
                showTime();
            }

            @Override
            public void onDismissed() {
                // A shown ad cannot be shown again, so a new one is requested after each dismissal
                // and after each failure. This keeps one ready for the next tap.
                requestAds();
            }

            @Override
            public void onLoaded(AdProvider provider) {
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onShown(AdProvider provider) {
            }

            @Override
            public void onFailed(AdProvider provider, String error) {
                requestAds();
            }

            @Override
            public void onClicked(AdProvider provider) {
            }
        }, null);
    }

    private void openServerList() {
        // Keeps the current list reference, so the latency loop and the list screen work on the
        // same items even if a later fetch replaces servers.
        final ArrayList<ServerItem> list = servers;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Latency is measured for each server in turn from its address and flags, so the
                // list screen opens only after the last measurement.
                RVPNServer meter = new RVPNServer();
                for (ServerItem item : list) {
                    item.ping = meter.measureLatency(item.address, item.flags);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is set on LServerListAC before the screen starts. Picking a
                        // server calls selectServer here, and going back finishes the list screen.
                        LServerListAC.setListener(new LServerListAC.ServerSelectionListener() {
                            @Override
                            public void onServerSelected(ServerItem server) {
                                selectServer(server);
                            }

                            @Override
                            public void onBack(LServerListAC activity) {
                                activity.finish();
                            }
                        });
                        Intent intent = new Intent(MainActivity.this, LServerListAC.class);
                        // The items, with the pings just measured, go to the list screen as a
                        // parcelable extra under the key servers.
                        intent.putParcelableArrayListExtra("servers", list);
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }

    private void selectServer(ServerItem server) {
        currentServer = server;
        // Each item whose server field equals the chosen one is marked 1 and every other item 0,
        // so items that share the same server value are all marked.
        for (ServerItem item : servers) {
            item.selected = item.server.equals(server.server) ? 1 : 0;
        }
        btnServer.setText(server.name);
    }

    private boolean isVipUser() {
        return UserDataManager.getInstance().hasVipTime(this);
    }

    /** A session ends at the user's end time, or at the VIP expiry for a VIP user. */
    private int sessionEnd() {
        UserDataManager data = UserDataManager.getInstance();
        return isVipUser() ? data.getVipExpireTime(this) : data.getEndTime(this);
    }

    /** A VIP server connects only for a user with VIP time. */
    private void connect() {
        ServerItem server = currentServer;
        if (server == null) {
            return;
        }
        // A VIP server for a user without VIP time opens the pay screen instead of connecting;
        // servers whose vip is not 1 connect for anyone.
        if (server.vip == 1 && !isVipUser()) {
            startActivity(new Intent(this, LPayAC.class));
            return;
        }
        // The session end is handed over before start. The server's address, its type in flags and
        // its server value then go to start together.
        VpnManager.getInstance().setSessionStart(sessionEnd());
        VpnManager.getInstance().start(this, server.address, 200, server.flags, server.server);
    }

    private void showStatus(RVPNServer.VpnStatus status) {
        String text;
        // Any status not listed here reads as Connection failed.
        switch (status) {
            case VPNStatu_No_Connecting:
                text = "Connecting";
                break;
            case VPNStatu_Connected:
                text = "Connected";
                break;
            case VPNStatu_DisConnected:
                text = "Disconnected";
                break;
            case VPNStatu_No_Connect:
                text = "Not connected";
                break;
            default:
                text = "Connection failed";
        }
        lbStatus.setText(text);
        // The time label is redrawn with every status change.
        showTime();
    }

    private void showTime() {
        if (isVipUser()) {
            // The expiry is in epoch seconds and Date wants milliseconds. Using 1000L makes the
            // product a long, because seconds times 1000 as an int would overflow.
            Date expiry = new Date(UserDataManager.getInstance().getVipExpireTime(this) * 1000L);
            lbTime.setText("VIP until " + new SimpleDateFormat("MMM/dd/yyyy").format(expiry));
            return;
        }
        int left = UserDataManager.getInstance().getRemainingTime(this);
        // Splits seconds into hours, minutes and seconds: 3725 gives 3725/3600 = 1, 3725/60 % 60 =
        // 2 and 3725 % 60 = 5, shown as 01:02:05. Hours are not capped at 24.
        lbTime.setText(String.format("Time left %02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on to VpnManager as well as to the base class.
        VpnManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on resume so that changes made while another screen was open show up.
        showTime();
        // The ad manager is given this activity's resume, pause and destroy. The ad tests show a
        // banner holds its reports while paused and stops reporting once destroyed.
        AdManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.getInstance().onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.getInstance().onDestroy(this);
    }
}
