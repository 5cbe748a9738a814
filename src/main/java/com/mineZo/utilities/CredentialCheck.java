/*
 * Holds only the RequestType enum, whose single value is SELECTED_SERVER.
 */
package com.mineZo.utilities;

public class CredentialCheck {

    public enum RequestType {
        SELECTED_SERVER
    }
}
