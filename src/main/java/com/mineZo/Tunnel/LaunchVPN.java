/*
 * Looks up the OpenVPN profile whose UUID string arrives in EXTRA_KEY, obtains the system VPN
 * permission, and then starts OpenVPNService with that profile. When the permission is already
 * held, onCreate calls onActivityResult directly with RESULT_OK, so both paths meet in one place.
 */
package com.mineZo.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

// Starts the saved profile named by EXTRA_KEY, asking for the VPN permission first when needed.
public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "com.mineZo.Tunnel.PROFILE_UUID";
    /**
     * Request code that ties the permission dialog's result to this activity; a result with any
     * other code starts nothing.
     */
    private static final int START_VPN_PROFILE = 70;
    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        // prepare returns null when the app already holds the VPN permission, and otherwise
        // returns the intent for the permission dialog.
        Intent permission = VpnService.prepare(this);
        if (permission != null)
            startActivityForResult(permission, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused permission or a null profile starts nothing.
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK && profile != null) {
            Intent service = new Intent(this, OpenVPNService.class);
            service.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString());
            startService(service);
        }
        // finish runs on every path, so the activity never stays on screen.
        finish();
    }
}
