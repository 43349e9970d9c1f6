package org.norlenix.core.network.client;

/**
 * Client of a room hosted on a Norlenix host.
 */
public class FTNChatClient extends ChatClient {

    private FTNChatClient(String strHost, String strIP, int nPort) {
        super(strHost, strIP, nPort);
    }

    // Client for the channel on that host: the one already open to that address, else a new one.
    // A new client has joined no room yet: the caller sends the join (303) once it is connected,
    // and ReJoin joins again after a reconnection. The last argument is false at every call.
    public static synchronized ChatClient GetChatClient(String strChannel, String strPassword, String strHost,
            String strIP, int nPort, boolean blnFlag) {
        ChatClient client = find(FTNChatClient.class, strIP, nPort);
        if (client == null) {
            client = new FTNChatClient(strHost, strIP, nPort);
            client.start();
        }
        return client;
    }

    // Request to the host, e.g. 303 = join (channel, password, false).
    public void sendRequest(int nCode, String strData) {
        SendRequest(nCode, strData);
    }
}
