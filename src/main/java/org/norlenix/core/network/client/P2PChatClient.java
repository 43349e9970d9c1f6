package org.norlenix.core.network.client;

/**
 * Client of a secure direct (DCC) room hosted by another user.
 */
public class P2PChatClient extends ChatClient {

    private P2PChatClient(String strHost, String strIP, int nPort) {
        super(strHost, strIP, nPort);
    }

    // Client for the channel hosted by user strHost at strIP (or strLocalIP on the same LAN).
    public static ChatClient GetChatClient(String strChannel, String strPassword, String strHost, String strIP,
            String strLocalIP, int nPort, String strFlags) {
        return new P2PChatClient(strHost, strIP, nPort);
    }
}
