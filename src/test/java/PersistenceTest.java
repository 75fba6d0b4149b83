/*
 * Plays a short career on a record store kept on disk, ends the MIDlet through Exit and starts a
 * second one on the same store. The second game must come up with the first one's cash, car,
 * colour, upgrades, levels, championship values, scores and player id, and offer Continue.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PersistenceTest {
    @Test
    public void theCareerAndScoresSurviveARestart() throws Exception {
        // a record store on disk, in a home of the test's own
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        // --rms file keeps the record store as files under the temporary home, so the second start
        // reads what the first wrote.
        Game game = Game.start("--rms", "file");
        game.toMainMenu();
        game.openMenuItem(1);
        game.waitState(91);
        // The career takes the third car in another colour, then the garage buys top speed for 700
        // of the 1000 cash.
        game.key(game.action(Canvas.RIGHT));
        game.key(-6);
        game.key(game.action(Canvas.UP));
        Game.waitFor("the colour", () -> !(Boolean) game.stat("RaceCanvas", "carChanged"));
        game.key(-6);
        game.waitState(101);
        game.key(game.action(Canvas.RIGHT));
        game.key(game.action(Canvas.RIGHT));
        game.key(-6);
        game.waitState(93);
        game.key(game.action(Canvas.RIGHT));
        game.key(-6);
        game.key(-6); // top speed, 700
        game.key(-7);
        game.key(-7);
        game.waitState(101);
        game.key(game.action(Canvas.RIGHT)); // Race
        game.key(-6);
        game.waitState(92);
        game.key(-6);
        game.waitRaceRunning();
        // The win adds 800, so the restart expects 1000 - 700 + 800 = 1100.
        game.driveToFinish(true);
        // the scores and the championship's lost races, as the end of a championship saves them
        Object save = game.save();
        // The live cash, levels, stats and upgrades are passed in so that these two saves
        // overwrite none of them; 4321 and then 1234 become the best and last score.
        Game.call(save, "save", 4321, game.stat("RaceCanvas", "cash"), 77, (byte) 2, game.stat("RaceCanvas", "unlockedLevels"),
            Game.get(save, "carStats"), Game.get(save, "upgradeOwned"), (short) 3, 0, "", "", "");
        Game.call(save, "save", 1234, game.stat("RaceCanvas", "cash"), 77, (byte) 2, game.stat("RaceCanvas", "unlockedLevels"),
            Game.get(save, "carStats"), Game.get(save, "upgradeOwned"), (short) 3, 0, "p1000", "", "");
        game.key(-6);
        game.waitState(101);
        game.key(-7);
        game.waitState(12);
        // Item 6 exits, and the wait lets the first MIDlet end before the second one starts.
        game.openMenuItem(6);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(game.midlet) == null);

        Game again = Game.start("--rms", "file");
        // A different MIDlet object proves a real restart, so every value below came back from the
        // record store.
        assertNotSame(game.midlet, again.midlet);
        assertEquals(1000 - 700 + 800, again.stat("RaceCanvas", "cash"));
        assertEquals(77, again.stat("RaceCanvas", "championshipTime"));
        assertEquals((byte) 2, again.stat("RaceCanvas", "carType"));
        assertEquals(4, again.stat("RaceCanvas", "paletteIndex"));
        assertArrayEquals("the third car's stats, top speed upgraded", new short[] {2, 2, 2}, (short[]) again.stat("RaceCanvas", "carStats"));
        assertArrayEquals(new short[] {4, 0, 1, 0, 0, 0, 0}, (short[]) again.stat("RaceCanvas", "upgradeOwned"));
        assertArrayEquals(new short[] {0, 1, 0, 0, 0, 0}, (short[]) again.stat("RaceCanvas", "unlockedLevels"));
        assertEquals((short) 3, again.stat("RaceCanvas", "racesNotWon"));
        assertArrayEquals(new short[] {4321, 1234}, (short[]) Game.get(again.save(), "bestScores"));
        assertEquals("the verified player's id", "p1000", Game.get(again.save(), "userId"));
        again.toMainMenu();
        again.openMenuItem(1);
        assertEquals("Continue is offered", (byte) 1, Game.get(again.canvas(), "menuState"));
    }
}
