/*
 * Launches the game and checks its start. First the splash must be current with its logo loaded.
 * Then, after state 11, the canvas must replace the splash and the midlet's splash field must be
 * null. Last, the title screen's fonts, images, 7-pixel-wide arrows and enabled intro music must
 * be loaded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashShowsTheLogosThenTheTitleScreenWithItsArt() throws Exception {
        Game game = Game.launch();
        Object splash = Game.get(game.midlet, "splash");
        Game.waitFor("the splash", () -> Display.getDisplay(game.midlet).getCurrent() == splash);
        assertNotNull(Game.get(splash, "logo"));

        game.waitState(11);
        // Both conditions must hold together, so a canvas shown while the splash is still
        // referenced keeps the wait going.
        Game.waitFor("the title screen, the splash let go", () -> Display.getDisplay(game.midlet).getCurrent() == game.canvas()
                && Game.get(game.midlet, "splash") == null);
        for (String font : new String[] {"smallFont", "mediumFont", "largeFont"}) {
            assertNotNull(font, game.stat("TextRenderer", font));
        }
        for (String image : new String[] {"titleImage", "coverImage", "logoImage", "panelImage", "roadImage", "titleBarImage"}) {
            assertNotNull(image, game.stat("RaceCanvas", image));
        }
        for (Image arrow : (Image[]) game.stat("RaceCanvas", "arrowImages")) {
            assertEquals(7, arrow.getWidth());
        }
        assertTrue("the intro music is on", (Boolean) Game.get(game.stat("RaceCanvas", "introMusic"), "enabled"));
    }
}
