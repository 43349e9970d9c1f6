package org.norlenix.core.network.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

/**
 * Peer connection that transfers files (and lists of files) from another user's file server (see
 * DownloadManager): one request, LIST room or FILE path, sent once the future is set. The
 * transfer is saved into the folder: a list as "user list.ftlist", a file by its name; while it
 * arrives it is named "[FTDOWNLOAD]" + that name.
 */
public class P2PFileClient {

    /** Outcome of a transfer; called on a network thread. */
    public interface FileTransferFuture {

        void onTransferError(FileTransfer transfer);

        void onTransferComplete(FileTransfer transfer);

        // The peer's file server is ready for requests.
        void onServerReady();
    }

    private FileTransferFuture future;
    private final String FUser, FAddress, FKind, FArg;
    private final int FPort;
    private final File FFolder;
    private final FileTransfer transfer = new FileTransfer();

    public P2PFileClient(String strUser, String strAddress, int nPort, String strKind, String strArg, File folder) {
        FUser = strUser;
        FAddress = strAddress;
        FPort = nPort;
        FKind = strKind;
        FArg = strArg;
        FFolder = folder;
    }

    /** Sets the future and starts the transfer. */
    public void setFuture(FileTransferFuture future) {
        this.future = future;
        Utils.RunInThread(this::run);
    }

    private void run() {
        try (Socket socket = new Socket(FAddress, FPort)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            future.onServerReady();
            Base.writeFrame(out, StringParser.Tokens("GET", Status.getInstance().getNick(), FKind, FArg));
            StringParser sp = new StringParser(Base.readFrame(in));
            if (!sp.GetToken().equals("OK"))
                throw new IOException(FUser + ": " + sp.GetToken());
            long size = Long.parseLong(sp.GetToken());
            transfer.tags.append(TagValues.Import(sp.GetToken()));
            String strList = transfer.tags.get("list");
            String strName = FKind.equals("LIST") ? (strList.startsWith(FUser) ? "" : FUser + " ") + strList + ".ftlist"
                    : transfer.tags.get("file");
            FFolder.mkdirs();
            File part = new File(FFolder, "[FTDOWNLOAD]" + strName);
            try (OutputStream file = Files.newOutputStream(part.toPath())) {
                byte[] buffer = new byte[65536];
                for (long left = size; left > 0; ) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0)
                        throw new IOException(FUser + ": transfer cut at " + (size - left) + " of " + size);
                    file.write(buffer, 0, n);
                    left -= n;
                }
            }
            transfer.file = Files.move(part.toPath(), new File(FFolder, strName).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
            future.onTransferComplete(transfer);
        } catch (IOException | RuntimeException e) {
            transfer.tags.set("error", e.getMessage());
            future.onTransferError(transfer);
        }
    }
}
