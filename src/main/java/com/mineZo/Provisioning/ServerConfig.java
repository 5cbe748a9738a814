package com.mineZo.Provisioning;

import java.util.ArrayList;

// A provisioning response: the servers that the client may connect to.
public class ServerConfig {

    /**
     * Filled by fetchServerConfig in the order of the response.
     */
    public ArrayList<ServerDetails> servers = new ArrayList<>();
}
