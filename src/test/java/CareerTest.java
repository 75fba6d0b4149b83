/*
 * Walks one career through a single shared game in a fixed order: the methods run by name, so each
 * test starts where the one before left the game, on the underground menu (state 101). Checks read
 * the game's statics and its save object by reflection through Game. Some tests write into arrays
 * returned by stat, and since those are the game's own arrays, the writes reach the game directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The underground career, in the order a player goes through it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Started once for the whole class, so cash, upgrades and levels carry over from test to test.
     */
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
        game.toMainMenu();
    }

    private int cash() throws Exception {
        return (Integer) game.stat("RaceCanvas", "cash");
    }

    private short[] levels() throws Exception {
        return (short[]) game.stat("RaceCanvas", "unlockedLevels");
    }

    /** From the underground menu: Free Run (0) or Race (1) on the track shown first, to the finish. */
    private void race(int mode, boolean win) throws Exception {
        // Right browses the modes until the wanted one is selected; -6 opens the track selection
        // (state 92) and a second -6 races the track shown first.
        while (game.selection() != mode) {
            game.key(game.action(Canvas.RIGHT));
        }
        game.key(-6);
        game.waitState(92);
        game.key(-6);
        game.waitRaceRunning();
        game.driveToFinish(win);
    }

    private void continueToUnderground() throws Exception {
        // Waiting for 101 makes sure the next race starts from the underground menu again.
        game.key(-6);
        game.waitState(101);
    }

    @Test
    public void a_newGameSavesACareerWith1000CashAndContinueIsOfferedAfter() throws Exception {
        // Item 1 starts a career at the car selection; the colour wait lets the redrawn car finish
        // before Fire confirms it.
        game.openMenuItem(1);
        game.waitState(91);
        game.key(game.action(Canvas.LEFT));
        game.key(game.action(Canvas.FIRE));
        game.key(game.action(Canvas.DOWN));
        game.key(game.action(Canvas.DOWN));
        Game.waitFor("the colour", () -> !(Boolean) game.stat("RaceCanvas", "carChanged"));
        game.key(game.action(Canvas.FIRE));
        game.waitState(101);
        // A new career holds 1000 cash and car 1 with stats {1, 3, 1}, and all six level slots are
        // still zero.
        assertEquals(1000, cash());
        Object save = game.save();
        assertEquals(1000, Game.get(save, "cash"));
        assertEquals((byte) 1, Game.get(save, "carType"));
        assertArrayEquals(new short[] {2, 0, 0, 0, 0, 0, 0}, (short[]) Game.get(save, "upgradeOwned"));
        assertArrayEquals("the second car's stats", new short[] {1, 3, 1}, (short[]) Game.get(save, "carStats"));
        assertArrayEquals(new short[6], (short[]) Game.get(save, "unlockedLevels"));
        assertEquals("Free Run", ((String[]) Game.get(game.canvas(), "modeItems"))[0]);

        game.key(-7);
        game.waitState(12);
        // a quick race's car choice, left at the track selection
        game.toTrackSelection();
        game.key(-7);
        game.waitState(91);
        game.key(-7);
        game.waitState(12);
        game.openMenuItem(1);
        // Once a career is saved, item 1 opens a choice (menuState 1), and Fire there goes
        // straight to the underground menu with the career's car, not the quick race's.
        assertEquals("Continue or New Game", (byte) 1, Game.get(game.canvas(), "menuState"));
        game.key(game.action(Canvas.FIRE));
        game.waitState(101);
        assertArrayEquals("the career's car again", new short[] {1, 3, 1}, (short[]) game.stat("RaceCanvas", "carStats"));
    }

    @Test
    public void b_garageSellsUpgradesForCashUpToTheirSecondLevelAndSavesOnBack() throws Exception {
        game.key(game.action(Canvas.RIGHT));
        game.key(game.action(Canvas.RIGHT));
        game.key(-6);
        game.waitState(93);
        // Both arrays are read once, so the asserts below see the purchases only because the
        // garage writes into these same arrays.
        short[] stats = (short[]) game.stat("RaceCanvas", "carStats");
        short[] owned = (short[]) game.stat("RaceCanvas", "upgradeOwned");
        assertEquals("the first upgrade: handling for 1000", 1, game.selection());
        // These two presses spend all 1000 cash on handling level 1, so stats[2] goes from 1 to 2
        // and owned[1] from 0 to 1.
        game.key(-6);
        game.key(-6);
        assertEquals(0, cash());
        assertEquals(2, stats[2]);
        assertEquals(1, owned[1]);

        game.key(-6);
        assertEquals("2000 is more than the cash", 1, owned[1]);
        assertEquals(2, stats[2]);

        // Level 2 costs 2000, so from 5000 the cash falls to 3000; it is the last level, so the
        // press after it changes nothing.
        game.setStat("RaceCanvas", "cash", 5000);
        game.key(-6);
        assertEquals(3000, cash());
        assertEquals(3, stats[2]);
        assertEquals(2, owned[1]);
        game.key(-6);
        assertEquals("a maxed upgrade is not sold again", 3000, cash());
        assertEquals(3, stats[2]);

        game.key(-7);
        game.key(-7);
        game.waitState(101);
        Object save = game.save();
        assertEquals(3000, Game.get(save, "cash"));
        assertEquals(3, ((short[]) Game.get(save, "carStats"))[2]);
        assertEquals(2, ((short[]) Game.get(save, "upgradeOwned"))[1]);
    }

    @Test
    public void c_racesPayCashAndMarkTheTrackFreeRunPaysNothing() throws Exception {
        int cash = cash();
        // Payouts traced through these races: 800 for a first win on a track, 400 for a later win,
        // 150 for a loss and 0 for free run, 1350 in all.
        race(1, true);
        assertEquals("a first win on track 1", 800, game.stat("RaceCanvas", "cashWon"));
        assertEquals(cash + 800, cash());
        assertEquals(1, levels()[1]);
        assertEquals(1, ((short[]) Game.get(game.save(), "unlockedLevels"))[1]);
        assertEquals(cash + 800, Game.get(game.save(), "cash"));
        continueToUnderground();

        race(1, true);
        assertEquals("a win after the first", 400, game.stat("RaceCanvas", "cashWon"));
        continueToUnderground();

        race(1, false);
        assertEquals("a loss", 150, game.stat("RaceCanvas", "cashWon"));
        continueToUnderground();

        race(0, true);
        assertEquals("free run", 0, game.stat("RaceCanvas", "cashWon"));
        assertEquals(cash + 800 + 400 + 150, cash());
        continueToUnderground();
    }

    @Test
    public void d_championshipOnceAllTracksAreWonEndsWithTheFinalScore() throws Exception {
        // Marking slots 1 to 5 in the live array counts every track as won without racing; slot 0
        // is the championship's.
        short[] levels = levels();
        for (int i = 1; i <= 5; i++) {
            levels[i] = 1;
        }
        game.key(-7);
        game.waitState(12);
        game.openMenuItem(1);
        game.key(game.action(Canvas.FIRE));
        game.waitState(101);
        assertTrue("the championship is offered", (Boolean) game.stat("RaceCanvas", "championshipReady"));
        game.key(-6);
        game.waitState(92);
        // Slot 0 holds the championship's track: 1 here, 2 after the win below, and 5 for the last
        // track.
        assertEquals(1, levels()[0]);
        assertEquals(1, ((short[]) Game.get(game.save(), "unlockedLevels"))[0]);
        game.key(game.action(Canvas.RIGHT));
        assertEquals("the track is fixed", 0, game.selection());
        game.key(-6);
        game.waitRaceRunning();
        game.driveToFinish(true);
        assertEquals(2, levels()[0]);
        int time = (Integer) game.stat("RaceCanvas", "championshipTime");
        continueToUnderground();

        // on to the last track
        levels()[0] = 5;
        // Game.call finds save by its name and twelve arguments; the third carries the
        // championship time, as PersistenceTest reads it back.
        Game.call(game.save(), "save", 0, cash(), time, (byte) 1, levels(), new short[] {1, 3, 3},
            new short[] {2, 2, 0, 0, 0, 0, 0}, (short) 0, 0, "", "", "");
        race(1, false);
        assertEquals("a lost race is counted", (short) 1, game.stat("RaceCanvas", "racesNotWon"));
        continueToUnderground();
        race(1, true);
        assertEquals("the fifth track", (byte) 5, game.stat("RaceCanvas", "trackIndex"));
        assertTrue((Boolean) game.stat("RaceCanvas", "allLevelsDone"));
        time = (Integer) game.stat("RaceCanvas", "championshipTime");
        assertTrue(time > 0);
        short best = ((short[]) Game.get(game.save(), "bestScores"))[0];
        // For a time of 100 this gives 5000 - 200 - 10 = 4790.
        assertEquals(5000 - 2 * time - 10, best);
        // After the last track slot 0 is -1, and -6 on the finish screen leads to state 50.
        assertEquals(-1, levels()[0]);
        game.key(-6);
        game.waitState(50);
    }
}
