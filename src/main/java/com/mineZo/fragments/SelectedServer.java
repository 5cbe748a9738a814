/*
 * Bundles the values of one server for a connection attempt. The constructor stores the list and
 * the strings by reference, and every field stays public and mutable.
 */
package com.mineZo.fragments;

import java.util.ArrayList;

// The server that a connection attempt is made to.
public class SelectedServer {

    public String ip;
    public int port;
    public int protocol;
    public ArrayList<String> sniList;
    public String cert;

    public SelectedServer(String ip, int port, int protocol, ArrayList<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}
