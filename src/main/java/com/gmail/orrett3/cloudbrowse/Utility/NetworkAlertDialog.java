/*
 * Shows a dialog telling the user no network is connected, with buttons that open the Wi-Fi
 * settings, open the wireless settings, or just dismiss.
 */
package com.gmail.orrett3.cloudbrowse.Utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class NetworkAlertDialog extends AlertDialog {
    /**
     * Kept so the button listeners can start the settings activities after construction.
     */
    Context mContext;

    public NetworkAlertDialog(Context context) {
        super(context);
        mContext = context;
        setTitle("Not Connected to a Network");
        setMessage("In order to connect to any cloud services you must be connected to a network.");

        setButton(AlertDialog.BUTTON_POSITIVE, "Wi-Fi Settings", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Starts the system Wi-Fi screen from the dialog's own context.
                mContext.startActivity(wifiSettings);
            }
        });

        // A null listener leaves only AlertDialog's default behaviour, which dismisses the dialog.
        setButton(AlertDialog.BUTTON_NEGATIVE, "Do it later", (OnClickListener) null);

        setButton(AlertDialog.BUTTON_NEUTRAL, "Network Settings", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent networkSettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                mContext.startActivity(networkSettings);
            }
        });
    }
}
