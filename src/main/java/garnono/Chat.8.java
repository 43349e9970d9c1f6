package garnono;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import javax.sound.sampled.AudioFormat;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FTLog;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.voice.Capture;
import org.norlenix.voice.Playback;
import org.norlenix.voice.VoicePost;
import org.norlenix.voice.other.OpusCodec;

public class Chat implements Initializable {

    public static final HashMap<String /*room*/, Chat> allRooms = new HashMap<>();
    // sequence used to build the ids of sent voice posts
    static int nSentLine = (int) (Math.random() * 5000);

    private ChatClient chatClient;
    private String FChannel;
    private User FUser;
    private Boolean FSecureDirect = false;
    private Boolean FLog = false;
    private Boolean FAllowLog = true;

    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    static final WindowManager WM = WindowManager.getInstance();

    @FXML private Label lblTopic;
    @FXML private Button btnEmoticons;
    @FXML private Button btnVoice;

    // voice messages
    OpusCodec opus = new OpusCodec();
    boolean capturing = false;
    Capture capture = new Capture();
    Playback playback = new Playback();
    HashMap<Integer /*postid*/, VoicePost> voiceposts = new HashMap<Integer /*postid*/, VoicePost>();
    VoicePost currentvp = null;
    VoicePost capturingvp = null;
    List<ByteBuffer> packets = new ArrayList<>();
    int nBlocks;

    Boolean FKeyCapture = false;

    // Set current chat room
    public static void SetLastChatRoom(String strRoom) {
        Status s = Status.getInstance();
        Log.debug("SetLastChatRoom:   current: %s,  requested: %s, fav=%s",
                s.lastRoom, strRoom, s.ShowContactsRoom);
        // do nothing if room doesn't change or MyRoom control is disabled
        if (s.lastRoom.equals(strRoom) || !Options.getInstance().ShowMyRoom) {
            return;
        }
        String sPrevious = s.lastRoom;
        // search for another room if requested room is not set
        if (strRoom.isEmpty()) {
            String foundRoom = "";
            if (s.ShowContactsRoom.isEmpty() || !allRooms.containsKey(s.ShowContactsRoom)) {
                for (Chat room : allRooms.values()) {
                    Log.debug("Main::setLastRoom:  trying : " + room.getRoomName());
                    if (room.isPublic()
                            && !s.lastRoom.equals(room.getRoomName())
                            && !room.isSecret()) {
                        foundRoom = room.getRoomName();
                        Log.debug("Main::setLastRoom:  found another : " + foundRoom);
                        break;
                    }
                }
            } else {
                foundRoom = s.ShowContactsRoom;
            }
            s.lastRoom = foundRoom;

        } else {
            // room specified, the open contacts room takes precedence
            if (!s.ShowContactsRoom.isEmpty() && allRooms.containsKey(s.ShowContactsRoom)) {
                if (sPrevious.equals(s.ShowContactsRoom)) {
                    return;
                }
                s.lastRoom = s.ShowContactsRoom;
            } else {
                s.lastRoom = strRoom;
            }

        }
        Log.debug(".... transmitting: " + s.lastRoom);

        s.nodeClient.UserMode("CR" + s.lastRoom);
    }

    public Scene getContent() {
        return lblTopic.getParent().getScene();
    }

    private boolean statusChanged(String strStatus) {
        if (FUser == null) {
            return false;
        }

        if (strStatus.isEmpty()) {
            return Base.isMode(FUser.Mode, "a") || Base.isMode(FUser.Mode, "b") || Base.isMode(FUser.Mode, "u");
        }
        return !FUser.Mode.contains(strStatus);
    }

    private void addLog(String strLine) {
        if (FAllowLog) {
            FTLog logger = new FTLog(s.home + "log" + File.separator + FChannel + File.separator + FChannel);
            logger.addLine(strLine);

            if (o.Chat.LogVoice) {
                // find all voice posts in this line
                for (int n = strLine.indexOf("ftopia:audio:"); n > -1; n = strLine.indexOf("ftopia:audio:", n + 1)) {
                    int f = strLine.indexOf('"', n);
                    if (f == -1) {
                        return;
                    }
                    String strId = strLine.substring(n + "ftopia:audio:".length(), f);
                    saveVoicePostLog(strId);
                }
            }
        }
    }

    public ChatClient getClient() {
        return chatClient;
    }

    ///////////////////////////////////////////////////////////////////////////
    //CALLBACKS  - Voice capture and playback
    ///////////////////////////////////////////////////////////////////////////
    // new voice post arrived, searches for a voicepost having that id
    // from a previous interrupted stream, if not found a new one is created
    private void VoicePostArrived(String strRequest) {
        StringParser sp = new StringParser(strRequest);
        Integer nPostId = sp.GetTokenInt();
        String strUser = sp.GetToken();
        float bitRate = sp.GetTokenFloat();
        Integer nPackets = sp.GetTokenInt();
        String strOrigin = sp.GetToken();
        String strName = sp.GetToken();

        if (User.isIgnored(strUser)) {
            return;
        }
        if (voiceposts.containsKey(nPostId)) {
            currentvp = voiceposts.get(nPostId);
            currentvp.currentBlockSize = nPackets;
            currentvp.currentBlockArrived = 0;
        } else {
            Log.debug("VoicePostArrived: New voice post, id=" + nPostId);
            currentvp = new VoicePost();
            currentvp.Id = nPostId;
            currentvp.currentBlockSize = nPackets;
            currentvp.currentBlockArrived = 0;
            currentvp.nPlayedSamples = 0;
            currentvp.format = new AudioFormat(bitRate, 16, 1, true, true);
            currentvp.metadata.add("poster", strUser);
            currentvp.metadata.add("room", FChannel);
            currentvp.metadata.add("name", strName);
            if (!strOrigin.isEmpty()) {
                currentvp.metadata.add("origin", strOrigin);
            }
            voiceposts.put(nPostId, currentvp);
            addVoicePostLink(currentvp);
            playback.checkQueue(nPostId);
        }
        Log.debug("Chat::VoicePostArrived from %s, bitRate=%f, packets=%d, id=%d", strUser, bitRate, nPackets, nPostId);
    }

    private void VoiceBlockArrived(int nBlockId, ByteBuffer block, boolean last) {
        if (currentvp == null) {
            Log.error("Chat::VoiceBlockArrived: Invalid voice block: no current voice post!");
            return;
        }
        if (nBlockId != currentvp.Id) {
            Log.error("Chat::VoiceBlockArrived: Invalid voice block arrived, expected=%d,  arrived=%d", currentvp.Id, nBlockId);
            return;
        }
        currentvp.packets.add(block);
        currentvp.currentBlockArrived++;
        currentvp.nTotalSamples = currentvp.packets.size() * currentvp.getFrameSize();
        // play when the complete voicepost was received or enough packets
        // have been gathered
        if (!capturing && o.Chat.PlayVoicePostsOnArrival && !o.Chat.DisableSounds && !o.Chat.DisableSoundCmd
                && !Base.isMode(FUser.Mode, "b") && !Base.isMode(FUser.Mode, "u")) {
            packets.add(block);
            if ((currentvp.currentBlockArrived == currentvp.currentBlockSize) || (packets.size() >= 16)) {
                try {
                    opus.setDecoderSampleRate(currentvp.getBitrate());
                    ShortBuffer decodedFromNetwork = opus.decode(packets);
                    playback.start();

                    playback.play(decodedFromNetwork, nBlockId, currentvp.getBitrate());
                    packets.clear();
                } catch (Exception ex) {
                    Log.error("Chat::VoiceBlockArrived: playing error: " + ex);
                }
            }
        }
        if (last) {
            // final received
            addVoicePostLinkDuration(currentvp);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // VOICE
    private void captureVoice() {
        if (FUser == null || FUser.isGagged()) {
            return;
        }

        // if not capturing, start it
        if (!capturing) {
            setButtonCapture(true);
            capturing = true;
            int nLine = ++nSentLine * 2 + 10000;
            capturingvp = new VoicePost();
            AudioFormat format = new AudioFormat(16000, 16, 1, true, true);
            capturingvp.format = format;
            capturingvp.Id = nLine;
            capturingvp.metadata.add("poster", s.getNick());
            capturingvp.metadata.add("room", FChannel);
            voiceposts.put(nLine, capturingvp);
            nBlocks = 0;

            Log.debug("Starting VOICE capture");
            capture.setFormat(format);
            capture.start();
            opus.setEncoderSampleRate((int) format.getFrameRate());
            // set on-the-fly compression
            capture.setOnData((sb, last) -> {
                Log.debug("... captured block size: " + sb.remaining());
                List<ByteBuffer> packs = opus.encode(sb);
                capturingvp.packets.addAll(packs);
                String strHeader = StringParser.Tokens(FChannel, nLine, s.getNick(),
                        format.getFrameRate(), packs.size(), s.getNick());
                int MaxAllowedBlocks = FSecureDirect ? 120 : 60;
                if (last && capturingvp.packets.size() < 30) {
                    Log.warn("Chat::captureVoice Message too sort, skipping (%d)", capturingvp.packets.size());
                    Platform.runLater(() -> {
                        AlertMsg(Main.i18n.tr("Message too short, keep the button pressed while you speak"));
                        setButtonCapture(false);
                    });
                    capturing = false;
                    return;
                }

                chatClient.SendVoice(packs, nLine, strHeader);
                nBlocks++;

                if (nBlocks == MaxAllowedBlocks) {
                    Log.warn("Chat::captureVoice  maximum blocks reached (%d), stopping capture", MaxAllowedBlocks);
                    capture.stop();
                }
                if (last) {
                    // end of voice stream
                    capturingStop();
                }
            });

        } else {
            // already capturing, stop 
            capture.stop();
            setButtonCapture(false);
            capturingStop();
        }
    }

    // Saves a VoicePost to disk
    private void saveVoicePost(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        VoicePost vp = voiceposts.get(nPostId);
        if (vp == null) {
            return;
        }
        String strAuthor = vp.metadata.get("poster");
        if (vp.metadata.get("origin").isEmpty()) {
            vp.metadata.add("origin", strAuthor);
        }
        Log.debug("Chat::saveVoicePost  saving post Id=%d", nPostId);
        String strName = vp.metadata.get("name");
        if (strName.isEmpty()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yy-MMM-dd_HH-mm");
            strName = String.format("%s-%s-%d", strAuthor, formatter.format(Utils.now()), nPostId);
        }
        String fname = strName;
        InputQuery.create(Main.i18n.tr("Enter the Audio name"), strName, getStage(), (bOk, strFileName) -> {
            if (bOk) {
                String strFolder = s.home + "audio/" + (o.CreateSubdirs ? strAuthor + "/" : "");
                new File(strFolder).mkdirs();
                if (!strFileName.equals(fname)) {
                    vp.metadata.add("name", strFileName);
                }
                vp.save(strFolder + strFileName);
            }
        });
    }

    // Saves a VoicePost to the room's log folder
    private void saveVoicePostLog(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        VoicePost vp = voiceposts.get(nPostId);
        if (vp == null) {
            return;
        }
        String strAuthor = vp.metadata.get("poster");
        if (vp.metadata.get("origin").isEmpty()) {
            vp.metadata.add("origin", strAuthor);
        }
        Log.debug("Chat::saveVoicePostLog  logging post Id=%d", nPostId);
        String strName = vp.metadata.get("name");
        if (strName.isEmpty()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yy-MMM-dd_HH-mm");
            strName = String.format("%s-%s-%d", strAuthor, formatter.format(Utils.now()), nPostId);
        }
        String fname = strName;
        String strFolder = s.home + "log" + File.separator + FChannel + File.separator + "audio/";
        new File(strFolder).mkdirs();
        vp.metadata.add("name", strName);
        vp.save(strFolder + strId);
    }

    // Posts a saved audio post
    private void postRecordedSound() {
        if (FUser == null || FUser.isGagged()) {
            return;
        }
        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Choose a recording"));
        File initFile = new File(s.home + "audio/");
        if (initFile.exists()) {
            dlg.setInitialDirectory(initFile);
        }
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Norlenix Audio"), "*.ftaudio"));
        File audio = dlg.showOpenDialog(btnEmoticons.getScene().getWindow());
        if (audio == null) {
            return;
        }
        VoicePost vp = VoicePost.load(audio.getAbsolutePath());
        if (vp != null) {
            Log.debug("Chat: Posting voice recording: %s from %s", audio.getName(), vp.metadata.get("origin"));
            int nPostId = ++nSentLine + 10000;
            vp.Id = nPostId;
            vp.metadata.set("poster", s.getNick());
            voiceposts.put(nPostId, vp);

            addVoicePostLink(vp);
            addVoicePostLinkDuration(vp);

            String strHeader = StringParser.Tokens(FChannel, nPostId, s.getNick(),
                    vp.getBitrate(), vp.packets.size(), vp.metadata.get("origin"), vp.metadata.get("name"));

            // send the recording in blocks
            int nSentBlocks = 0;   // to limit the amount of traffic
            int MaxAllowedBlocks = FSecureDirect ? 10 : 5;
            int nLeft = vp.packets.size();
            int nCur = 0;
            while (nLeft > 0) {
                int nPacks = nLeft > 144 ? 144 : nLeft;
                List<ByteBuffer> postblock = vp.packets.subList(nCur, nCur + nPacks);
                chatClient.SendVoice(postblock, nPostId, strHeader);
                nCur += nPacks;
                nLeft -= nPacks;
                // limited number of blocks, higher on a secured direct chat
                if (++nSentBlocks == MaxAllowedBlocks && nLeft > 0) {
                    Log.warn("Chat::postRecordedSound: Max recording size reached, post truncated, packets left: %d", nLeft);
                    break;
                }
            }

        }

    }

    // Plays a voice post. Plays only if not already playing
    private void playVoicePost(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        if (playback.checkPlaying(nPostId)) {
            return;
        }
        playback.start();
        playback.checkQueue(nPostId);
        VoicePost vp = voiceposts.get(nPostId);
        if (vp == null) {
            Log.error("Chat::playVoicePost post id=%d  NOT FOUND", nPostId);
            return;
        }

        Log.debug("Chat::playVoicePost  playing post Id=%d, bitrate=%d", nPostId, vp.getBitrate());
        int nLeft = vp.packets.size();
        int nCur = 0;
        vp.nPlayedSamples = 0;
        vp.nTotalSamples = vp.packets.size() * vp.getFrameSize();
        while (nLeft > 0) {
            int nPacks = nLeft > 16 ? 16 : nLeft;   // play up to 16 packets at a time
            List<ByteBuffer> playblock = vp.packets.subList(nCur, nCur + nPacks);
            opus.setDecoderSampleRate(vp.getBitrate());
            ShortBuffer decodedFromNetwork = opus.decode(playblock);
            playback.play(decodedFromNetwork, nPostId, vp.getBitrate());
            nCur += nPacks;
            nLeft -= nPacks;
        }

    }

    // adds a link to last voice post for playing it and puts it on queue
    private void addVoicePostLink(VoicePost vp) {
        Platform.runLater(() -> {
            String strUser = vp.metadata.get("poster");
            String strName = vp.metadata.get("name");
            String htmlUser = escapeHtml(strUser);
            String htmlName = escapeHtml(strName);

            String strLink = String.format("<a id=\"p\" href=\"ftopia:audio:%d\" data-origin\"%s\" title=\"" + Main.i18n.tr("click to play") + "\">%s</a>",
                    vp.Id, escapeHtml(vp.metadata.get("origin")),
                    strName.isEmpty() ? Main.i18n.tr("{0} posted a voice message", htmlUser) : Main.i18n.tr("{0} posted: {1}", htmlUser, htmlName));
            String strImgSave = s.homedir + "home/css/img/save24.png";
            String strSaveLink = String.format("<a href=\"ftopia:audiosave:%d\" title=\"" + Main.i18n.tr("save voice post") + "\"><img src=\"file:/%s\"/></a>",
                    vp.Id, strImgSave);
            if (!OSUtils.isWindows()) {
                strSaveLink = strSaveLink.replace("file:/", "file:");
            }
            String lineData = "<div class=\"post " + Utils.getValidID(strUser) + " l" + vp.Id + "\">"
                    + getCloseButton(strUser, vp.Id)
                    + "<table class=\"play\"><tr><td id=\"h\">" + Utils.getChatHour() + "</td><td id=\"ptd\">"
                    + "<span  class=chatlink2>" + strLink + "</span>"
                    + "</td><td id=\"d\" style=\"width:25%\"> </td>"
                    + ((FAllowLog) ? "<td width=60>" + strSaveLink + " </td>" : "")
                    + "</tr></table><div class=bar></div></div>";
            // play link entry
            JSViewRun("addLine('" + lineData + "')");
            WM.markTab("#" + FChannel, "red");

            if (FLog) {
                addLog(lineData);
            }
        });
    }

    // encodes plain text for use inside the HTML line passed to the chat view
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '\\': sb.append("&#92;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\u2028': sb.append("&#8232;"); break;
                case '\u2029': sb.append("&#8233;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // sets the total length to the last voice post line added to view
    private void addVoicePostLinkDuration(VoicePost vp) {
        // set the duration
        int duration = (int) Math.round(vp.getDuration() + 0.5);
        Log.debug("Chat: setting voice post %d  duration: %f s", vp.Id, vp.getDuration());
        String strDuration = String.format("%d s", duration);
        Platform.runLater(() -> {
            JSViewRun("voiceduration('" + vp.Id + "', '" + strDuration + "')");
        });
    }

    private void updateVoicePostProgress(int id, int addedSamples) {
        VoicePost vp = voiceposts.get(id);
        if (vp.nTotalSamples == 0) {
            return;
        }
        vp.nPlayedSamples += addedSamples;
        double percent = (double) vp.nPlayedSamples / vp.nTotalSamples;
        Platform.runLater(() -> {
            JSViewRun("voiceprogress('" + vp.Id + "', " + percent + ")");
        });
    }

    // Called when button is pressed
    @FXML
    private void handleVoiceAction(MouseEvent event) {
        Log.debug("Voice pressed");
        captureVoice();
    }

    // Called when button is released
    @FXML
    private void handleVoiceStop(MouseEvent event) {
        Log.debug("Voice released");
        if (!FKeyCapture && !GarnoNo.ShiftDown) {
            setButtonCapture(false);
            capture.stop();

        }
        FKeyCapture = false;
    }

    // end voice capture
    private void capturingStop() {
        if (!capturing) {
            return;
        }
        Log.debug("VOICE capture ended");
        capturing = false;
        setButtonCapture(false);
        addVoicePostLink(capturingvp);
        addVoicePostLinkDuration(capturingvp);
        // temporarily disable mic button
        btnVoice.setDisable(true);
        Tools.delayRun(5, () -> {
            btnVoice.setDisable(false);
        });
        FocusEditor(false);
    }

    // Turns on/off the button state by adding/removing shadow effect
    private void setButtonCapture(boolean bActive) {
        ImageView iv = (ImageView) btnVoice.getGraphic();
        boolean blnLight = GarnoNo.isLightTheme();
        if (bActive) {
            btnVoice.setEffect(new DropShadow(55, (blnLight) ? Color.BLUEVIOLET : Color.YELLOW));
            iv.setEffect(new DropShadow(10, (blnLight) ? Color.YELLOW : Color.BLUE));
        } else {
            iv.setEffect(null);
            btnVoice.setEffect(null);
        }
    }

    // Sets up voice capture and playback subsystem, and sets up ui controls for
    // visual feedback of the status.
    private void setupVoice() {
        btnVoice.setTooltip(new Tooltip(Main.i18n.tr("Post voice Message - Keep Pressing while talking")));
        playback.onEvent(new Playback.PlayEvent() {

            @Override
            public void onStart(int id) {
                Log.debug("Voice post started: " + id);
                Platform.runLater(() -> JSViewRun("voiceplay('" + id + "')"));
            }

            @Override
            public void onEnd(int id) {
                Log.debug("Voice queue emptied, block stopped: " + id);
                Platform.runLater(() -> JSViewRun("voicestop('" + id + "')"));
            }

            @Override
            public void onQueue(int id) {
                Log.debug("Voice post queued: " + id);
                Platform.runLater(() -> JSViewRun("voicequeue('" + id + "')"));
            }

            @Override
            public void onQueueRemove(int id) {
                Log.debug("Voice post removed from queue: " + id);
                Platform.runLater(() -> JSViewRun("voicequeueremove('" + id + "')"));
            }

            @Override
            public void onUpdate(int id, int addedSamples) {
                updateVoicePostProgress(id, addedSamples);
            }
        });

    }

}
