package org.norlenix.core.network.files;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.util.StringParser;

/**
 * Downloads and uploads. My file server (the RoomHost on my ServerPort) hands each GET request
 * here: "GET nick LIST room" gets my list for that room, "GET nick FILE path" a file offered to
 * nick. The answer is "OK size tags" and the bytes, or "ERR reason"; banned users get ERR.
 */
public class DownloadManager {

    private static final DownloadManager instance = new DownloadManager();

    private final Map<String, Set<String>> offered = new ConcurrentHashMap<>();    // nick -> paths offered
    private final AtomicInteger uploads = new AtomicInteger();                     // running now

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

    // Uploads running now, as text.
    public String slotsString() {
        return String.valueOf(uploads.get());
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

    /**
     * Offers the files (path, size pairs) to the user: the offer goes through the node with my
     * address and port, and my file server gives these files to that user.
     */
    public void offer(String strUser, StringParser offer) {
        StringParser sp = new StringParser(offer.toString());
        while (sp.hasnext()) {
            offered.computeIfAbsent(strUser, k -> ConcurrentHashMap.newKeySet()).add(sp.GetToken());
            sp.GetToken();
        }
        ConnectionManager.getInstance().sendRequest(strUser, "OF", StringParser.Tokens(Status.getInstance().FOwnIP,
                Options.getInstance().ServerPort) + StringParser.CH_SEP + offer);
    }

    /** Answers a GET request of my file server. */
    public void upload(String strRequest, DataOutputStream out) throws IOException {
        StringParser sp = new StringParser(strRequest);
        sp.GetToken();
        String strNick = sp.GetToken(), strKind = sp.GetToken(), strArg = sp.GetToken();
        FileTransfer transfer = new FileTransfer();
        File file = new File(strArg);
        byte[] data = null;         // a list's text; a file is copied from disk
        long size = -1;
        if (User.isBanned(strNick)) {
            transfer.tags.set("error", "banned");
        } else if (strKind.equals("LIST")) {
            FTList list = sharedList(strArg);
            if (list != null) {
                transfer.tags.set("list", list.getName());
                data = list.toText().getBytes(StandardCharsets.UTF_8);
                size = data.length;
            }
        } else if (offered.getOrDefault(strNick, Set.of()).contains(file.getPath()) && file.isFile()) {
            transfer.tags.set("file", file.getName());
            size = file.length();
        }
        if (size < 0) {
            Base.writeFrame(out, StringParser.Tokens("ERR", transfer.tags.get("error")));
            return;
        }
        uploads.incrementAndGet();
        try {
            Base.writeFrame(out, StringParser.Tokens("OK", size, transfer.tags.export()));
            if (data != null)
                out.write(data);
            else
                Files.copy(file.toPath(), out);
            out.flush();
        } finally {
            uploads.decrementAndGet();
        }
    }

    // My list for the room (its "List", else the default list), with its entries; the lists of a
    // multi-list make one list.
    private FTList sharedList(String strRoom) {
        String strList = Rooms.getInstance().get(strRoom, "List");
        if (strList.isEmpty() || strList.equals("<default>"))
            strList = Contacts.getInstance().get("#default", "ListToSend");
        FTList list = FileLists.getInstance().getItem(strList.trim());
        if (list == null)
            return null;
        FTList shared = new FTList(list.getName());
        shared.setMine(true);
        shared.metadata.append(list.metadata.toString());
        Map<String, String> folders = new LinkedHashMap<>();
        for (FTList lst : list.isMeta() ? list.lists : List.of(list)) {
            shared.files.addAll(lst.getFiles());
            folders.putAll(lst.getFolders());
        }
        shared.setFolders(folders);
        return shared;
    }
}
