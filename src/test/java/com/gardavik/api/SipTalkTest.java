/*
 * Integration tests that drive the SipTalk singleton against a kamailio process started once for
 * the class, with separate sipp runs playing the far end. Each test begins logged in as alice
 * through setUp. Handler messages from a call are recorded in events, and incoming offers reach
 * the registered callback and are recorded in offers. await polls a condition while turning the
 * Robolectric main looper, and Sipp.end waits for a run and returns its SIP message trace for the
 * assertions.
 */
package com.gardavik.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.gardavik.api.TalkApi.TalkMode;
import com.gardavik.view.VideoStreamsView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** SipTalk against kamailio (stubs/sip-server) with sipp as the far end, all on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SipTalkTest {
    /**
     * Maps an authUser to the password sipp gets with -ap. Only bob and carol are present, so any
     * other authUser gets null here, and List.of in the Sipp constructor then throws
     * NullPointerException.
     */
    static final Map<String, String> PASSWORDS = Map.of("bob", "5257F199A99DF32AD9C10FD9D4D3FFC6",
            "carol", "C0613281ADD3B771AF7636BDD5995B9F");
    /**
     * Shared by every test in the class: started in startServer and destroyed in stopServer.
     */
    static Process kamailio;
    /**
     * Numbers the trace files. The pre-increment in trace makes the first run write
     * target/sipp-1.log.
     */
    static int sipps = 0;
    /**
     * Thread-safe lists, because await reads them on the test thread while the handler and the
     * offer callback add entries.
     */
    final List<Integer> events = new CopyOnWriteArrayList<>();
    final List<Object[]> offers = new CopyOnWriteArrayList<>();
    /**
     * A singleton, so its login and call state carry over between tests; setUp therefore logs in
     * again each time.
     */
    SipTalk talk = SipTalk.getInstance();
    Context ctx = RuntimeEnvironment.getApplication();
    Handler handler;

    /** A sipp run: [service] is user, challenges are answered as authUser. */
    static class Sipp {
        final Process process;
        /**
         * sipp writes every SIP message here through -trace_msg and -message_file, and end() reads
         * the file back.
         */
        final File trace = new File("target/sipp-" + ++sipps + ".log");

        Sipp(String scenario, String user, String authUser, int port, String... more) throws Exception {
            // A scenario containing "/" is taken as a path, which lets endsCallsTheFarEndRefuses
            // pass a generated file; otherwise it names src/test/sipp/<name>.xml. -m 1 makes sipp
            // stop after one call, and -p binds the local port that tells the runs apart (7002 for
            // bob, 7003 and 7004 for callers).
            List<String> command = new ArrayList<>(List.of("sipp", "127.0.0.1:6050", "-sf",
                    scenario.contains("/") ? scenario : "src/test/sipp/" + scenario + ".xml", "-m", "1", "-i", "127.0.0.1", "-p", "" + port,
                    "-s", user, "-au", authUser, "-ap", PASSWORDS.get(authUser), "-timeout", "20",
                    "-nostdin", "-trace_msg", "-message_file", trace.getPath()));
            // Extra options go after the fixed ones, for example "-d", "2000".
            command.addAll(List.of(more));
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(trace.getPath() + ".out")).start();
        }

        String end() throws Exception {
            // Waits at most 30 s, longer than sipp's own -timeout of 20 s, and then kills the run.
            // A killed run exits non-zero, so the next assertion fails the test instead of letting
            // it hang.
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
            assertEquals(0, process.waitFor());
            return Files.readString(trace.toPath());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        File run = new File("target/kamailio");
        run.mkdirs();
        kamailio = new ProcessBuilder("kamailio", "-f", "stubs/sip-server/kamailio.cfg", "-DD", "-E",
                "-n", "1", "-Y", run.getAbsolutePath()).redirectErrorStream(true)
                .redirectOutput(new File("target/kamailio.log")).start();
        // A fixed pause for kamailio to start listening; nothing checks that it is ready.
        Thread.sleep(500);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Releases the SipTalk stack before the server goes away.
        SipTalk.getInstance().reclaim();
        kamailio.destroy();
        kamailio.waitFor();
    }

    @Before
    public void setUp() {
        // Records only msg.what, so tests check which events happened and in what order, not their
        // arguments.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        };
        // Keeps peer, SDP and mode and drops the stamp.
        talk.register((peer, sdp, mode, stamp) -> offers.add(new Object[] {peer, sdp, mode}));
        talk.showSipDetailLog(false);
        login("alice-secret", "registration: 200");
    }

    /**
     * Up to 200 rounds, each advancing the main looper by 20 ms so posted events are delivered and
     * then sleeping 50 ms of real time for the SIP threads. A condition still false after about 10
     * s of sleeping fails with "timed out".
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(50);
        }
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * The log is reset first so that a registration line from an earlier login can't satisfy the
     * wait.
     */
    void login(String password, String state) {
        ShadowLog.reset();
        talk.login("127.0.0.1", "alice", password);
        try {
            await(() -> logged("SipSua", state));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** bob registered with sipp, then waiting on the same port with the scenario given. */
    Sipp bob(String scenario, String... more) throws Exception {
        // The first run registers bob from port 7002 and must exit 0. The second run waits on the
        // same port, where the server then routes calls for bob.
        new Sipp("register", "bob", "bob", 7002).end();
        return new Sipp(scenario, "bob", "bob", 7002, more);
    }

    @Test
    public void logsInLogsOutAndIsRefusedAWrongPassword() throws Exception {
        // With a 401 alice is not registered, so the caller gets 404. The same happens after
        // logout, once the 300 ms pause has let the unregistration reach the server.
        login("wrong", "registration: 401");
        assertTrue(new Sipp("caller", "alice", "carol", 7004).end().contains("SIP/2.0 404 Not Found"));
        login("alice-secret", "registration: 200");
        talk.logout();
        Thread.sleep(300);
        assertTrue(new Sipp("caller", "alice", "carol", 7004).end().contains("SIP/2.0 404 Not Found"));
    }

    @Test
    public void placesACallAndHangsUp() throws Exception {
        Sipp far = bob("answer");
        assertTrue(talk.startOrig(ctx, handler, new VideoStreamsView(ctx), 0, TalkMode.MODE_VOICE, "bob"));
        await(() -> events.contains(TalkApi.TALK_ANSWERED));
        // The far end's answer SDP reaches TalkUtil's log.
        assertTrue(logged("TalkUtil", "s=far end"));
        talk.hangup();
        String trace = far.end();
        assertTrue(trace.contains("INVITE sip:bob@127.0.0.1:7002"));
        // The offer carried a host candidate on 127.0.0.1.
        assertTrue(trace.contains("a=candidate:1 1 udp 2122260223 127.0.0.1 "));
        assertTrue(trace.contains("BYE sip:"));
        assertFalse(events.contains(TalkApi.TALK_FAILED));
    }

    @Test
    public void takesACallAndAnswersAnotherBusy() throws Exception {
        // -d sets sipp's default pause to 2000 ms, which keeps the scenario going long enough for
        // the busy check below.
        Sipp far = new Sipp("caller", "alice", "carol", 7003, "-d", "2000");
        await(() -> !offers.isEmpty());
        assertEquals("carol", offers.get(0)[0]);
        assertEquals(TalkMode.MODE_VOICE, offers.get(0)[2]);
        assertTrue(talk.startTerm(ctx, handler, new VideoStreamsView(ctx), 0, (String) offers.get(0)[1]));
        await(() -> events.contains(TalkApi.TALK_PREPARED));
        // A second caller during the call gets 486, and then the first caller's hangup arrives as
        // TALK_HANGUP.
        assertTrue(new Sipp("caller", "alice", "carol", 7004).end().contains("SIP/2.0 486 Busy Here"));
        await(() -> events.contains(TalkApi.TALK_HANGUP));
        String trace = far.end();
        // Takes the answer SDP from the trace: the text after this m=audio line, up to the next
        // "-----" that sipp writes between messages.
        String answer = trace.split("m=audio 9 RTP/AVP 102 0 111")[1].split("-----")[0];
        assertFalse(answer.contains("a=fmtp:111"));
        assertTrue(answer.contains("a=candidate:1 1 udp 2122260223 127.0.0.1 "));
        talk.endCall();
    }

    @Test
    public void endsCallsTheFarEndRefuses() throws Exception {
        // Each case pairs a final status that the far end sends with the event that startOrig's
        // handler must receive.
        Object[][] cases = {{"486 Busy Here", TalkApi.TALK_BUSY}, {"603 Decline", TalkApi.TALK_REFUSED},
                {"500 Server Internal Error", TalkApi.TALK_FAILED}};
        for (Object[] c : cases) {
            // Fills refuse.xml's [status] placeholder into a file under target. That path contains
            // "/", so Sipp uses it as it is.
            String refuse = "target/refuse-" + c[1] + ".xml";
            Files.writeString(Path.of(refuse), Files.readString(Path.of("src/test/sipp/refuse.xml"))
                    .replace("[status]", (String) c[0]));
            Sipp far = bob(refuse);
            // Cleared after each registration so that the previous case's event can't satisfy the
            // await.
            events.clear();
            assertTrue(talk.startOrig(ctx, handler, new VideoStreamsView(ctx), 0, TalkMode.MODE_VOICE, "bob"));
            await(() -> events.contains(c[1]));
            far.end();
            talk.hangup();
        }

        Sipp far = new Sipp("caller", "alice", "carol", 7004);
        await(() -> !offers.isEmpty());
        // Refusing the pending offer sends 603 to the caller.
        talk.refuse();
        assertTrue(far.end().contains("SIP/2.0 603 Decline"));
        // With no callback registered, an incoming call is answered with 500.
        talk.register(null);
        assertTrue(new Sipp("caller", "alice", "carol", 7004).end().contains("SIP/2.0 500 "));
    }

    @Test
    public void endsACallAfterReclaimAndLogsInAgain() throws Exception {
        // hangup and refuse with no call after reclaim must not throw, and sendMessage returns -1.
        // The login at the end shows the stack comes back.
        talk.reclaim();
        talk.hangup();
        talk.refuse();
        assertEquals(-1, talk.sendMessage("bob", "hello bob"));
        login("alice-secret", "registration: 200");
    }

    @Test
    public void sendsAMessage() throws Exception {
        Sipp far = bob("message");
        // 0 means the MESSAGE was sent; the trace then shows it reached bob with its text.
        assertEquals(0, talk.sendMessage("bob", "hello bob"));
        String trace = far.end();
        assertTrue(trace.contains("MESSAGE sip:bob@127.0.0.1:7002"));
        assertTrue(trace.contains("hello bob"));
    }
}
