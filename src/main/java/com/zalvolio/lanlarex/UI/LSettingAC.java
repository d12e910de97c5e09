/*
 * Settings screen showing the version name and a fixed three-row list: privacy, user protocol and
 * rate us. The rows come from an inline ListAdapter whose content never changes, and clicks are
 * handled by position. The first two rows load a text asset and open LWebViewAC with it, and the
 * third shows a c_3 dialog. Row positions tie the adapter's labels to the click actions, so the
 * two must change together.
 */
package com.zalvolio.lanlarex.UI;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import c.c.b.e_2;

import com.zalvolio.lanlarex.R;

import app.util.AppUtils;

import d.c.a.c_2.c_3;

import java.io.InputStream;

public class LSettingAC extends e_2 {
    private ListView allSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_l_setting_a_c);
        AppUtils.applyStatusBarStyle(this);
        ImageButton btnBack = findViewById(R.id.st_btnBackList);
        TextView lbVersion = findViewById(R.id.lbVersion);
        String verStr = AppUtils.getVersionName(this);
        // The literal prefix is joined straight to the version name with no space between them.
        lbVersion.setText("Version:" + verStr);

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LSettingAC.this.finish();
            }
        });

        allSettings = findViewById(R.id.list_setting);
        // Inline adapter with a fixed count of 3; getItem returns null and observers are ignored
        // because the rows never change.
        this.allSettings.setAdapter(new ListAdapter() {
            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused as is; every row sets both its label and its image, so
                // nothing stale survives.
                if (convertView == null) {
                    convertView = LayoutInflater.from(LSettingAC.this).inflate(R.layout.cell_list_normal, null);
                }

                ImageView img = convertView.findViewById(R.id.imageViewLogo);
                TextView lbDes = convertView.findViewById(R.id.txtName);

                // Positions 0, 1 and 2 map to privacy, user protocol and rate us, matching the
                // click handler below.
                if (position == 0) {
                    lbDes.setText(R.string.privacy);
                    img.setImageResource(R.mipmap.privacy);
                }

               if (position == 1) {
                   lbDes.setText(R.string.userprotocal);
                   img.setImageResource(R.mipmap.userprotocal);
               }

                if (position == 2) {
                    lbDes.setText(R.string.rate_us);
                    img.setImageResource(R.mipmap.rate);
                }

                return convertView;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        });

        this.allSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Builds a c_3 for this activity, calls V(3), then K with an empty a_2
                    // callback, then z(), and shows the result.
                    if (position == 2) {
                        new c_3(LSettingAC.this)
                                .V(3)
                                .K(new c_3.a_2() {
                                    @Override
                                    public void a(String s) {

                                    }
                                }).z()
                                .show();
                    }

                    else if(position == 0 || position ==1)
                {
                    // The "url" extra is a fixed string; the page text itself travels in
                    // "content".
                    Intent i = new Intent(LSettingAC.this,LWebViewAC.class);
                    i.putExtra("url", "abc");
                    // If opening or reading the asset throws, the catch swallows it and
                    // startActivity is never reached, so the tap does nothing.
                    try {
                        InputStream is =null;
                        // Position picks both the title and the asset: 0 reads privacy.txt and 1
                        // reads user.txt.
                        if(position ==0)
                        {
                            i.putExtra("title", LSettingAC.this.getResources().getString(R.string.privacy));
                            is = getAssets().open("privacy.txt");
                        }
                        if(position ==1)
                        {
                            i.putExtra("title", LSettingAC.this.getResources().getString(R.string.userprotocal));
                            is = getAssets().open("user.txt");
                        }

                        // The text read from the asset goes in the "content" extra, and the stream
                        // is closed before the next screen starts.
                        i.putExtra("content",AppUtils.readStream(is));
                        is.close();
                        startActivity(i);
                    }
                    catch(Exception e)
                    {

                    }
                }
                }
            });
    }
}
