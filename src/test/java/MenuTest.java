/*
 * Checks the main menu and the screens it opens, each test starting and ending at the main menu of
 * one shared game. Browsing is checked with the arrow keys and the number keys, text screens by
 * their scroll offset, the high scores by pixels of the screen buffer, and the sound toggle by the
 * enabled flags of the five music players and the labels of both menus.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
        game.toMainMenu();
    }

    @Before
    public void atMainMenu() throws Exception {
        // Each test must end back at state 12, and this wait keeps the next one from starting
        // before that.
        game.waitState(12);
    }

    @Test
    public void browsingWrapsAroundTheSevenItemsBothWays() throws Exception {
        // Left from 0 wraps to 6, and the 6 key forward to 0; the loop alternates the 8 key and
        // Down, each one step on, so i = 7 gives 7 % 7 = 0.
        while (game.selection() != 0) {
            game.key(game.action(Canvas.RIGHT));
        }
        game.key(game.action(Canvas.LEFT));
        assertEquals(6, game.selection());
        game.key(54); // 6: next
        assertEquals(0, game.selection());
        for (int i = 1; i <= 7; i++) {
            game.key(i % 2 == 0 ? game.action(Canvas.DOWN) : 56);
            assertEquals(i % 7, game.selection());
        }
        game.key(50); // 2: previous
        assertEquals(6, game.selection());
        assertEquals("Exit", ((String[]) Game.get(game.canvas(), "menuItems"))[6]);
    }

    @Test
    public void helpScrollsPageByPageAboutShowsItsTextBackReturns() throws Exception {
        // Item 4 shows 23 lines; each Down scrolls 84 pixels until -252, where the fourth press
        // stops, and Up goes back one page.
        game.openMenuItem(4);
        game.waitState(41);
        assertEquals(23, ((String[]) Game.get(game.canvas(), "textLines")).length);
        int[] pages = {-84, -168, -252, -252};
        for (int page : pages) {
            game.key(game.action(Canvas.DOWN));
            assertEquals(page, game.stat("RaceCanvas", "scroll"));
        }
        game.key(game.action(Canvas.UP));
        assertEquals(-168, game.stat("RaceCanvas", "scroll"));
        game.key(-7);
        game.waitState(12);

        game.openMenuItem(5);
        game.waitState(42);
        assertEquals("Nightfall Games", ((String[]) Game.get(game.canvas(), "textLines"))[2]);
        game.key(game.action(Canvas.DOWN));
        assertEquals("About fits one page", 0, game.stat("RaceCanvas", "scroll"));
        game.key(-7);
        game.waitState(12);
    }

    @Test
    public void highScoresShowTheSavedBestAndLastScore() throws Exception {
        // Saved in turn, 700 becomes the best score and 40 the last one.
        Object save = game.save();
        Game.call(save, "save", 700, 0, 0, (byte) 0, new short[] {-1, 0, 0, 0, 0, 0}, new short[] {0, 0, 0},
            new short[] {2, 0, 0, 0, 0, 0, 0}, (short) 0, 1, "", "", "");
        Game.call(save, "save", 40, 0, 0, (byte) 0, new short[] {-1, 0, 0, 0, 0, 0}, new short[] {0, 0, 0},
            new short[] {2, 0, 0, 0, 0, 0, 0}, (short) 0, 1, "", "", "");
        game.openMenuItem(3);
        game.waitState(50);
        // The pause gives the screen time to draw into the buffer that drawn() reads.
        Thread.sleep(300);
        // the medium font's glyphs: three digits of the best score, two of the last one
        assertTrue(drawn(17 + 25, 85));
        // 700 has three digits, so a glyph reaches x = 42 on the best row; 40 has two, which reach
        // x = 32 but leave x = 42 empty on the last row.
        assertTrue(drawn(17 + 15, 120));
        assertFalse(drawn(17 + 25, 120));
        game.key(-7);
        game.waitState(12);
    }

    /**
     * A pixel counts as drawn when its RGB, with alpha masked off, is the score colour 0xffe678.
     */
    private boolean drawn(int x, int y) throws Exception {
        int[] pixel = new int[1];
        ((Image) game.stat("RaceCanvas", "bufferImage")).getRGB(pixel, 0, 1, x, y, 1, 1);
        return (pixel[0] & 0xffffff) == 0xffe678;
    }

    @Test
    public void soundOffMutesAllFivePlayersAndRelabelsBothMenus() throws Exception {
        String[] players = {"introMusic", "endingMusic", "enterMusic", "selectMusic", "raceMusic"};
        // Item 2 switches the sound off; each menu's label then reads the other setting, Sound On.
        game.openMenuItem(2);
        for (String player : players) {
            assertFalse(player, (Boolean) Game.get(game.stat("RaceCanvas", player), "enabled"));
        }
        assertEquals("Sound On", ((String[]) Game.get(game.canvas(), "menuItems"))[2]);
        assertEquals("Sound On", ((String[]) Game.get(game.canvas(), "pauseItems"))[2]);

        game.key(game.action(Canvas.FIRE));
        for (String player : players) {
            assertTrue(player, (Boolean) Game.get(game.stat("RaceCanvas", player), "enabled"));
        }
        assertEquals("Sound Off", ((String[]) Game.get(game.canvas(), "menuItems"))[2]);
        assertEquals("Sound Off", ((String[]) Game.get(game.canvas(), "pauseItems"))[2]);

        // music that the phone could not load is replayed as silence, not a crash
        Object unplayable = game.type("player.SoundPlayer").getConstructor(String.class, String.class).newInstance("/Enter.mid", "audio/x-unknown");
        // replay(1) on a player with an unknown content type must return without throwing.
        Game.call(unplayable, "replay", 1);
    }
}
