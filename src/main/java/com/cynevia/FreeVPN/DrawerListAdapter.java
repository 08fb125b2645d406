/*
 * Builds list rows from two parallel arrays. It shows names[i] as text and icons[i] as an image
 * resource in an inflated drawer_list_item layout. ArrayAdapter takes the row count from names,
 * and getView fills each row.
 */
package com.cynevia.FreeVPN;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jet.vpniran.R;

public class DrawerListAdapter extends ArrayAdapter<String> {
        private final Activity activity;
        private final String[] names;
        private final Integer[] icons;

        /**
         * icons must hold at least as many entries as names, since getView indexes both by the
         * same position.
         */
        public DrawerListAdapter(Activity activity, String[] names, Integer[] icons) {
            super(activity, R.layout.drawer_list_item, names);
            this.activity = activity;
            this.names = names;
            this.icons = icons;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // A new row is inflated on every call and the recycled view passed in is not reused.
            View rowView = inflater.inflate(R.layout.drawer_list_item, null, true);
            TextView txtName = (TextView) rowView.findViewById(R.id.txt);
            ImageView imageIcon = (ImageView) rowView.findViewById(R.id.img);

            txtName.setText(names[position]);
            imageIcon.setImageResource(icons[position]);
            return rowView;
        }
}
