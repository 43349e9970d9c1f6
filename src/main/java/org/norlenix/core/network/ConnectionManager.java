package org.norlenix.core.network;

/**
 * Peer connections of this client (requests such as "IV" invites to other users).
 * Connecting comes with the network issue; until then nothing is sent.
 */
public class ConnectionManager {

    private static final ConnectionManager instance = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return instance;
    }

    // Sends a request with a 2-letter code to the user; not connected yet, so nothing is sent.
    public void sendRequest(String strNick, String strCode, String strData) {
    }

    // Own connection flags token; empty until a connection has been tested.
    public String getFlags() {
        return "";
    }
}
