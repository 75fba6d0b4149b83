/*
 * Checks both ways out of the game: the main menu's last item, and Exit in the pause menu of a
 * running race, each in a fresh game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    private void waitForTheEnd(Game game) throws Exception {
        game.waitState(20);
        // The end shows as MicroEmulator's bridge dropping this MIDlet's context.
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(game.midlet) == null);
    }

    @Test
    public void exitFromTheMainMenuShowsPoweredByThenEndsTheMIDlet() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.openMenuItem(6);
        waitForTheEnd(game);
    }

    @Test
    public void exitFromThePauseMenuEndsTheMIDlet() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        game.toTrackSelection();
        game.key(-6);
        game.waitRaceRunning();
        game.key(-6);
        // Up from the first pause item wraps round to the last one.
        game.key(game.action(Canvas.UP));
        assertEquals("Exit", ((String[]) Game.get(game.canvas(), "pauseItems"))[game.selection()]);
        game.key(game.action(Canvas.FIRE));
        waitForTheEnd(game);
    }
}
