/*
 * Binds a list of ServerItem records to the rows of a list view, inflating one layout per row.
 * getView gets each item through getItem, so it reads the list handed to the ArrayAdapter
 * constructor. It then maps the item's fields onto the name and description text, a selection
 * icon, a speed icon chosen from the ping, and a flag or VIP icon.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvolio.lanlarex.R;

import app.util.AppUtils;
import app.util.ServerItem;

import java.util.ArrayList;

public class ServerListAdapter extends ArrayAdapter {


    /**
     * Layout resource inflated for every row; it must contain each view id that getView looks up.
     */
    private int layoutResId;

    private ArrayList<ServerItem> items = new ArrayList<ServerItem>();

    private ServerListAdapter self;
    public ServerListAdapter(@NonNull Context context, int layoutResId, ArrayList<ServerItem> items) {
        super(context, layoutResId, items);

        this.layoutResId = layoutResId;
        this.items = items;
        this.self = this;
    }

    public void setItems(ArrayList<ServerItem> items) {
        this.items = items;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        convertView = LayoutInflater.from(getContext()).inflate(layoutResId,null);

        // If any step below throws, the exception is swallowed and the row is returned with only
        // what was set before the failure.
        try {

            ServerItem item = (ServerItem) getItem(position);
            ImageView imgFlag = convertView.findViewById(R.id.imageViewLogo);
            TextView txtName  = convertView.findViewById(R.id.txtName);
            TextView txtDes = convertView.findViewById(R.id.txtDes);
            txtDes.setText(item.description);
            ImageView imgSelect = convertView.findViewById(R.id.btnSelect);
            if (item.selected == 1) {
                imgSelect.setImageResource(R.mipmap.select);
            } else {
                imgSelect.setImageResource(R.mipmap.unselect);
            }

            ImageView imgSpeed = convertView.findViewById(R.id.imageSpeed);
            // Ping picks one of four icons: 0 has its own, then below 200, below 400 and the rest.
            // For example, 250 shows speed_2, and a negative value falls into the below-200
            // bucket.
            int ping = item.ping;
            if (ping == 0) {
                imgSpeed.setImageResource(R.mipmap.speed_0);
            } else if (ping < 200) {
                imgSpeed.setImageResource(R.mipmap.speed_1);
            } else if (ping < 400) {
                imgSpeed.setImageResource(R.mipmap.speed_2);
            } else {
                imgSpeed.setImageResource(R.mipmap.speed_3);
            }


            // The flag is looked up by the lower-cased country code; when vip is 1 it is then
            // replaced by the VIP icon.
            int id = AppUtils.getMipmapId(getContext(), item.countryCode.toLowerCase());
            imgFlag.setImageResource(id);

            if (item.vip == 1) {
                imgFlag.setImageResource(R.mipmap.ic_vip);
            }

            txtName.setText(item.name);
        }catch (Exception e) {

        }

        return convertView;
    }
}
