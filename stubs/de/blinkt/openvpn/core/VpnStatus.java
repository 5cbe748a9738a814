// Stand-in for ics-openvpn's VpnStatus (no registry serves ics-openvpn): hands the VPN's state
// to the listeners that the app registers.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        // state: "CONNECTED", or "NOCONNECTION" when an attempt failed.
        void updateState(String state);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateState(String state) {
        for (StateListener listener : stateListeners)
            listener.updateState(state);
    }
}
