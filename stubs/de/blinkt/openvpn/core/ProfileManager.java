// Stand-in for ics-openvpn's ProfileManager (no registry serves ics-openvpn): the saved
// profiles, each in a file of its own, with their list in the preferences, so that they
// outlive a restart.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

public class ProfileManager {

    private static final String PROFILE_LIST = "vpnlist";
    static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";
    private static ProfileManager instance;
    // By UUID, in the order they were added.
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : preferences(context).getString(PROFILE_LIST, "").split(",")) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                    instance.addProfile((VpnProfile) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    // A listed profile whose file is gone is left out.
                }
            }
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        }
    }

    public synchronized void saveProfileList(Context context) {
        preferences(context).edit().putString(PROFILE_LIST, String.join(",", profiles.keySet())).apply();
    }

    // The profile of that name added last.
    public synchronized VpnProfile getProfileByName(String name) {
        VpnProfile found = null;
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name))
                found = profile;
        }
        return found;
    }

    // Forgets the profile that OpenVPNService last started.
    public static void setConntectedVpnProfileDisconnected(Context context) {
        preferences(context).edit().remove(LAST_CONNECTED_PROFILE).apply();
    }
}
