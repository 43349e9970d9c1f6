package org.norlenix.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Static helpers: files, time, threads, text and HTML.
 */
public class Utils {

    /** One worker thread; the jobs run one after another */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Utils-queue");
        t.setDaemon(true);
        return t;
    });
    private static final Pattern URL = Pattern.compile("(?i)\\b(https?://|www\\.)[^\\s<>\"']*[^\\s<>\"'.,;:!?)]");

    // ---- time and threads

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static long MillisElapsed(Timestamp ts) {
        return System.currentTimeMillis() - ts.getTime();
    }

    /** Seconds since ts, with fractions */
    public static double SecondsElapsed(Timestamp ts) {
        return MillisElapsed(ts) / 1000.0;
    }

    /** Time shown in a chat line, "HH:mm" */
    public static String getChatHour() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the job in a new background thread */
    public static void RunInThread(Runnable job) {
        Thread t = new Thread(job);
        t.setDaemon(true);
        t.start();
    }

    /** Runs the job in the shared worker thread, after the jobs queued before it */
    public static void RunInQueuedThread(Runnable job) {
        QUEUE.execute(job);
    }

    /** Runs the task once, ms milliseconds from now, in a timer thread */
    public static void RunLater(long ms, TimerTask task) {
        new Timer(true).schedule(task, ms);
    }

    // ---- files

    public static boolean FileExists(String strPath) {
        return new File(strPath).exists();
    }

    /** A name without path characters or control characters, usable as a file name */
    public static boolean isValidFilename(String strName) {
        return !strName.trim().isEmpty() && !strName.equals(".") && !strName.equals("..")
                && !strName.matches("(?s).*[\\\\/:*?\"<>|\\p{Cntrl}].*");
    }

    /** Extension without the dot, "" if none */
    public static String getFileExt(String strPath) {
        String name = new File(strPath).getName();
        int n = name.lastIndexOf('.');
        return n < 0 ? "" : name.substring(n + 1);
    }

    /** File name without folders and extension: "/a/bob.ftlist" gives "bob" */
    public static String getFilenameOnly(String strPath) {
        String name = new File(strPath).getName();
        int n = name.lastIndexOf('.');
        return n <= 0 ? name : name.substring(0, n);
    }

    public static String getFilenameOnly(File file) {
        return getFilenameOnly(file.getName());
    }

    /** Name of the folder that holds the file */
    public static String getLastFolder(String strPath) {
        File parent = new File(strPath).getParentFile();
        return parent == null ? "" : parent.getName();
    }

    /** Copies a file into a folder, keeping its name */
    public static void CopyFile(String strFile, String strFolder) {
        try {
            Path src = Path.of(strFile);
            Files.createDirectories(Path.of(strFolder));
            Files.copy(src, Path.of(strFolder).resolve(src.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.error(e);
        }
    }

    /** Copies the content of a folder, subfolders included, into another folder */
    public static void CopyFolder(String strSrc, String strDest) {
        Path src = Path.of(strSrc);
        Path dest = Path.of(strDest);
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = dest.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Log.error(e);
        }
    }

    // ---- system

    public static long getUsedMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    /** e.g. "12.3 MB" */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        int n = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, n)) + " " + units[n];
    }

    /** Build data (BUILD, TYPE) from org/norlenix/core/util/build.properties, "" if missing */
    public static String getRbTok(String strKey) {
        try {
            return ResourceBundle.getBundle("org.norlenix.core.util.build").getString(strKey);
        } catch (MissingResourceException e) {
            return "";
        }
    }

    /**
     * GET request; each parameter is added to the URL as a path segment.
     * @return the body, trimmed, or "" on error
     */
    public static String webRequest(String strURL, Object[] params) {
        StringBuilder sb = new StringBuilder(strURL);
        for (Object p : params) {
            sb.append('/').append(URLEncoder.encode(String.valueOf(p), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        try {
            HttpURLConnection con = (HttpURLConnection) URI.create(sb.toString()).toURL().openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.error("Utils::webRequest %s: %s", sb, e.getMessage());
            return "";
        }
    }

    // ---- text

    /** Non-overlapping occurrences of strFind in strText */
    public static int countTimes(String strFind, String strText) {
        int count = 0;
        if (strFind.isEmpty()) return 0;
        for (int n = strText.indexOf(strFind); n >= 0; n = strText.indexOf(strFind, n + strFind.length())) {
            count++;
        }
        return count;
    }

    /** Last whitespace-separated word, "" if none */
    public static String getLastWord(String strText) {
        String[] words = strText.split("[\\s\\u00A0]+");
        return words.length == 0 ? "" : words[words.length - 1];
    }

    /** The text that a completion replaces: the last word as typed */
    public static String getLastWord2Replace(String strText) {
        return getLastWord(strText);
    }

    /** A nick as CSS class / HTML id: spaces become '·', quotes are dropped */
    public static String getValidID(String strName) {
        return strName.replace(' ', '·').replace("\"", "").replace("'", "");
    }

    /** Java-style escape of \ " and line breaks/tabs; other characters (CH_SEP too) stay */
    public static String escapeString(String str) {
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (char c : str.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Undoes escapeString (also reads \\uXXXX and \') */
    public static String unEscapeJava(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int n = 0; n < str.length(); n++) {
            char c = str.charAt(n);
            if (c != '\\' || n + 1 >= str.length()) {
                sb.append(c);
                continue;
            }
            char e = str.charAt(++n);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (n + 4 < str.length() && str.substring(n + 1, n + 5).matches("[0-9a-fA-F]{4}")) {
                        sb.append((char) Integer.parseInt(str.substring(n + 1, n + 5), 16));
                        n += 4;
                    } else sb.append(e);
                    break;
                default: sb.append(e);
            }
        }
        return sb.toString();
    }

    /** Plain text of HTML: <br> becomes a line break, tags go, common entities are decoded */
    public static String stripHTML(String html) {
        if (html == null) return "";
        String s = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
        return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** True when the HTML shows no text and no image */
    public static boolean isEmptyHTML(String html) {
        return html == null || (stripHTML(html).trim().isEmpty() && !html.toLowerCase().contains("<img"));
    }

    /**
     * Removes active content from HTML: script, style, frame, object and form elements,
     * on* event attributes and javascript: links.
     */
    public static String toSafeHtml(String html) {
        String s = html.replaceAll("(?is)<(script|style|iframe|object|embed|applet|form)\\b[^>]*>.*?</\\1\\s*>", "");
        s = s.replaceAll("(?is)</?(script|style|iframe|frame|frameset|object|embed|applet|form|meta|link|base)\\b[^>]*>", "");
        s = s.replaceAll("(?is)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", "");
        return s.replaceAll("(?i)(\\s(?:href|src|action)\\s*=\\s*[\"']?)\\s*javascript:", "$1#");
    }

    /**
     * Turns the URLs in the text parts of HTML into links; text inside tags and inside
     * existing links is left alone.
     * @param strTarget target window of the links, "" for none
     */
    public static String replaceURLs(String html, String strTarget) {
        String target = strTarget.isEmpty() ? "" : " target=\"" + strTarget + "\"";
        StringBuilder sb = new StringBuilder();
        boolean inLink = false;
        Matcher tags = Pattern.compile("<[^>]*>").matcher(html);
        int pos = 0;
        while (pos < html.length()) {
            boolean found = tags.find(pos);
            int end = found ? tags.start() : html.length();
            String text = html.substring(pos, end);
            if (!inLink) {
                Matcher m = URL.matcher(text);
                StringBuilder t = new StringBuilder();
                while (m.find()) {
                    String url = m.group();
                    String href = url.toLowerCase().startsWith("www.") ? "http://" + url : url;
                    m.appendReplacement(t, Matcher.quoteReplacement("<a href=\"" + href + "\"" + target + ">" + url + "</a>"));
                }
                m.appendTail(t);
                text = t.toString();
            }
            sb.append(text);
            if (!found) break;
            String tag = tags.group();
            if (tag.matches("(?is)<a\\b.*")) inLink = true;
            if (tag.matches("(?is)</a\\s*>")) inLink = false;
            sb.append(tag);
            pos = tags.end();
        }
        return sb.toString();
    }
}
