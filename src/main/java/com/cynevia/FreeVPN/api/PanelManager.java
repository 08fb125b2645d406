/*
 * Fetches this device's panel from the "panel" API and keeps the returned account flags, download
 * link and server list in a process-wide singleton. It then drives UI follow-ups on the attached
 * activity: the update check, the rating prompt, tips, the flag image and the location tooltip.
 * setActivity must be called with the FreeVPN activity before fetchPanelInfo, because the
 * callbacks cast the stored activity to it. A good response is cached in Prefs under "PanelInfo"
 * and replayed through the same success path when a later request fails. The selected server is
 * shared with VpnSelection, which holds the chosen vpn id.
 */
package com.cynevia.FreeVPN.api;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.cynevia.FreeVPN.FreeVPN;
import com.cynevia.FreeVPN.Prefs;
import com.cynevia.FreeVPN.device.DeviceInfo;
import com.cynevia.FreeVPN.auto_update.UpdateLauncher;
import com.google.firebase.crash.FirebaseCrash;
import com.jet.vpniran.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelManager {
    /**
     * Eagerly created singleton, so every caller of getInstance shares the fields below.
     */
    private static PanelManager instance = new PanelManager();
    /**
     * Used for dialogs, toasts and store intents, and cast to FreeVPN in the response handlers; it
     * is null until setActivity runs.
     */
    private Activity activity;
    private String downloadUrl = "";
    private boolean isVip;
    private int deadTime;
    private boolean showAd = true;
    private boolean updateCheck = false;
    private boolean showCommentTip = false;
    /**
     * Keyed by the panel "id", not by vpnId; a new map replaces this one on each successful panel
     * response.
     */
    private HashMap<Integer, VpnItem> vpnServers = new HashMap<>();
    /**
     * One server as shown in the list: panel id, the vpnId sent to the connect API, a display name
     * and a flag drawable.
     */
    public class VpnItem {
        private Integer id;
        private Integer vpnId;
        private Integer flagResId;
        private String name;

        public VpnItem(Integer id, Integer vpnId, String name, String iconName) {
            this.id = id;
            this.name = name;
            this.vpnId = vpnId;
            flagResId = flagResources.get(iconName);
            // Icon names missing from flagResources fall back to -1, so callers must treat -1 as
            // "no flag image".
            if (flagResId == null) {
                this.flagResId = -1;
            }
        }

        public Integer getFlagResId() {
            return flagResId;
        }

        public Integer getVpnId() {
            return vpnId;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Maps icon names sent by the server to bundled drawables; VpnItem resolves its flag through
     * this table.
     */
    private static final Map<String, Integer> flagResources = new HashMap<>();
    static {
        flagResources.put("united_states_flag", R.drawable.united_states_flag);
        flagResources.put("japan_flag", R.drawable.japan_flag);
        flagResources.put("united_kingdom_flag", R.drawable.united_kingdom_flag);
        flagResources.put("singapore_flag", R.drawable.singapore_flag);
        flagResources.put("germany_flag", R.drawable.germany_flag);
        flagResources.put("australia_flag", R.drawable.australia_flag);
        flagResources.put("canada_flag",R.drawable.canada_flag);
        flagResources.put("china_flag", R.drawable.china_flag);
        flagResources.put("france_flag", R.drawable.france_flag);
        flagResources.put("hong_kong_flag", R.drawable.hong_kong_flag);
        flagResources.put("india_flag", R.drawable.india_flag);
        flagResources.put("netherlands_flag", R.drawable.netherlands_flag);
        flagResources.put("taiwan_flag", R.drawable.taiwan_flag);
    }

    private PanelManager() {
    }

    /**
     * Scans the values linearly and matches on vpnId, not on the map key; returns null if nothing
     * matches, and if several match, which one wins depends on HashMap iteration order.
     */
    public static VpnItem findVpnServer(HashMap<Integer, VpnItem> vpnServers, int vpnId) {
        for (VpnItem vpnServer: vpnServers.values()) {
            if (vpnServer.getVpnId() == vpnId) {
                return vpnServer;
            }
        }
        return null;
    }

    public static PanelManager getInstance() {
        return PanelManager.instance;
    }

    /**
     * Shows a server-supplied message whose only button just closes it; it is skipped while the
     * activity is finishing, so no window is attached to a dying activity.
     */
    private void showTips(String strTips) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setMessage(strTips);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.five_stars_tips_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        if (!this.activity.isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Builds a tag such as "en-US" from the default locale; if the locale has no country, the tag
     * ends in "-", e.g. "en-".
     */
    public static String getLocaleTag() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * On OK, opens the store listing and reports to the "comment" endpoint with the device uuid
     * through an empty callback, so the result is ignored; "later" only closes the dialog.
     */
    private void showCommentPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setMessage(R.string.five_stars_tips);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.five_stars_tips_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStore();

                RequestParams params = new RequestParams();
                params.put("uuid", DeviceInfo.getUuid());

                ApiClient.post("comment", params, true, new HttpCallback() {});
            }
        });
        builder.setNegativeButton(R.string.five_stars_tips_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        if (!this.activity.isFinishing()) {
            builder.create().show();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends uuid, locale tag, country and login flag; the results arrive later in the callback, so
     * the getters return earlier values until then.
     */
    public void fetchPanelInfo(boolean isLogin) {
        RequestParams params = new RequestParams();
        params.put("uuid", DeviceInfo.getUuid());
        params.put("language", getLocaleTag());
        params.put("locate", Locale.getDefault().getCountry());
        params.put("is_login", isLogin);

        ApiClient.post("panel", params, true, new HttpCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("PanelInfo", Integer.toString(statusCode));
                Log.e("PanelInfo", response.toString());
                try {
                    boolean succ = response.getBoolean("succ");
                    if (succ == true) {
                        // getBoolean, getInt and getString throw JSONException when a key is
                        // missing, which stops the rest of this block: fields already assigned
                        // keep their new values and the later ones keep their old values.
                        isVip = response.getBoolean("is_vip");
                        deadTime = response.getInt("deadtime");
                        showAd = response.getBoolean("is_show_ad");
                        updateCheck = response.getBoolean("update_checker");
                        showCommentTip = response.getBoolean("show_comment_tip");
                        // The update check and the rating prompt run before the server list is
                        // parsed, so they still fire if a later key is missing.
                        if (updateCheck == true) {
                            UpdateLauncher.check(activity);
                        }

                        if (showCommentTip == true) {
                            showCommentPrompt();
                        }
                        downloadUrl = response.getString("download_url");
                        JSONArray JVpnsInfo = response.getJSONArray("vpn_list");
                        vpnServers = new HashMap<>();
                        for (int i = 0; i < JVpnsInfo.length(); i++) {
                            JSONObject curItem = JVpnsInfo.getJSONObject(i);
                            Integer id = curItem.getInt("id");
                            Integer vpnId = curItem.getInt("vpn_id");
                            String name = curItem.getString("name");
                            String flagName = curItem.getString("icon_name");
                            vpnServers.put(id, new VpnItem(id, vpnId, name, flagName));
                        }

                        // select server
                        if (vpnServers.size() > 0) {
                            // Keeps the current selection when its vpnId is still in the new list;
                            // otherwise the fallback below picks a server.
                            int selectedId = VpnSelection.getInstance().getSelectedVpnId();
                            VpnItem selectedVpn = PanelManager.findVpnServer(vpnServers, selectedId);
                            if (selectedId != -1 && selectedVpn != null) {
                                ((FreeVPN) PanelManager.this.activity).setLocationImage(selectedVpn.getFlagResId());
                            } else {
                                ((FreeVPN) PanelManager.this.activity).setLocationImage(vpnServers.get(0).getFlagResId());
                                // The fallback uses the entry whose panel id is 0 and selects it
                                // with bSave false, so it is not saved as the user's choice.
                                VpnSelection.getInstance().select(vpnServers.get(0).getVpnId(), false);
                            }
                        }

                        if (response.has("tips")) {
                            String strTips = response.getString("tips");
                            showTips(strTips);
                        }

                        // Stores the raw response so onFailure can replay it when the network is
                        // down.
                        Prefs.getInstance().put("PanelInfo", response.toString());

                        // Counts panel loads in PANEL_INFO_TIME. The first branch stores 0 and
                        // shows no tooltip; after that, each load shows the tooltip while the
                        // stored count is below 3, then adds one. For example, stored "0", "1" and
                        // "2" show the tooltip and become 1, 2 and 3; from "3" on, no tooltip
                        // appears.
                        String strTimes = Prefs.getInstance().get("PANEL_INFO_TIME");
                        if (strTimes == "") {
                            Prefs.getInstance().put("PANEL_INFO_TIME", Integer.toString(0));
                        } else {
                            try {
                                int times = Integer.parseInt(strTimes);
                                if (times < 3) {
                                    ((FreeVPN) PanelManager.this.activity).showLocationTooltip();
                                }

                                Prefs.getInstance().put("PANEL_INFO_TIME", Integer.toString(times+1));
                            } catch (Exception e) {
                                // A value that is not a number leaves the counter as stored, so
                                // the tooltip logic is skipped on every later load.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // The server refused the request: its reason is shown as a long toast, and
                        // the stored state stays as it was.
                        String reason = response.getString("reason");
                        Toast.makeText(PanelManager.this.activity, reason, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; no UI feedback is given.
                    Log.e("PanelInfo", e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                // Reports the failure to crash logging first, then falls back to the cached panel
                // if one exists.
                FirebaseCrash.log("PanelInfo code:" + statusCode);
                FirebaseCrash.report(new Exception(throwable));

                String strInfo = Prefs.getInstance().get("PanelInfo");
                if (strInfo == "") {
                    return;
                }
                try {
                    JSONObject cached = new JSONObject(strInfo);
                    // Replays the cached JSON as a 200 with null headers. This reruns the whole
                    // success path: the update check, prompts and tips appear again, the tooltip
                    // counter increments and the cache is rewritten.
                    onSuccess(HttpURLConnection.HTTP_OK, null, cached);
                } catch (Exception e) {
                }
            }
        });
    }

    public boolean isAdEnabled() {
        return showAd;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    /**
     * Tries the store app's market URI first; if no app handles it, opens the web listing. The
     * second startActivity is not guarded.
     */
    public void openStore() {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * True only when an active network exists and is connected or connecting; a missing
     * connectivity service or no active network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null)
                isAvailable = networkInfo.isConnectedOrConnecting();
        }
        return isAvailable;
    }

    /**
     * Returns the live map, not a copy. Refreshes replace the field rather than mutate the map, so
     * a held reference keeps showing the older list.
     */
    public HashMap<Integer, VpnItem> getVpnServers() {
        return this.vpnServers;
    }
}
