// Stand-in for ics-openvpn's ConfigParser (no registry serves ics-openvpn): reads an OpenVPN
// client config into a VpnProfile, and rejects a config without a remote.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {

    private final Map<String, String> options = new HashMap<>();

    // Each line "option arguments" and each inline <option>...</option> block, by option name.
    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String inline = null;
        StringBuilder block = new StringBuilder();
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (inline != null) {
                if (line.equals("</" + inline + ">")) {
                    options.put(inline, block.toString().trim());
                    inline = null;
                } else {
                    block.append(line).append('\n');
                }
            } else if (line.startsWith("<") && line.endsWith(">")) {
                inline = line.substring(1, line.length() - 1);
                block.setLength(0);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                String[] option = line.split("\\s+", 2);
                // A repeated option keeps only its last value here, and a line starting with ";"
                // is stored as an option. The ics-openvpn parser keeps every occurrence and skips
                // ";" comment lines.
                options.put(option[0], option.length > 1 ? option[1] : "");
            }
        }
    }

    public VpnProfile convertProfile() throws IOException {
        String remote = options.get("remote");
        if (remote == null)
            throw new IOException("No remote in the config");
        String[] address = remote.split("\\s+");
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServerName = address[0];
        profile.mServerPort = address.length > 1 ? address[1] : "1194";
        profile.mUseUdp = !options.getOrDefault("proto", "udp").startsWith("tcp");
        profile.mCipher = options.get("cipher");
        profile.mCaFilename = options.get("ca");
        return profile;
    }
}
