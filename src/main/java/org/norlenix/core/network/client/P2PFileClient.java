package org.norlenix.core.network.client;

import org.norlenix.core.network.files.FileTransfer;

/**
 * Peer connection that transfers files (and lists of files) from another user.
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

    public void setFuture(FileTransferFuture future) {
        this.future = future;
    }
}
