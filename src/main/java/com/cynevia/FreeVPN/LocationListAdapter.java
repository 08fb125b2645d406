/*
 * Fills server-list rows from parallel name and icon arrays. getView inflates a location_list_item
 * layout for each row and sets its text and, when given, its image.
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

public class LocationListAdapter  extends ArrayAdapter<String> {
        private final Activity activity;
        private final String[] names;
        private final Integer[] icons;

        public LocationListAdapter(Activity activity, String[] names, Integer[] icons) {
            // Rows don't use the layout passed to ArrayAdapter, because getView inflates its own.
            super(activity, R.layout.drawer_list_item, names);
            this.activity = activity;
            this.names = names;
            this.icons = icons;
        }

        /**
         * A new row is inflated on every call. Both arrays are indexed by position, so icons must
         * be at least as long as names.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.location_list_item, null, true);
            TextView txtName = (TextView) rowView.findViewById(R.id.txt);
            ImageView imageIcon = (ImageView) rowView.findViewById(R.id.img);

            txtName.setText(names[position]);
            if (icons[position] > 0) {
                // Keep the layout's image when no icon resource is given
                imageIcon.setImageResource(icons[position]);
            }
            return rowView;
        }
    }
