package org.norlenix.core.network.client;

/**
 * Client of a room hosted on a Norlenix host.
 */
public class FTNChatClient extends ChatClient {

    private FTNChatClient(String strHost, String strIP, int nPort) {
        super(strHost, strIP, nPort);
    }

    // Client for the channel on that host. The last argument is false at every call.
    public static ChatClient GetChatClient(String strChannel, String strPassword, String strHost, String strIP,
            int nPort, boolean blnFlag) {
        return new FTNChatClient(strHost, strIP, nPort);
    }

    // Request to the host, e.g. 303 = join (channel, password, false); not connected yet.
    public void sendRequest(int nCode, String strData) {
    }
}
