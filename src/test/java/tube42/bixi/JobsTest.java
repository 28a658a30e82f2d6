/*
 * Plays the whole MIDlet in MicroEmulator through Phone. Each test starts with the record stores
 * deleted, moves through the menus with key presses and commands, and reads or sets the game's
 * private fields by reflection. The game runs on its own clock, so waitFor and waitUntil poll
 * until the MIDlet has caught up. Tests that exit and call start(false) keep the record files, so
 * saved games, scores and options must come back on the new MIDlet.
 */
package tube42.bixi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static tube42.bixi.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, each on a new MIDlet in MicroEmulator, driven as a player does.
 */
public class JobsTest {

    @Before
    public void startFresh() throws Exception {
        // Deleting the stores means no saved game and no high score from an earlier test carries
        // over.
        start(true);
    }

    private static Object newGame() throws Exception {
        // Item 0 starts a new game only when nothing is saved. After a save it reads Continue and
        // resumes that game, which the score test relies on. State 2 is the board's running state,
        // as in GameBoardTest.
        choose(0);
        waitFor("GameScreen");
        waitUntil(board(), "state", 2);
        return board();
    }

    private static int[] cells(Object board) throws Exception {
        return (int[]) get(board, "cells");
    }

    /** Waits until the object's field has that value. */
    private static void waitUntil(Object obj, String field, int value) throws Exception {
        // Polls up to 100 times at 20 ms, about two seconds, then asserts, so a timeout fails with
        // the field's name.
        for (int i = 0; i < 100 && getInt(obj, field) != value; i++) {
            Thread.sleep(20);
        }
        assertEquals(field, value, getInt(obj, field));
    }

    private static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    private static String resource(String name) throws Exception {
        InputStream in = JobsTest.class.getResourceAsStream(name);
        StringBuffer sb = new StringBuffer();
        for (int c; (c = in.read()) != -1;) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Ends the game at the next tick with that score: the cursor can't take the brick pushed onto it. */
    private static void loseWith(Object board, int score) throws Exception {
        // With every cell empty and 0x23 above the cursor at (2, 6), colour 1 matches neither
        // nibble. timeLeft 0 makes the next tick push that brick onto the cursor and end the game,
        // as traced in GameBoardTest.
        synchronized (board) {
            int[] cells = cells(board);
            for (int i = 0; i < cells.length; i++) {
                cells[i] = 0;
            }
            cells[2 + 5 * 5] = 0x23;
            set(board, "cursorX", Integer.valueOf(2));
            set(board, "cursorY", Integer.valueOf(6));
            set(board, "currentColor", Integer.valueOf(1));
            set(board, "score", Integer.valueOf(score));
            set(board, "timeLeft", Integer.valueOf(0));
        }
    }

    private static boolean saved() throws Exception {
        Object store = get("tube42.bixi.SaveStore", "instance");
        // A first byte of 'f' is taken as a saved game; an unstarted board saves 0 there.
        return ((byte[]) call(store, "getState"))[0] == 'f';
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        String[] labels = { "Start new game", "How to play", "Options", "About", "Exit" };
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], label(current(), i));
        }
    }

    @Test
    public void upAndDownWrapAndFireActivates() throws Exception {
        Object menu = current();
        // From item 0, UP wraps to the last item, 4, and DOWN wraps back; two more DOWNs reach
        // Options at 2.
        key(UP);
        assertEquals(4, getInt(menu, "selectedIndex"));
        key(DOWN);
        assertEquals(0, getInt(menu, "selectedIndex"));
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("OptionsMenu");
    }

    @Test
    public void aNewGameIsPlayedWithTheArrowKeysAndTheClock() throws Exception {
        Object board = newGame();
        assertEquals(2, getInt(board, "cursorX"));
        assertEquals(3, getInt(board, "cursorY"));
        assertEquals(0, getInt(board, "score"));
        int color = getInt(board, "currentColor");
        // other is the next colour in the cycle 1 to 4. For colour 1, (3, 3) becomes 0x21, which
        // RIGHT takes through its low nibble, leaving colour 2. (3, 2) becomes 0x34, with neither
        // nibble 2, so UP is refused.
        int other = color % 4 + 1;
        synchronized (board) {
            cells(board)[3 + 3 * 5] = other << 4 | color;
            cells(board)[3 + 2 * 5] = (other % 4 + 1) << 4 | (other + 1) % 4 + 1;
        }
        key(RIGHT);
        assertEquals(3, getInt(board, "cursorX"));
        assertEquals(other, getInt(board, "currentColor"));
        assertEquals(1, getInt(board, "score"));
        key(UP);
        assertEquals("no brick of the current colour above", 3, getInt(board, "cursorY"));

        set(board, "timeLeft", Integer.valueOf(0));
        // With no time left, the game's own clock pushes the rows down, taking the cursor from row
        // 3 to 4. timeLeft is then refilled; the 1000 ms margin allows for the clock running
        // since.
        waitUntil(board, "cursorY", 4);
        assertTrue(getInt(board, "timeLeft") > getInt(board, "maxTime") - 1000);
        int gaps = 0;
        for (int x = 0; x < 5; x++) {
            gaps += cells(board)[x] == 0 ? 1 : 0;
        }
        assertEquals("the new top row has one gap", 1, gaps);
    }

    @Test
    public void fireUsesTheHeadOfThePowerUpQueue() throws Exception {
        Object board = newGame();
        int[] queue = (int[]) get(board, "nextQueue");
        synchronized (board) {
            // Type 3 at the head clears every cell, including the 0x12 at (0, 0), and the type 0
            // behind it moves up.
            queue[0] = 3;
            queue[1] = 0;
            for (int i = 2; i < queue.length; i++) {
                queue[i] = -1;
            }
            cells(board)[0] = 0x12;
        }
        key(FIRE);
        assertArrayEquals(new int[35], cells(board));
        assertEquals(0, queue[0]);
        assertEquals(-1, queue[1]);
    }

    @Test
    public void pauseStopsTheClockUntilPressedAgain() throws Exception {
        Object board = newGame();
        command("Pause");
        // The clock is judged by timeLeft: unchanged over 300 ms while paused, lower 300 ms after
        // the second Pause.
        int time = getInt(board, "timeLeft");
        Thread.sleep(300);
        assertEquals(time, getInt(board, "timeLeft"));
        command("Pause");
        Thread.sleep(300);
        assertTrue(getInt(board, "timeLeft") < time);
    }

    @Test
    public void mainMenuSavesTheGameAndContinueBringsItBack() throws Exception {
        Object board = newGame();
        set(board, "score", Integer.valueOf(42));
        // Main menu must save the game, and Continue resumes it on the same board object, checked
        // through the reference taken before.
        command("Main menu");
        Object menu = waitFor("MainMenu");
        assertTrue(saved());
        int[] cells = (int[]) cells(board).clone();
        assertEquals("Continue", label(menu, 0));
        choose(0);
        waitFor("GameScreen");
        assertEquals(42, getInt(board, "score"));
        assertArrayEquals(cells, cells(board));
    }

    @Test
    public void aPushDownTheCursorCannotSurviveShowsTheScores() throws Exception {
        // On an empty table, 30 enters first and gets the mark. After Back the first item reads
        // Start new game, so a lost game leaves nothing to continue.
        loseWith(newGame(), 30);
        Form form = (Form) waitFor("ScoreForm");
        assertEquals(Boolean.TRUE, call(get(controller(), "gameScreen"), "isGameOver"));
        assertEquals("30", ((StringItem) get(form, "scoreItem")).getText());
        StringItem[] table = (StringItem[]) get(form, "tableItems");
        assertEquals("30  <- new", table[0].getText());
        command("Back");
        Object menu = waitFor("MainMenu");
        assertEquals("Start new game", label(menu, 0));

        // This game is saved by Main menu, so the next newGame continues it, and losing with 50
        // puts 50 above 30. table still holds the first form's items, so the same ScoreForm must
        // be shown again.
        newGame();
        command("Main menu");
        waitFor("MainMenu");
        loseWith(newGame(), 50);
        waitFor("ScoreForm");
        assertEquals("50  <- new", table[0].getText());
        assertEquals("30", table[1].getText());
        command("Back");
        waitFor("MainMenu");
        // Exit, then a start that keeps the record files; the restarted MIDlet's table must still
        // hold 50 and 30.
        choose(4);
        start(false);
        assertEquals("Start new game", label(current(), 0));
        int[] scores = (int[]) get("tube42.bixi.HighScores", "scores");
        assertEquals(50, scores[0]);
        assertEquals(30, scores[1]);
    }

    @Test
    public void howToPlayShowsTheInstructions() throws Exception {
        choose(1);
        Form form = (Form) waitFor("HelpForm");
        assertEquals(resource("/howtoplay.txt"), text(form, 0));
        command("Back");
        waitFor("MainMenu");
    }

    @Test
    public void eachOptionChangesOnFireAndShowsItsNewLabel() throws Exception {
        // Each option flips its label on FIRE, and DOWN moves to the next, ending at Back at index
        // 4.
        choose(2);
        Object options = waitFor("OptionsMenu");
        String[][] labels = { { "Difficulty: easy", "Difficulty: normal" }, { "Sound: on", "Sound: off" },
                { "Full screen: off", "Full screen: on" }, { "Layout: automatic", "Layout: small" } };
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i][0], label(options, i));
            key(FIRE);
            assertEquals(labels[i][1], label(options, i));
            key(DOWN);
        }
        assertEquals("Back", label(options, 4));
        key(FIRE);
        waitFor("MainMenu");
    }

    @Test
    public void theDifficultySetsANewGamesPowerUpsAndTime() throws Exception {
        choose(2);
        waitFor("OptionsMenu");
        // Two FIREs take the difficulty from easy through normal to hard, index 2, and choose(4)
        // then selects Back. Hard queues startPowerUps[2] power-ups and sets maxTime to
        // timePercent[2] x 100, 50 x 100 = 5000.
        key(FIRE);
        key(FIRE);
        choose(4);
        waitFor("MainMenu");
        Object board = newGame();
        int queued = 0;
        for (int i = 0; i < 6; i++) {
            queued += ((int[]) get(board, "nextQueue"))[i] != -1 ? 1 : 0;
        }
        assertEquals(((int[]) get("tube42.bixi.Settings", "startPowerUps"))[2], queued);
        assertEquals(((int[]) get("tube42.bixi.Settings", "timePercent"))[2] * 100, getInt(board, "maxTime"));
    }

    @Test
    public void fullScreenAppliesWhenTheNextScreenIsShown() throws Exception {
        choose(2);
        Object options = waitFor("OptionsMenu");
        key(DOWN);
        key(DOWN);
        // Item 2 is full screen. The options screen keeps its mode; the change shows from the next
        // screen on, first the main menu and then the game.
        key(FIRE);
        assertEquals(Boolean.FALSE, get(options, "fullScreenMode"));
        choose(4);
        assertEquals(Boolean.TRUE, get(waitFor("MainMenu"), "fullScreenMode"));
        newGame();
        assertEquals(Boolean.TRUE, get(current(), "fullScreenMode"));
    }

    @Test
    public void theLayoutPicksTheSpriteSize() throws Exception {
        choose(2);
        waitFor("OptionsMenu");
        // choose(3) moves to Layout and turns it to small; two more FIREs reach large, read by the
        // renderer as a sprite height of 32. waitUntil allows for the layout being set after the
        // game screen appears.
        choose(3);
        key(FIRE);
        key(FIRE);
        assertEquals("Layout: large", label(current(), 3));
        choose(4);
        waitFor("MainMenu");
        newGame();
        waitUntil(get(current(), "renderer"), "spriteHeight", 32);
    }

    @Test
    public void theOptionsComeBackAfterExitAndANewStart() throws Exception {
        choose(2);
        Object options = waitFor("OptionsMenu");
        String[] labels = new String[4];
        // Each of the four options is flipped once and its new label kept. After Exit and a start
        // that keeps the files, the options menu must show the same labels.
        for (int i = 0; i < labels.length; i++) {
            key(FIRE);
            labels[i] = label(options, i);
            key(DOWN);
        }
        key(FIRE);
        waitFor("MainMenu");
        choose(4);
        start(false);
        choose(2);
        options = waitFor("OptionsMenu");
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], label(options, i));
        }
    }

    @Test
    public void aboutShowsTheTextAndTheMemory() throws Exception {
        choose(3);
        Form form = (Form) waitFor("AboutForm");
        String all = "";
        // The string items are joined one per line; the text must contain about.txt and a memory
        // line such as 123/456 KB.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                all += text(form, i) + "\n";
            }
        }
        assertTrue(all, all.indexOf(resource("/about.txt")) >= 0);
        assertTrue(all, all.matches("(?s).*\n\\d+/\\d+ KB\n.*"));
        command("Back");
        waitFor("MainMenu");
    }

    @Test
    public void exitSavesAndTheNextStartContinues() throws Exception {
        Object board = newGame();
        set(board, "score", Integer.valueOf(77));
        int[] cells = (int[]) cells(board).clone();
        command("Main menu");
        waitFor("MainMenu");
        // Exit ends the MIDlet, and the loop waits up to a second for the emulator to leave Main.
        // The restarted MIDlet builds a new board, so the same score and cells show that the game
        // was loaded from the record store.
        choose(4);
        for (int i = 0; i < 50 && midlet().getClass().getName().equals("tube42.bixi.Main"); i++) {
            Thread.sleep(20);
        }
        assertFalse(midlet().getClass().getName().equals("tube42.bixi.Main"));
        start(false);
        assertEquals("Continue", label(current(), 0));
        choose(0);
        waitFor("GameScreen");
        assertNotSame(board, board());
        assertEquals(77, getInt(board(), "score"));
        assertArrayEquals(cells, cells(board()));
    }

    @Test
    public void theHostPausesAndResumesTheGame() throws Exception {
        Object board = newGame();
        // The host's pauseApp must save the game and stop the clock, and startApp must start it
        // again, as the Pause command does.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(saved());
        int time = getInt(board, "timeLeft");
        Thread.sleep(300);
        assertEquals(time, getInt(board, "timeLeft"));
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertTrue(getInt(board, "timeLeft") < time);
    }

    /** A power-up, a push-down and the game's end, with what the tone device printed meanwhile. */
    private static String playTones() throws Exception {
        Object board = newGame();
        // The emulated tone device reports each tone on System.out, so output is captured. The
        // finally restores it even when a wait fails. Type 4 at the head sounds the power-up.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ((int[]) get(board, "nextQueue"))[0] = 4;
            key(FIRE);
            set(board, "timeLeft", Integer.valueOf(0));
            waitUntil(board, "cursorY", 4);
            loseWith(board, 1);
            waitFor("ScoreForm");
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void withSoundOnAPowerUpAPushDownAndTheEndSoundTheirTones() throws Exception {
        String printed = playTones();
        String tone = "Tone device: a tone of ";
        // Tones are told apart by length, as Sound builds them: 12 bytes for the power-up, 8 for
        // the push-down and 10 for the end. Each is searched for after the previous one, so their
        // order is checked too.
        int powerUp = printed.indexOf(tone + "12 bytes");
        int pushDown = printed.indexOf(tone + "8 bytes", powerUp);
        int end = printed.indexOf(tone + "10 bytes", pushDown);
        assertTrue(printed, powerUp >= 0 && pushDown > powerUp && end > pushDown);
        assertEquals(printed, -1, printed.indexOf("Sequence"));
    }

    @Test
    public void withSoundOffNoToneSounds() throws Exception {
        // In the options, choose(1) turns sound off and choose(4) goes Back; the same play must
        // then print no tone.
        choose(2);
        waitFor("OptionsMenu");
        choose(1);
        choose(4);
        waitFor("MainMenu");
        String printed = playTones();
        assertEquals(printed, -1, printed.indexOf("Tone device"));
    }

    @Test
    public void anExceptionInAMessageIsShownAsAnErrorAlert() throws Exception {
        // Message 7 with a String argument must raise a ClassCastException in the controller,
        // which must show it in an Alert titled ERROR.
        call(controller(), "handleComplexMessage", new Object[] { Integer.valueOf(7), "no alert" });
        Alert alert = (Alert) waitFor("Alert");
        assertEquals("ERROR", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().indexOf("ClassCastException") >= 0);
    }
}
