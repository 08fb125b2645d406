/*
 * Shows the VPN servers from PanelManager as a titled list dialog. onCreateView inflates the
 * layout and finds the list. onActivityCreated runs after it, copies each server's name, flag and
 * id into parallel arrays and attaches a LocationListAdapter. A tap selects that server's id and
 * asks the hosting FreeVPN activity for VPN permission.
 */
package com.cynevia.FreeVPN;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynevia.FreeVPN.api.PanelManager;
import com.cynevia.FreeVPN.api.VpnSelection;
import com.jet.vpniran.R;

import java.util.HashMap;

public class ServerChooserDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private String[] serverNames;
    private Integer[] serverIcons;
    private Integer[] serverIds;
    private ListView serverlist;
    private Intent broadcastIntent = new Intent("com.example.FreeVPN.BroadcastIntent");

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HashMap<Integer, PanelManager.VpnItem> vpnInfoList  = PanelManager.getInstance().getVpnServers();
        int length = vpnInfoList.size();
        serverNames = new String[length];
        serverIcons = new Integer[length];
        serverIds = new Integer[length];
        // Servers are read by the keys 0 to size-1, so the map's keys must be exactly that range
        // for every row to be filled.
        for (int i = 0; i < length; i++) {
            serverNames[i] = vpnInfoList.get(i).getName();
            serverIcons[i] = vpnInfoList.get(i).getFlagResId();
            serverIds[i] = vpnInfoList.get(i).getVpnId();
        }

        serverlist.setAdapter(new LocationListAdapter(getActivity(), serverNames, serverIcons));
        serverlist.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment, null, false);
        serverlist = (ListView) rootView.findViewById(R.id.list);
        getDialog().setTitle(R.string.choose_server);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The hosting activity must be FreeVPN. The position indexes the arrays in list order,
        // which matches the adapter's rows.
        dismiss();
        ((FreeVPN)getActivity()).setLocationImage(serverIcons[position]);
        VpnSelection.getInstance().select(serverIds[position], true);
        ((FreeVPN)getActivity()).requestVpnPermission();
    }
}
