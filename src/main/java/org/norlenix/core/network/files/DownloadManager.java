package org.norlenix.core.network.files;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import org.norlenix.core.network.client.P2PFileClient;

/**
 * Queue of downloads and uploads. Transfers come with the files issue: until then none is
 * queued or started.
 */
public class DownloadManager {

    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    // First site-local IPv4 address of this machine, "" when there is none.
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }

    // Upload slots as text; empty while no transfer runs.
    public String slotsString() {
        return "";
    }

    // Starts the download named by an ftopia:file: link.
    public void downloadLink(String strLink) {
    }

    // True when a queued transfer from the user can start on this client.
    public boolean checkTransferReady(String strUser, P2PFileClient client) {
        return false;
    }

    public void checkLocalQueue(String strUser, P2PFileClient client) {
    }
}
