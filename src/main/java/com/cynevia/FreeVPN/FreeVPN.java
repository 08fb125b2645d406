/*
 * Main activity that shows the chosen server's flag, runs the tunnel from one button and follows
 * the service's state broadcasts. onCreate wires the views and the drawer, registers the receiver,
 * hands this activity to the PanelManager and VpnSelection singletons, restores the saved choice
 * and starts the panel fetch. A connect tap asks for VPN consent, and a granted consent goes on to
 * VpnSelection.connect. prepareVpnConfig packs a server set into intent extras and starts
 * FreeVPNService. The connected flag changes only through broadcasts 2 and 3, so the button text
 * follows the service rather than the taps.
 */
package com.cynevia.FreeVPN;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cynevia.FreeVPN.api.PanelManager;
import com.cynevia.FreeVPN.api.VpnSelection;
import com.jet.vpniran.R;

/**
 * The main screen: the chosen server's flag, the connect button and the drawer.
 */
public class FreeVPN extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView locationImage;
    private Button connectButton;
    /**
     * Set by broadcast 2, cleared by broadcast 3, and read by onClick to choose between stopping
     * the service and connecting.
     */
    private boolean connected = false;

    /**
     * FreeVPNService's states: 2 connected, 3 stopped, 4 stopped by a conflicting app, 5 gave up.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without BROADCAST_TAG reads as 0 and matches no case, so it is ignored;
            // states 4 and 5 leave connected and the button text as they were.
            switch (intent.getIntExtra("BROADCAST_TAG", 0)) {
                case 2:
                    connected = true;
                    connectButton.setText(R.string.disconnect);
                    break;
                case 3:
                    connected = false;
                    showConnectButton();
                    break;
                case 4:
                    Toast.makeText(FreeVPN.this, R.string.disallow_app_run, Toast.LENGTH_LONG).show();
                    break;
                case 5:
                    showConnectionFailedDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        locationImage = (ImageView) findViewById(R.id.location);
        locationImage.setOnClickListener(this);
        connectButton = (Button) findViewById(R.id.connect);
        connectButton.setOnClickListener(this);
        ListView drawer = (ListView) findViewById(R.id.drawer);
        // Labels and icons pair up by index, and onItemClick relies on that order: position 0 is
        // share and any other position is rate.
        drawer.setAdapter(new DrawerListAdapter(this, new String[]{getString(R.string.share), getString(R.string.rate)},
                new Integer[]{android.R.drawable.ic_menu_share, android.R.drawable.btn_star_big_on}));
        drawer.setOnItemClickListener(this);
        // Registered here and unregistered in onDestroy, so broadcasts reach this screen only
        // while the activity exists.
        registerReceiver(stateReceiver, new IntentFilter("com.example.FreeVPN.BroadcastIntent"));

        PanelManager.getInstance().setActivity(this);
        VpnSelection.getInstance().setActivity(this);
        VpnSelection.getInstance().loadSavedSelection();
        PanelManager.getInstance().fetchPanelInfo(true);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // A tap on the flag always opens the chooser; any other tap is the connect button, which
        // stops the service when connected and otherwise needs a network before it asks for
        // consent.
        if (view == locationImage) {
            new ServerChooserDialog().show(getFragmentManager(), "ServerChooserDialog");
        } else if (connected) {
            // connected stays true here; only a state 3 broadcast from the service clears it.
            stopService(new Intent(this, FreeVPNService.class));
        } else if (!PanelManager.getInstance().isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
        } else {
            requestVpnPermission();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, PanelManager.getInstance().getDownloadUrl());
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } else {
            // Every drawer position other than 0 opens the store.
            PanelManager.getInstance().openStore();
        }
    }

    public void requestVpnPermission() {
        connectButton.setText(R.string.connecting);
        // prepare returns null when the app already holds VPN consent; the direct call with
        // RESULT_OK then takes the same path as a granted consent dialog.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, and any result other than RESULT_OK, such as a
        // dismissed consent dialog, puts the Connect label back.
        if (resultCode == RESULT_OK) {
            VpnSelection.getInstance().connect();
        } else {
            showConnectButton();
        }
    }

    public void prepareVpnConfig(String tunConfig, String aesCryptoKey, String aesCryptoIV, int nVpnServerCount,
                                 String[] aVpnServerAddress, int[] aVpnServerPort, int[] aVpnServerProbability) {
        // Each extra key is the package name plus a suffix, so for package p the tunnel config
        // travels as p.TUN_CONFIG.
        String prefix = getPackageName();
        Intent intent = new Intent(this, FreeVPNService.class);
        intent.putExtra(prefix + ".TUN_CONFIG", tunConfig);
        intent.putExtra(prefix + ".AES_CRYPTO_KEY", aesCryptoKey);
        intent.putExtra(prefix + ".AES_CRYPTO_IV", aesCryptoIV);
        intent.putExtra(prefix + ".ADDRESS_LEN", nVpnServerCount);
        intent.putExtra(prefix + ".ADDRESS_LIST", aVpnServerAddress);
        intent.putExtra(prefix + ".PORT_LIST", aVpnServerPort);
        intent.putExtra(prefix + ".PROB_LIST", aVpnServerProbability);
        startService(intent);
    }

    public void setLocationImage(int flagResId) {
        // Keep the layout's image when no flag resource is given
        if (flagResId > 0) {
            locationImage.setImageResource(flagResId);
        }
    }

    public void showLocationTooltip() {
        Toast.makeText(this, R.string.location_tooltip, Toast.LENGTH_LONG).show();
    }

    public void showConnectButton() {
        connectButton.setText(R.string.connect);
    }

    public void showConnectionFailedDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(R.string.connection_fail)
                .setPositiveButton(R.string.five_stars_tips_ok, null)
                .show();
    }

    /**
     * Returns true as soon as one package from the conflicting_apps array is installed.
     * NameNotFoundException means that package is absent, so the loop moves on, and an empty array
     * gives false. The method is static and uses the application context, so
     * FreeVPNApplication.onCreate must have run first.
     */
    public static boolean isConflictingAppInstalled() {
        Context context = FreeVPNApplication.getContext();
        for (String pkg : context.getResources().getStringArray(R.array.conflicting_apps)) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }
}
