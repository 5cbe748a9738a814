/*
 * Collects connection settings through setters and turns them into the text of an OpenVPN client
 * configuration in a single createConfig call. Each setter only stores its value and nothing is
 * checked, so createConfig writes whatever was last set. An unset String field is appended as the
 * text "null", and an unset int as 0. The remote line pairs ip with localPort, and the route line
 * and the <ca> block come from excludedRoutes, subnet and the certificate passed in.
 */
package com.mineZo.Configuration;

import android.content.Context;

// Builds an OpenVPN client config from the values last set.
public class ClientConfig {

    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String subnet;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    // The port OpenVPN connects to at ip: the server's own, or the local proxy's.
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    /**
     * Lines are written in a fixed order. The bare clientName comes first, then the device,
     * protocol, remote, cipher, verbosity and compression lines.
     */
    public StringBuilder createConfig(Context context, String cert) {
        StringBuilder config = new StringBuilder();
        config.append(clientName).append('\n')
                .append("dev tun\n")
                .append("proto ").append(protocol).append('\n')
                .append("remote ").append(ip).append(' ').append(localPort).append('\n')
                .append("cipher ").append(cipherMethod).append('\n')
                .append("verb ").append(verbLevel).append('\n')
                .append("comp-lzo ").append(compression ? "yes" : "no").append('\n');
        // no-replay is written only when replay is false. With replay true no line is added, so
        // OpenVPN keeps its default replay protection.
        if (!replay)
            config.append("no-replay\n");
        // The excluded route keeps the server's own address outside the tunnel.
        config.append("route ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n")
                .append("<ca>\n").append(cert).append("\n</ca>\n");
        // The builder itself is returned, so the caller can append more lines before turning it
        // into a string.
        return config;
    }
}
