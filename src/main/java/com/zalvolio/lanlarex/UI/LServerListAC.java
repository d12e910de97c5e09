/*
 * Server picker. onCreate reads the "servers" parcelable list from the launching intent and shows
 * it with ServerListAdapter. A tap marks only that server selected, tells the static listener and
 * closes the screen, while the back button only reports to the listener. The listener is static,
 * so it is set through setListener before the screen opens and is shared by every instance.
 */
package com.zalvolio.lanlarex.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import c.c.b.e_2;

import com.zalvolio.lanlarex.R;

import adapter.ServerListAdapter;
import app.util.AppUtils;
import app.util.ServerItem;

import java.util.ArrayList;

public class LServerListAC extends e_2 {

    private ListView listView = null;
    private ArrayList<ServerItem> servers = null;

    public interface ServerSelectionListener {
        void onServerSelected(ServerItem server);

        void onBack(final LServerListAC activity);
    }

    public static  ServerSelectionListener listener;

    private void initViews()
    {
        ImageButton button = findViewById(R.id.btnBackList);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The screen does not finish itself here; closing on back is left to the
                // listener's onBack.
                if (listener != null)
                {
                    listener.onBack(LServerListAC.this);
                }
            }
        });


        this.listView = findViewById(R.id.listView);
        final ServerListAdapter adapter = new ServerListAdapter(this, R.layout.cell_list, servers);
        listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clearing first keeps exactly one item with selected set to 1, e.g. tapping row 2
                // after row 0 leaves only row 2 set.
                clearSelection();
                ServerItem s = servers.get(position);
                s.selected = 1;
                adapter.notifyDataSetChanged();

                if (listener != null) {
                    listener.onServerSelected(s);
                }

                // The listener hears of the choice before the screen closes.
                LServerListAC.this.finish();
            }
        });
    }


    public static void setListener(ServerSelectionListener serverSelectionListener) {
        listener = serverSelectionListener;
    }


    public void clearSelection()
    {
        for (int i=0; i<servers.size(); i++)
        {
            ServerItem s = servers.get(i);
            s.selected = 0;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_l_server_list_a_c);

        Intent i = this.getIntent();
        // Must come before initViews, since the adapter and the click handler both use this list.
        servers = i.getParcelableArrayListExtra("servers");

        initViews();
        AppUtils.applyStatusBarStyle(this);

    }
}
