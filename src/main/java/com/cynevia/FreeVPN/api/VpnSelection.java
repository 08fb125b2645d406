/*
 * Holds the process-wide selected server id and asks the "connect" API for tunnel parameters,
 * which it passes to the FreeVPN activity. PanelManager reads and sets the selection after each
 * panel load. select can save the choice with a timestamp, and loadSavedSelection restores it only
 * within an hour. setActivity must come first, since both callbacks cast the stored activity to
 * FreeVPN. Consecutive network failures are counted so that repeated failures escalate from a
 * toast to a dialog.
 */
package com.cynevia.FreeVPN.api;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.cynevia.FreeVPN.FreeVPN;
import com.cynevia.FreeVPN.Prefs;
import com.cynevia.FreeVPN.device.DeviceInfo;
import com.google.firebase.crash.FirebaseCrash;
import com.jet.vpniran.R;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

public class VpnSelection {

    private static VpnSelection instance = new VpnSelection();
    private Activity activity;
    /**
     * -1 means nothing is selected; connect then leaves out vpn_id.
     */
    private int selectedVpnId = -1;
    /**
     * Counts consecutive network failures of connect; it resets on any successful HTTP response
     * and after the failure dialog is shown.
     */
    private int failCount = 0;

    private VpnSelection() {

    }

    public static VpnSelection getInstance() {
        return VpnSelection.instance;
    }

    /**
     * Always updates the in-memory id. With bSave set, it also saves the id and the current epoch
     * seconds so loadSavedSelection can check the choice's age.
     */
    public void select(int vpnId, boolean bSave) {
        this.selectedVpnId = vpnId;
        if (bSave) {
            Prefs.getInstance().put("CHOOSE_VPN_ID", Integer.toString(vpnId));
            Prefs.getInstance().put("CHOOSE_VPN_ID_TIME", Long.toString(System.currentTimeMillis() / 1000L));
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getSelectedVpnId() {
        return this.selectedVpnId;
    }

    /**
     * Restores a saved id only if it was saved less than 3600 seconds ago. For example, saved at
     * 1000 and now 4000 gives 3000 and is restored; now 5000 gives 4000 and is ignored.
     * Non-numeric values are printed and ignored, leaving the selection unchanged.
     */
    public void loadSavedSelection() {
        String vpnIdStr = Prefs.getInstance().get("CHOOSE_VPN_ID");
        String vpnIdTimeStr = Prefs.getInstance().get("CHOOSE_VPN_ID_TIME");
        if (vpnIdStr == "" || vpnIdTimeStr == "") {
            return;
        }

        try {
            int vpnId = Integer.parseInt(vpnIdStr);
            int vpnIdTime = Integer.parseInt(vpnIdTimeStr);

            if (System.currentTimeMillis() / 1000L - vpnIdTime < 3600) {
                this.selectedVpnId = vpnId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connect() {
        RequestParams params = new RequestParams();
        params.put("uuid", DeviceInfo.getUuid());
        // Ids of 0 or below, including the -1 "none" value, are not sent.
        if (selectedVpnId > 0) {
            params.put("vpn_id", selectedVpnId);
        }

        ApiClient.post("connect", params, true, new HttpCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("HttpsConnect", Integer.toString(statusCode));
                Log.e("HttpsConnect", String.valueOf(response.names()));
                try {
                    boolean succ = response.getBoolean("succ");
                    if (succ == true) {
                        String tunConfig = response.getString("tun_config");
                        String aesCryptoKey = response.getString("aes_crypto_key");
                        String aesCryptoIV = response.getString("aes_crypto_iv");
                        JSONArray JVpnServerInfo = response.getJSONArray("vpn_server_info");
                        // The three arrays are parallel: index i holds the address, port and
                        // "prob" weight of the same server entry.
                        int nVpnServerCount = JVpnServerInfo.length();
                        String[] aVpnServerAddress = new String[nVpnServerCount];
                        int[] aVpnServerPort = new int[nVpnServerCount];
                        int[] aVpnServerProbability = new int[nVpnServerCount];
                        for (int i = 0; i < nVpnServerCount; i++) {
                            JSONObject cur_server = JVpnServerInfo.getJSONObject(i);
                            aVpnServerAddress[i] = cur_server.getString("address");
                            aVpnServerPort[i] = cur_server.getInt("port");
                            aVpnServerProbability[i] = cur_server.getInt("prob");
                        }
                        // A usable response ends the failure streak before the config is handed to
                        // the activity.
                        failCount = 0;
                        ((FreeVPN) activity).prepareVpnConfig(tunConfig, aesCryptoKey, aesCryptoIV, nVpnServerCount, aVpnServerAddress, aVpnServerPort, aVpnServerProbability);
                    } else {
                        ((FreeVPN) activity).showConnectButton();
                        // The server refused the request: the connect button comes back and the
                        // reason is toasted.
                        String reason = response.getString("reason");
                        Toast.makeText(activity.getApplicationContext(), reason, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    ((FreeVPN) activity).showConnectButton();
                    // Any missing key or wrong type also restores the button, but unlike onFailure
                    // it does not count as a failure.
                    Log.e("HttpsConnect", e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                ((FreeVPN) activity).showConnectButton();
                // The first two consecutive failures show a toast. The third shows the dialog and
                // resets the count, so the cycle starts over.
                failCount++;
                if (failCount >= 3) {
                    ((FreeVPN) activity).showConnectionFailedDialog();
                    failCount = 0;
                } else {
                    Toast.makeText(activity, activity.getResources().getText(R.string.connection_fail), Toast.LENGTH_LONG).show();
                }
                FirebaseCrash.log("HttpsConnect code:" + statusCode);
                FirebaseCrash.report(new Exception(throwable));
            }
        });
    }
}
