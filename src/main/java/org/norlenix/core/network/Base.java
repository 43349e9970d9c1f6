package org.norlenix.core.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shared constants and helpers of the network layer.
 */
public class Base {

    /** Value of Status.FocusedNode while the chat pane has the focus. */
    public static final int CHATNODE = 1;

    /**
     * True when the mode string holds every letter of the flag ("ow" needs both o and w).
     */
    public static boolean isMode(String mode, String flag) {
        if (mode == null) {
            return false;
        }
        for (char c : flag.toCharArray()) {
            if (mode.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    // Adds the letters of the flag that the mode does not have yet.
    public static String setMode(String mode, String flag) {
        StringBuilder sb = new StringBuilder(mode == null ? "" : mode);
        for (char c : flag.toCharArray()) {
            if (sb.indexOf(String.valueOf(c)) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Removes the letters of the flag from the mode.
    public static String resetMode(String mode, String flag) {
        StringBuilder sb = new StringBuilder();
        for (char c : (mode == null ? "" : mode).toCharArray()) {
            if (flag.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Writes one message of the wire: its length in bytes, then its UTF-8 text. */
    public static void writeFrame(DataOutputStream out, String strFrame) throws IOException {
        byte[] data = strFrame.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    /** Reads one message written by writeFrame; waits until it has arrived. */
    public static String readFrame(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
