/*
 * Drives the game's score submission end to end against a local score server, which the class
 * setup starts as a separate JVM process. A daemon thread copies the server's merged output into a
 * shared console list. The setup polls that list for the "listening" line, and test b scans it for
 * the printed SMS password. The tests run in name order because they share one game and one
 * server: a leaves the form with Cancel, b logs in and uploads, and c kills the server, so c has
 * to run last.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Submits the last score to the stand-in score server in stubs/, started here. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreSubmissionTest {
    /**
     * Shared by every test; test c destroys it early, and stop destroys it again after the class.
     */
    static Process server;
    /**
     * Copy-on-write because the reader thread appends while test threads stream and join the list;
     * a plain list could throw ConcurrentModificationException mid-scan.
     */
    static final List<String> console = new CopyOnWriteArrayList<>();
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        // The server runs on the same java that runs the tests, launched in source-file mode
        // directly on the .java file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging stderr into stdout means compile errors or stack traces from the server also
        // reach the console list.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", "8087").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line);
                }
            } catch (Exception e) {
                // the server stopped
            }
        });
        // Daemon, so a reader blocked in readLine never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The game starts only once the server prints that line, which it does after its HTTP
        // server has started, so no request meets a closed port.
        Game.waitFor("the score server", () -> console.stream().anyMatch(l -> l.contains("listening")));
        game = Game.start();
        game.toMainMenu();
        // a last score, not yet submitted
        Game.call(game.save(), "save", 900, 0, 0, (byte) 0, new short[] {-1, 0, 0, 0, 0, 0}, new short[] {0, 0, 0},
            new short[] {2, 0, 0, 0, 0, 0, 0}, (short) 0, 0, "", "", "");
        // The tests start from state 50 reached here, and each test waits to get back to it.
        game.openMenuItem(3);
        game.waitState(50);
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /**
     * Answers arrive asynchronously, so the tests poll this field through Game.waitFor.
     */
    private String status() throws Exception {
        return (String) Game.get(game.canvas(), "statusText");
    }

    /** Submit on High Scores, then Login on the form with a phone number and a password (mode 2). */
    private Form login(String phone, String password) throws Exception {
        game.key(-6);
        Game.waitFor("the form", () -> Display.getDisplay(game.midlet).getCurrent() instanceof Form);
        Form form = (Form) Display.getDisplay(game.midlet).getCurrent();
        ((TextField) form.get(0)).setString(phone);
        if (password != null) {
            ((TextField) form.get(1)).setString(password);
        }
        // Fires the midlet's own loginCommand through its public commandAction, as choosing the
        // command on the form would.
        game.midlet.getClass().getMethod("commandAction", Command.class, Displayable.class)
            .invoke(game.midlet, Game.get(game.midlet, "loginCommand"), form);
        return form;
    }

    @Test
    public void a_aNumberThatIsNoPhoneNumberIsRefusedAndForgotten() throws Exception {
        // The '#' makes the number not all digits.
        Form form = login("12#34", null);
        assertEquals("only the phone number is asked", 1, form.size());
        Game.waitFor("the answer", () -> status().equals("Invalid phone number"));
        Game.waitFor("the number forgotten", () -> "".equals(Game.get(game.save(), "phoneNumber")));
        // Returns to state 50 so that test b starts from the same screen.
        game.key(-7); // Cancel
        game.waitState(50);
    }

    @Test
    public void b_phoneThenTheSmsPasswordThenTheScoreGivesTheRanking() throws Exception {
        login("5551234", null);
        Game.waitFor("the answer", () -> status().equals("Successfully send"));
        game.waitState(50);
        // The server prints a password from 1000 to 9999, so (\d+) captures four digits.
        Matcher sms = Pattern.compile("SMS to 5551234: your password is (\\d+)").matcher(String.join("\n", console));
        assertTrue(sms.find());

        // In this run the server hands out "p" plus the player count plus 1000, here "p1000", and
        // with one best score stored the rank is 1.
        Form form = login("5551234", sms.group(1));
        assertEquals("phone and password", 2, form.size());
        // "Successfully verified" gives way at once to the score's upload (mode 3), with the id the server handed out
        Game.waitFor("the ranking", () -> status().equals("Your Ranking:") && "1".equals(Game.get(game.canvas(), "subText")));
        assertTrue(((String) Game.get(game.save(), "userId")).matches("p\\d+"));
        assertEquals(3, Game.get(game.canvas(), "uploadMode"));
        Game.waitFor("the score marked as sent", () -> (Short) Game.get(game.save(), "scoreSent") == 1);
        game.waitState(50);
    }

    @Test
    public void c_withTheServerDownAConnectionErrorAndTheEmail() throws Exception {
        // Waiting for the process to exit closes the port before the key is pressed.
        server.destroy();
        server.waitFor();
        game.key(-6); // a verified player sends the score straight away
        Game.waitFor("the error", () -> status().equals("Connection error."));
        Game.waitFor("the email address", () -> "support@nightfall.example".equals(Game.get(game.canvas(), "messageText")));
        // a message longer than a line with no space or '@' to break at (a long id from a server) is still drawn
        Game.set(game.canvas(), "messageText", "p1234567890123456789012345678901234567890");
        // A separate daemon thread with a 10-second join makes a line-breaking loop that never
        // ends fail the assertion instead of hanging the suite.
        Thread draw = new Thread(() -> {
            try {
                Game.call(game.canvas(), "drawLoading");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        draw.setDaemon(true);
        draw.start();
        draw.join(10000);
        assertFalse("the message's lines are drawn", draw.isAlive());
        game.key(-7);
        game.waitState(50);
    }
}
