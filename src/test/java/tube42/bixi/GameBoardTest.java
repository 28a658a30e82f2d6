/*
 * Checks GameBoard's rules on one board whose private cells, power-up queue and counters are read
 * and set by reflection through Phone. setUp gives each test a board it can trace by hand: every
 * cell holds 0x34, a brick with one colour in each nibble, the cursor's cell (2, 3) is empty and
 * the colour is 1. A cell is indexed x + y * 5 on a board 5 wide and 7 high. Moves return 0 when
 * refused, 1 onto an empty cell, 2 when a brick is taken and 3 onto an obstacle.
 */
package tube42.bixi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tube42.bixi.Phone.get;
import static tube42.bixi.Phone.getInt;
import static tube42.bixi.Phone.set;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the board: moves, scoring and levels, strikes and power-ups, the push-down, and
 * the saved game.
 */
public class GameBoardTest {

    private GameBoard board;
    private int[] cells;
    private int[] queue;

    /** A started board full of 0x34 bricks, the cursor at (2, 3) on colour 1, queue empty. */
    @Before
    public void setUp() throws Exception {
        // The static difficulty outlives each test, so it is set before reset.
        Settings.difficultyIndex = 0;
        board = new GameBoard();
        board.reset();
        // These are the board's own arrays, so writes through them change the board directly; -1
        // marks an empty queue slot.
        cells = (int[]) get(board, "cells");
        queue = (int[]) get(board, "nextQueue");
        for (int i = 0; i < cells.length; i++) {
            cells[i] = 0x34;
        }
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
        cells[2 + 3 * 5] = 0;
        put("currentColor", 1);
    }

    private void put(String field, int value) throws Exception {
        set(board, field, Integer.valueOf(value));
    }

    private void cursor(int x, int y) throws Exception {
        put("cursorX", x);
        put("cursorY", y);
    }

    @Test
    public void movesFollowTheColourRules() throws Exception {
        // A refused move costs no time, while each of the three moves that succeed below costs
        // 250.
        int time = board.getTimeLeft();
        assertEquals("no colour matches", 0, board.moveRight());
        assertTrue(board.isAt(2, 3));
        assertEquals(time, board.getTimeLeft());

        // A move succeeds when either nibble equals the current colour, and the cursor takes the
        // other one. Colour 1 meets 0x21 through its low nibble, becomes 2 and scores 1; colour 2
        // then meets 0x23 through its high nibble, becomes 3 and scores 2, one of them a bonus.
        cells[3 + 3 * 5] = 0x21;
        assertEquals("the right colour matches", 2, board.moveRight());
        assertTrue(board.isAt(3, 3));
        assertEquals(2, board.getCurrentColor());
        assertEquals(0, board.getCell(3, 3));
        assertEquals(1, board.getScore());

        cells[4 + 3 * 5] = 0x23;
        assertEquals("the left colour matches", 2, board.moveRight());
        assertEquals(3, board.getCurrentColor());
        assertEquals("one bonus point", 3, board.getScore());

        cells[0 + 3 * 5] = 0;
        assertEquals("right wraps to column 0, an empty cell", 1, board.moveRight());
        assertTrue(board.isAt(0, 3));
        assertEquals(3, board.getScore());
        assertEquals(time - 3 * 250, board.getTimeLeft());

        // Cell (4, 3) was emptied by the earlier take, so the left wrap lands on an empty cell.
        assertEquals("left wraps to column 4", 1, board.moveLeft());
        assertTrue(board.isAt(4, 3));
        cursor(4, 0);
        assertEquals("up stops at the top", 0, board.moveUp());
        cursor(4, 6);
        assertEquals("down stops at the bottom", 0, board.moveDown());
    }

    @Test
    public void obstaclesCountStrikesAndTheFourthQueuesAPowerUp() throws Exception {
        // Value 5 is an obstacle: the move enters it and scores 1. With 3 strikes already, the
        // fourth resets the count and queues one power-up of type 0 to 4.
        cells[2 + 2 * 5] = 5;
        put("strikes", 3);
        assertEquals(3, board.moveUp());
        assertTrue(board.isAt(2, 2));
        assertEquals(0, board.getStrikes());
        assertTrue(queue[0] >= 0 && queue[0] <= 4);
        assertEquals(-1, queue[1]);
        assertEquals(1, board.getScore());

        cells[2 + 1 * 5] = 5;
        assertEquals(3, board.moveUp());
        assertEquals(1, board.getStrikes());
    }

    @Test
    public void anEmptiedRowAndColumnMultiplyTheScoreAndTwentyFiveMovesRaiseTheLevel() throws Exception {
        // With every cell empty, taking (3, 3) leaves its row and column empty, a threefold score
        // at level 3. levelProgress 24 makes this the 25th move, which raises the level, resets
        // progress, lowers maxTime from 1203 to 1200 and refills the clock before the move's 250
        // are taken.
        for (int i = 0; i < cells.length; i++) {
            cells[i] = 0;
        }
        cells[3 + 3 * 5] = 0x21;
        put("level", 3);
        put("levelProgress", 24);
        put("maxTime", 1203);
        assertEquals(2, board.moveRight());
        assertEquals("row and column emptied: 3 x level 3", 9, board.getScore());
        assertEquals(4, board.getLevel());
        assertEquals(1200, board.getMaxTime());
        assertEquals("refilled, less the move", 1200 - 250, board.getTimeLeft());
        assertEquals(0, getInt(board, "levelProgress"));

        // Cell (4, 0) keeps column 4 from emptying, so only the row counts: 2 x level 4 = 8, plus
        // the high-nibble bonus, giving 18.
        cells[4 + 3 * 5] = 0x23;
        cells[4 + 0 * 5] = 0x34;
        put("levelProgress", 24);
        assertEquals(2, board.moveRight());
        assertEquals("row emptied: 2 x level 4, and a bonus point", 9 + 8 + 1, board.getScore());
        assertEquals(1200, board.getMaxTime());
    }

    @Test
    public void eachPowerUpClearsItsCellsOrChangesTheColour() throws Exception {
        board.usePowerUp();
        assertEquals("an empty queue only shifts", 0x34, board.getCell(0, 0));

        // Per type, a cell that must stay 0x34 and one that must empty. Each run uses a fresh
        // setUp with type 4 behind the head, which must move up one place.
        int[][] kept = { { 0, 0 }, { 0, 3 }, { 0, 0 } };
        int[][] cleared = { { 0, 3 }, { 2, 0 }, { 2, 0 }, { 4, 6 } };
        for (int type = 0; type < 4; type++) {
            setUp();
            queue[0] = type;
            queue[1] = 4;
            board.usePowerUp();
            assertEquals(4, queue[0]);
            assertEquals(-1, queue[1]);
            assertEquals("type " + type, 0, board.getCell(cleared[type][0], cleared[type][1]));
            if (type < 3) {
                assertEquals("type " + type, 0x34, board.getCell(kept[type][0], kept[type][1]));
            }
        }
        // Type 4 is now at the head; it must leave the cells and pick another colour.
        int color = board.getCurrentColor();
        board.usePowerUp();
        assertTrue(board.getCurrentColor() != color);
        assertTrue(board.getCurrentColor() >= 1 && board.getCurrentColor() <= 4);
    }

    @Test
    public void theClockPushesTheRowsDown() throws Exception {
        // 120 of the 150 ms left return 1 for a 100 ms step, and 20 more return 0. The next 20
        // bring the total to 160, past 150, so the rows move down and return 2.
        put("timeLeft", 150);
        assertEquals("a 100 ms step", 1, board.advanceTime(120));
        assertEquals(0, board.advanceTime(20));
        put("strikes", 2);
        int[] before = (int[]) cells.clone();
        assertEquals("the cursor moves down with its row", 2, board.advanceTime(20));
        assertTrue(board.isAt(2, 4));
        assertEquals(board.getMaxTime(), board.getTimeLeft());
        // The bottom row held bricks here, so the strikes reset; below, with it empty, they stay
        // 2.
        assertEquals("the bottom row held bricks", 0, board.getStrikes());
        for (int i = 5; i < cells.length; i++) {
            assertEquals(before[i - 5], cells[i]);
        }
        int gaps = 0;
        for (int x = 0; x < 5; x++) {
            gaps += cells[x] == 0 ? 1 : 0;
        }
        assertEquals(1, gaps);

        // The push-down brings 0x31 onto the cursor at (2, 6); colour 1 matches its low nibble, so
        // the cursor takes colour 3.
        for (int x = 0; x < 5; x++) {
            cells[x + 6 * 5] = 0;
        }
        cells[2 + 5 * 5] = 0x31;
        cursor(2, 6);
        put("strikes", 2);
        put("timeLeft", 0);
        assertEquals("on the bottom row it takes the brick pushed onto it", 2, board.advanceTime(1));
        assertEquals(3, board.getCurrentColor());
        assertEquals("the bottom row was empty", 2, board.getStrikes());
        assertEquals(2, board.getState());

        // Colour 3 matches neither nibble of 0x12, so the push-down returns 3 and the game ends in
        // state 1.
        cells[2 + 5 * 5] = 0x12;
        put("timeLeft", 0);
        assertEquals("a brick it can't take ends the game", 3, board.advanceTime(1));
        assertEquals(1, board.getState());
    }

    @Test
    public void aSavedGameLoadsBackWhole() throws Exception {
        cells[3 + 3 * 5] = 0x21;
        board.moveRight();
        queue[0] = 2;
        put("strikes", 3);
        board.advanceTime(130);
        byte[] saved = board.saveState();
        // Saving the loaded board must give the same bytes, which checks every saved field at
        // once.
        assertEquals(256, saved.length);

        GameBoard loaded = new GameBoard();
        assertTrue(loaded.loadState(saved));
        assertArrayEquals(saved, loaded.saveState());
        assertEquals(2, loaded.getState());
        assertTrue(loaded.isAt(3, 3));
        assertEquals(board.getScore(), loaded.getScore());
        assertEquals(board.getElapsed(), loaded.getElapsed());

        // JobsTest takes 'f' in the first byte as a saved game; an unstarted board saves 0 there
        // and is refused.
        assertFalse(new GameBoard().loadState(null));
        byte[] none = new GameBoard().saveState();
        assertEquals(0, none[0]);
        assertFalse(loaded.loadState(none));
    }
}
