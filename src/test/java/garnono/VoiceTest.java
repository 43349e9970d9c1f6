/*
 * Three end-to-end checks of voice posts in #lounge, with bob as a room Peer. The first drives the
 * mic button with mouse presses and decodes bob's cnVoiceData frames back into sound; the second
 * encodes a tone, sends it as a VOICE frame from bob, watches the speaker file grow, then replays
 * and saves the post through links in the chat page. The third switches auto-play and voice
 * logging around several sends and restores both options, and the room's log item, in its finally.
 */
package garnono;

import static garnono.TestApp.SEP;
import static garnono.TestApp.answer;
import static garnono.TestApp.fx;
import static garnono.TestApp.sleep;
import static garnono.TestApp.waitFor;
import static garnono.TestApp.waitForView;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garnono.TestApp.Peer;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.StringParser;
import org.norlenix.voice.VoicePost;
import org.norlenix.voice.other.OpusCodec;

/**
 * Voice posts in #lounge on the stand-in sound device (stubs/audio): alice's microphone plays
 * garnono.mic, her speaker writes garnono.speaker; bob is a Peer on the room host's wire.
 */
class VoiceTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // Gone before the tests run; each check still measures growth against a reading it takes
        // first.
        new File(System.getProperty("garnono.speaker")).delete();    // written by an earlier run
    }

    /**
     * Differs from TestApp.mouse only in marking the event as not synthesized.
     */
    private static void mouse(Node node, EventType<MouseEvent> type) throws Exception {
        fx(() -> {
            node.fireEvent(new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                    true, false, false, false, false, true, null));
            return null;
        });
    }

    // the packets of the voice blocks (cnVoiceData frames) bob got, which are all of post id
    private static List<ByteBuffer> packets(Peer bob, String id) {
        List<ByteBuffer> packets = new ArrayList<>();
        // Scans every frame bob ever got; in each cnVoiceData frame the room token is skipped and
        // the third token must equal this id, so a frame of any other post fails the test.
        for (String frame : bob.seen) {
            StringParser sp = new StringParser(frame);
            if (!sp.GetToken().equals("cnVoiceData")) continue;
            sp.GetToken();
            assertEquals(id, sp.GetToken());
            // The data after the first line break is base64 packets joined by the separator, each
            // decoded into its own buffer.
            StringParser data = new StringParser(frame.substring(frame.indexOf('\n') + 1));
            while (data.hasnext()) packets.add(ByteBuffer.wrap(Base64.getDecoder().decode(data.GetToken())));
        }
        return packets;
    }

    // a second of a 440 Hz tone, as Opus packets of 20 ms
    private static List<ByteBuffer> tone() {
        // 16000 samples at 16 kHz make one second; sample n is 8000·sin(2π·440·n/16000), so n = 0
        // gives 0, and the peak 8000 is about a quarter of full scale. In 20 ms packets that
        // second is 50 packets.
        short[] pcm = new short[16000];
        for (int n = 0; n < pcm.length; n++) pcm[n] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000));
        OpusCodec codec = new OpusCodec();
        codec.setEncoderSampleRate(16000);
        return codec.encode(ShortBuffer.wrap(pcm));
    }

    // a block of a post from the peer, as the client sends it: header, line break, packets
    private static void sendVoice(Peer peer, int id, List<ByteBuffer> packets) throws Exception {
        String data = packets.stream().map(p -> {
            // Reading through a duplicate leaves the packet's own position at its start;
            // ByteBuffer equality compares the remaining bytes, so assertEquals against tone still
            // holds later.
            byte[] bytes = new byte[p.remaining()];
            p.duplicate().get(bytes);
            return Base64.getEncoder().encodeToString(bytes);
        }).collect(Collectors.joining(SEP));
        // Header tokens: room, post id, nick, the 16000.0f sample rate, the packet count and the
        // nick again; a line break, then the packets.
        peer.send("VOICE", StringParser.Tokens(peer.room, id, peer.nick, 16000.0f, packets.size(), peer.nick) + "\n" + data);
    }

    // frames the speaker has written so far
    private static long speaker() {
        try {
            // The frame length of the speaker file; any failure, such as a missing file, counts as
            // 0.
            return AudioSystem.getAudioFileFormat(new File(System.getProperty("garnono.speaker"))).getFrameLength();
        } catch (Exception e) {
            return 0;
        }
    }

    // waits until the post's link shows the duration
    private static void waitForDuration(Object id, String text) throws Exception {
        WebView view = TestApp.webView("lounge", "chatView");
        waitFor("post " + id + " lasting " + text, () -> {
            try {
                // Runs the page's voice(id) lookup and reads the text of its td#d cell; a failed
                // script counts as not yet.
                return text.equals(fx(() -> view.getEngine().executeScript("voice('" + id + "').find('td#d').text()")));
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static void click(String href) throws Exception {
        WebView view = TestApp.webView("lounge", "chatView");
        // Clicks the first anchor with exactly this href; with no such anchor the script fails and
        // fx throws.
        fx(() -> view.getEngine().executeScript("document.querySelector('a[href=\"" + href + "\"]').click()"));
    }

    @Test
    void holdingTheMicButtonPostsWhatTheMicHears() throws Exception {
        try (Peer bob = new Peer("bob", "lounge")) {
            Node mic = TestApp.node("lounge", "btnVoice");
            // A 200 ms hold is turned down with "Message too short".
            mouse(mic, MouseEvent.MOUSE_PRESSED);
            sleep(200);
            mouse(mic, MouseEvent.MOUSE_RELEASED);
            waitForView("lounge", "Message too short");
            mouse(mic, MouseEvent.MOUSE_PRESSED);
            // A 1.5 s hold; the 70 to 99 bound below brackets it with slack for press and release
            // timing.
            sleep(1500);
            mouse(mic, MouseEvent.MOUSE_RELEASED);
            waitForView("lounge", "alice posted a voice message");
            String header = bob.expect("cnVoiceData");
            // The id is the third token, after cnVoiceData and the room.
            String id = header.split(SEP)[2];
            waitForDuration(id, "2 s");
            assertTrue(header.startsWith(StringParser.Tokens("cnVoiceData", "lounge", id, "alice", 16000.0f)));
            // Gives late blocks time to land in seen before the packets are collected.
            sleep(300);
            List<ByteBuffer> packets = packets(bob, id);     // only this post: the short one was not sent
            assertTrue(packets.size() >= 70 && packets.size() < 100, packets.size() + " packets");
            OpusCodec codec = new OpusCodec();
            codec.setDecoderSampleRate(16000);
            ShortBuffer pcm = codec.decode(packets);
            double sum = 0;
            // The root mean square of the decoded samples must pass 1000, so silence fails; a sine
            // of amplitude 8000 would give about 5657.
            for (int n = 0; n < pcm.remaining(); n++) sum += pcm.get(n) * pcm.get(n);
            assertTrue(Math.sqrt(sum / pcm.remaining()) > 1000, "the mic's sound");
        }
    }

    @Test
    void anArrivingPostPlaysAndIsSaved() throws Exception {
        try (Peer bob = new Peer("bob", "lounge")) {
            List<ByteBuffer> tone = tone();
            // Growth is measured from here, so frames left by earlier tests don't count.
            long before = speaker();
            sendVoice(bob, 20001, tone);
            waitForView("lounge", "bob posted a voice message");
            waitForDuration(20001, "2 s");
            waitFor("the post played on arrival", () -> speaker() >= before + 15000);
            long played = speaker();
            // The audio link plays the post again; audiosave then asks for a name, answered with
            // "tone".
            click("ftopia:audio:20001");
            waitFor("the post played again", () -> speaker() >= played + 15000);
            click("ftopia:audiosave:20001");
            answer("tone", ButtonType.OK);
            // home is used as a prefix with no separator added.
            File saved = new File(Status.getInstance().home + "audio/tone.ftaudio");
            waitFor("the saved post", saved::exists);
            VoicePost vp = VoicePost.load(saved.getPath());
            // Holds because sendVoice read the packets through duplicates, leaving tone's buffers
            // unread.
            assertEquals(tone, vp.packets);
            assertEquals("bob", vp.metadata.get("poster"));
            assertEquals("tone", vp.metadata.get("name"));
        }
    }

    @Test
    void autoPlayAndTheVoiceLogFollowTheOptions() throws Exception {
        Options o = Options.getInstance();
        Chat chat = Chat.allRooms.get("lounge");
        o.Chat.PlayVoicePostsOnArrival = false;
        o.Chat.LogVoice = true;
        // fire flips the room's log check item before firing it; the finally flips it back the
        // same way.
        TestApp.fire(chat.cmLog);
        try (Peer bob = new Peer("bob", "lounge")) {
            List<ByteBuffer> tone = tone();
            File logged = new File(Status.getInstance().home + "log/lounge/audio/20002.ftaudio");
            // A file left by an earlier run is deleted, so the wait below sees only this run's
            // write.
            logged.delete();
            sendVoice(bob, 20002, tone);
            waitFor("the post in the log", logged::exists);
            // The same id again: two blocks of 50 packets, so the link shows 3 s and the log holds
            // 100 packets.
            sendVoice(bob, 20002, tone);     // a second later, as a live post's next block
            waitForDuration(20002, "3 s");
            // Nothing plays with auto-play off.
            assertFalse(chat.playback.checkPlaying(20002));
            // the log keeps the whole post, both blocks
            waitFor("the whole post in the log", () -> {
                // load may give null here, which counts as not yet.
                VoicePost vp = VoicePost.load(logged.getPath());
                return vp != null && vp.packets.size() == 100;
            });
            o.Chat.PlayVoicePostsOnArrival = true;
            // A new id with auto-play back on must start playing by itself.
            sendVoice(bob, 20003, tone);
            waitFor("auto-play", () -> chat.playback.checkPlaying(20003));
        } finally {
            // Auto-play on and voice logging off are restored even when an assertion fails, and
            // the log item is flipped back.
            o.Chat.PlayVoicePostsOnArrival = true;
            o.Chat.LogVoice = false;
            TestApp.fire(chat.cmLog);
        }
    }
}
