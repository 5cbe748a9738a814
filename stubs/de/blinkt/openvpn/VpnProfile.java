// Stand-in for ics-openvpn's VpnProfile (no registry serves ics-openvpn): a saved connection
// profile with what ConfigParser carries over from a config.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public String mCipher;
    // The inline <ca> certificate.
    public String mCaFilename;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
