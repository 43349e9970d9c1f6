package org.norlenix.core.network.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.norlenix.core.util.StringParser;

/**
 * Client of a secure direct (DCC) room hosted by another user's program (its RoomHost on that
 * user's server port), or by my own.
 */
public class P2PChatClient extends ChatClient {

    private final Map<String, String> passwords = new ConcurrentHashMap<>();   // by channel

    private P2PChatClient(String strHost, String strIP, int nPort) {
        super(strHost, strIP, nPort);
    }

    // Client for the channel hosted by user strHost at strIP: the one already open to that
    // address, else a new one. The local address and the flags are not needed on one network.
    public static synchronized ChatClient GetChatClient(String strChannel, String strPassword, String strHost, String strIP,
            String strLocalIP, int nPort, String strFlags) {
        P2PChatClient client = (P2PChatClient) find(P2PChatClient.class, strIP, nPort);
        if (client == null) {
            client = new P2PChatClient(strHost, strIP, nPort);
            client.start();
        }
        client.passwords.put(strChannel, strPassword);
        return client;
    }

    // Chat sends no join to a secure direct host: the room is joined once its listener is there.
    @Override
    public void addListener(String strChannel, ChatListener listener) {
        super.addListener(strChannel, listener);
        SendRequest(303, StringParser.Tokens(strChannel, passwords.get(strChannel), false));
    }
}
