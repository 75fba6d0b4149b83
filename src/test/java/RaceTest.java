/*
 * Drives quick races on one shared game and watches RoadRenderer's fields and RaceCanvas statics
 * while it runs. Each test races from the main menu and ends back there; clearRoad moves the
 * computer cars far ahead, so that speed, steering, brake and nitro follow the physics alone.
 * Distances and steering are 16.16 fixed point, so a value shifted by 16 reads in units or pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
        game.toMainMenu();
    }

    @Before
    public void atMainMenu() throws Exception {
        // Each test ends with toMenu or a finish that leads back to state 12, and this wait holds
        // the next test until it is there.
        game.waitState(12);
    }

    /** Quick Race with the first car and colour on a track. */
    private Object race(int track) throws Exception {
        // Track n is selection n - 1 on the track selection.
        game.toTrackSelection();
        while (game.selection() != track - 1) {
            game.key(game.action(Canvas.RIGHT));
        }
        game.key(-6);
        game.waitRaceRunning();
        return game.race();
    }

    /** The colour of the big car picture on the car selection. */
    private int carColour() throws Exception {
        // One pixel at (60, 30) of the third car image, so a change of colour shows as a new
        // value.
        int[] pixel = new int[1];
        ((Image[]) game.stat("RaceCanvas", "carImages"))[2].getRGB(pixel, 0, 1, 60, 30, 1, 1);
        return pixel[0];
    }

    private int speed() throws Exception {
        return (Integer) Game.get(game.race(), "speed");
    }

    private int limit() throws Exception {
        return (Integer) game.stat("RoadRenderer", "baseSpeedLimit");
    }

    /** Keeps the computer cars far ahead, out of sight, so that nothing is hit. */
    private void clearRoad() throws Exception {
        for (Object car : (Object[]) game.stat("RaceCanvas", "opponents")) {
            // 60000 units is over twice the longest track, 29000 units for track 5, so these cars
            // stay past the finish and out of sight.
            Game.set(car, "distance", 60000L << 16);
        }
    }

    private void toMenu() throws Exception {
        // -6 pauses, and Down with Fire takes the second pause item, which returns to the main
        // menu.
        game.key(-6);
        game.key(game.action(Canvas.DOWN));
        game.key(game.action(Canvas.FIRE));
        game.waitState(12);
    }

    @Test
    public void quickRaceFromCarColourAndTrackToTheFinishScreen() throws Exception {
        game.openMenuItem(0);
        game.waitState(91);
        // With the first car shown, one Right gives selection 2, so the cars wrap round; Fire then
        // moves on to that car's colours.
        game.key(game.action(Canvas.RIGHT));
        assertEquals("Right browses to the previous car", 2, game.selection());
        game.key(game.action(Canvas.FIRE));
        Image before = ((Image[]) game.stat("RaceCanvas", "carImages"))[2];
        int firstColour = carColour();
        // Down takes colour 1 and the car image is built again, so the pixel is read only once
        // carChanged is false.
        game.key(game.action(Canvas.DOWN));
        Game.waitFor("the new colour", () -> !(Boolean) game.stat("RaceCanvas", "carChanged"));
        assertEquals(1, game.stat("RaceCanvas", "paletteChoice"));
        assertNotSame("the car is encoded anew", before, ((Image[]) game.stat("RaceCanvas", "carImages"))[2]);
        assertNotEquals(firstColour, carColour());
        // Back to the cars and the same car again: the colour choice starts at the first colour, as shown
        game.key(-7);
        game.key(game.action(Canvas.FIRE));
        Game.waitFor("the car redrawn", () -> !(Boolean) game.stat("RaceCanvas", "carChanged"));
        assertEquals(0, game.stat("RaceCanvas", "paletteChoice"));
        assertEquals(firstColour, carColour());
        game.key(game.action(Canvas.DOWN));
        game.key(-6);
        game.waitState(92);
        assertEquals(1, ((Integer) game.stat("RaceCanvas", "paletteIndex")).intValue());

        // Each track's description is in textLines; Down scrolls it 36 pixels, and two Lefts from
        // San Francisco reach New York, which Fire races as track 5.
        game.key(game.action(Canvas.RIGHT));
        assertEquals("San Francisco", ((String[]) Game.get(game.canvas(), "textLines"))[0]);
        game.key(game.action(Canvas.DOWN));
        assertEquals("the description scrolls", -36, game.stat("RaceCanvas", "scroll"));
        game.key(game.action(Canvas.LEFT));
        game.key(game.action(Canvas.LEFT));
        assertEquals("New York", ((String[]) Game.get(game.canvas(), "textLines"))[0]);
        game.key(game.action(Canvas.FIRE));
        game.waitRaceRunning();
        assertEquals((byte) 5, game.stat("RaceCanvas", "trackIndex"));
        assertEquals((byte) 2, game.stat("RaceCanvas", "carType"));

        // A quick race win finishes first, and a quick race pays no cash.
        game.driveToFinish(true);
        assertEquals(1, game.stat("RaceCanvas", "finalPosition"));
        assertEquals("st", game.stat("RaceCanvas", "positionSuffix"));
        assertEquals(0, game.stat("RaceCanvas", "cashWon"));
        assertTrue(((String) game.stat("RaceCanvas", "secondText")).length() == 2);
        game.key(-6);
        game.waitState(12);
    }

    @Test
    public void countdownThenSpeedRisesToTheLimitSteeringAndBrake() throws Exception {
        game.toTrackSelection();
        // The countdown runs in state 90; waitRaceRunning then waits for frame above 31 and a
        // speed above 0.
        game.key(-6);
        game.waitState(90);
        assertEquals("no driving in the countdown", 0, speed());
        game.waitRaceRunning();
        Object road = game.race();
        clearRoad();
        // Exact equality works because stepPhysics stops at the limit with Math.min when speeding
        // up and Math.max when slowing down.
        Game.waitFor("the top speed", () -> speed() == limit());
        long distance = (Long) Game.get(road, "distance");
        Thread.sleep(300);
        assertTrue("the car drives on", (Long) Game.get(road, "distance") > distance);
        // The first car's limit is 208 << 18, that is 54525952.
        assertEquals("the speedometer at the first car's top speed", 208, limit() >> 18);

        int place = (Integer) Game.get(road, "posX");
        // While Left is held, each step moves posX by (speed >> 10) * (steerRate + 3); 20 << 16 is
        // 20 pixels.
        game.press(game.action(Canvas.LEFT));
        Game.waitFor("the car to move left", () -> (Integer) Game.get(road, "posX") < place - (20 << 16));
        game.release(game.action(Canvas.LEFT));
        assertFalse((Boolean) Game.get(road, "steerLeft"));
        int left = (Integer) Game.get(road, "posX");
        // The 6 key, 54, steers right.
        game.press(54);
        Game.waitFor("the car to move right", () -> (Integer) Game.get(road, "posX") > left + (20 << 16));
        game.release(54);

        game.press(55); // 7 brakes
        // Braking takes three times the acceleration off each step; the full limit is reached
        // again only on the road, since off it the limit is halved.
        Game.waitFor("the brake", () -> speed() < limit() / 2);
        game.release(55);
        assertFalse("the brake lets go", (Boolean) game.stat("RaceCanvas", "brakeHeld"));
        Game.waitFor("the speed to come back", () -> speed() == limit());
        toMenu();
    }

    @Test
    public void nitroPassesTheLimitAndDrainsTheMeterUntilItRunsDry() throws Exception {
        race(1);
        clearRoad();
        game.key(game.action(Canvas.FIRE));
        assertFalse("no nitro without charge", (Boolean) game.stat("RaceCanvas", "nitroOn"));
        Game.waitFor("the top speed", () -> speed() == limit());
        // A charge of 60 drains by 2 a step, so nitro lasts 30 steps and lifts the limit by 24 <<
        // 20; the 5 key, 53, starts it.
        game.setStat("RaceCanvas", "nitroBar", 60);
        game.key(53);
        assertTrue((Boolean) game.stat("RaceCanvas", "nitroOn"));
        Game.waitFor("nitro speed", () -> speed() > limit() + (10 << 20));
        assertTrue((Integer) game.stat("RaceCanvas", "nitroBar") < 60);
        Game.waitFor("the meter to run dry", () -> !(Boolean) game.stat("RaceCanvas", "nitroOn"));
        assertTrue((Integer) game.stat("RaceCanvas", "nitroBar") < 5);
        // After nitro ends, Math.max brings the speed down to exactly the limit.
        Game.waitFor("the limit again", () -> speed() == limit());
        toMenu();
    }

    @Test
    public void aHitCostsSpeedAndPushesTheOtherCarAsideThePositionCountsCarsAhead() throws Exception {
        Object road = race(2);
        clearRoad();
        Game.waitFor("the top speed", () -> speed() == limit());
        Object[] cars = (Object[]) game.stat("RaceCanvas", "opponents");
        // With all four cars ahead the player is fifth; sending cars 1 to 3 back to the start
        // leaves only car 0 ahead, position 2.
        Game.waitFor("the position", () -> (Integer) game.stat("RaceCanvas", "position") == 5);
        for (int i = 1; i <= 3; i++) {
            Game.set(cars[i], "distance", 0L);
        }
        Game.waitFor("the position", () -> (Integer) game.stat("RaceCanvas", "position") == 2);
        // a car just ahead, right in front of the player
        Game.set(cars[0], "speed", 0);
        Game.set(cars[0], "maxSpeed", 0);
        // frameIndex below 5 puts this car among those stepPhysics shifts with the player's
        // sideways moves.
        Game.set(cars[0], "frameIndex", 0);
        Game.set(cars[0], "screenX", 70);
        // 40 units ahead, in the same 16.16 distance as the player.
        Game.set(cars[0], "distance", (Long) Game.get(road, "distance") + (40L << 16));
        // A hit takes speed >> 3, so from the full limit one hit leaves exactly limit - (limit >>
        // 3), and the wait needs the speed to fall past that.
        Game.waitFor("a hit", () -> speed() < limit() - (limit() >> 3));
        Game.waitFor("the car pushed aside", () -> (Integer) Game.get(cars[0], "screenX") < 70 - 6 || (Integer) Game.get(cars[0], "screenX") > 70 + 6);
        // Passing the stopped car leaves no car ahead.
        Game.waitFor("the position", () -> (Integer) game.stat("RaceCanvas", "position") == 1);
        toMenu();
    }

    @Test
    public void pauseResumeRestartAndHiding() throws Exception {
        Object road = race(3);
        // -6 pauses with menuState 1 and -7 resumes with menuState 0; half a second of pause must
        // not move the car.
        game.key(-6);
        assertEquals((byte) 1, Game.get(game.canvas(), "menuState"));
        long paused = (Long) Game.get(road, "distance");
        Thread.sleep(500);
        assertEquals("nothing moves in the pause", paused, (long) (Long) Game.get(road, "distance"));
        game.key(-7);
        assertEquals((byte) 0, Game.get(game.canvas(), "menuState"));
        Game.waitFor("driving on", () -> (Long) Game.get(road, "distance") > paused);

        // hideNotify pauses with menuState 2, and showNotify alone does not resume; -6 does.
        Game.call(game.canvas(), "hideNotify");
        assertEquals((byte) 2, Game.get(game.canvas(), "menuState"));
        Game.call(game.canvas(), "showNotify");
        long hidden = (Long) Game.get(road, "distance");
        Thread.sleep(500);
        assertEquals(hidden, (long) (Long) Game.get(road, "distance"));
        game.key(-6);
        Game.waitFor("driving on", () -> (Long) Game.get(road, "distance") > hidden);

        // Down twice reaches Sound, item 2, which toggles raceMusic and the main menu label; Up
        // twice then reaches the first item.
        game.key(-6);
        game.key(game.action(Canvas.DOWN));
        game.key(game.action(Canvas.DOWN));
        game.key(game.action(Canvas.FIRE)); // Sound
        assertFalse((Boolean) Game.get(game.stat("RaceCanvas", "raceMusic"), "enabled"));
        assertEquals("Sound On", ((String[]) Game.get(game.canvas(), "menuItems"))[2]);
        game.key(game.action(Canvas.FIRE));
        assertTrue((Boolean) Game.get(game.stat("RaceCanvas", "raceMusic"), "enabled"));
        game.key(game.action(Canvas.UP));
        game.key(game.action(Canvas.UP));
        game.key(game.action(Canvas.FIRE)); // Restart
        // Restart puts the car within 100 units of the start below a quarter of the limit, and a
        // new countdown runs before the race.
        assertTrue("back at the start", (Long) Game.get(road, "distance") < 100L << 16);
        assertTrue(speed() < limit() / 4);
        assertEquals((byte) 0, Game.get(game.canvas(), "menuState"));
        game.waitRaceRunning();
        toMenu();
    }

    @Test
    public void theFinishLineEndsTheRace() throws Exception {
        Object road = race(4);
        // Track 4 sums to 28000 units; starting 1500 short keeps the line out of sight until fewer
        // than 1400 remain.
        clearRoad();
        int length = (Integer) Game.get(road, "trackLength");
        assertFalse((Boolean) Game.get(road, "finishInSight"));
        Game.set(road, "distance", (long) (length - 1500) << 16);
        Game.waitFor("the finish line in sight", () -> (Boolean) Game.get(road, "finishInSight"));
        // finishLineY is 70 + 65536 / remaining, capped at 220: 1399 units left gives 116 and 1000
        // gives 135, so it grows toward the end.
        int first = (Integer) Game.get(road, "finishLineY");
        Game.waitFor("the line to come down", () -> (Integer) Game.get(road, "finishLineY") > first);
        Game.waitFor("the finish", () -> (Integer) game.stat("RaceCanvas", "finishTimer") != 0);
        game.waitState(70);
        // The cleared cars are past the end, so the player comes fifth with suffix th, and
        // finishing clears finishInSight again.
        assertEquals(5, game.stat("RaceCanvas", "finalPosition"));
        assertEquals("th", game.stat("RaceCanvas", "positionSuffix"));
        assertFalse((Boolean) Game.get(road, "finishInSight"));
        game.key(-6);
        game.waitState(12);
    }
}
