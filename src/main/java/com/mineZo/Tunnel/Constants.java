package com.mineZo.Tunnel;

/**
 * ConnectionTest compares saved profile names against VPN_PROFILE_NAME, so a change here changes
 * what it expects.
 */
public class Constants {

    // Every generated profile is saved under this name (see ServerListFragment.saveProfile).
    public static final String VPN_PROFILE_NAME = "SelectedServerProfile";
}
