/*
 * Holds one game on a grid 5 columns wide and 7 rows tall, stored row by row in a flat array,
 * along with the cursor, current color, score, level, timer and a power-up queue. reset starts a
 * game and sets state 2. The move methods call tryMove, which moves the cursor and, through
 * awardScore, clears cells, adds score and raises the level. advanceTime counts the timer down;
 * when it runs out, every row moves down and a new top row is filled, and state becomes 1 if the
 * cursor cannot stay where it is. saveState and loadState handle the same fields in the same order
 * and must stay in step.
 */
package tube42.bixi;

import java.util.Random;
import tube42.game.GameController;

/**
 * Class implementing the game logic and rules.
 * The colors are represented as ints 1..4
 * 
 * PowerUps:
 *      - horiz line
 *      - vert line
 *      - cross
 *      - clear
 *      - color
 *      
 * Cell is encoded in a byte:
 *      - 0 = empty
 *      - 5 = obstacle
 *      - otherwise two colors 1..4, one per nibble
 */
public final class GameBoard {

    /**
     * Shared by all boards and seeded with the clock only by the first board constructed.
     */
    private static Random random = null;

    /**
     * There are 35 cells, indexed x + y * 5. Each holds 0, 5, or two different colors packed as
     * high << 4 | low.
     */
    private int[] cells;
    /**
     * Holds power-up types 0..4, or -1 for an empty slot. Slot 0 is used next.
     */
    private int[] nextQueue;    // power ups
    /**
     * strikes counts moves onto obstacles; the fourth strike adds a power-up.
     */
    private int strikes = 0, currentColor, cursorX, cursorY;    
    private int score, level, levelProgress;
    /**
     * These use the same units as advanceTime's t. Each move costs 250 units, and tickAccumulator
     * keeps the remainder below 100.
     */
    private int maxTime, timeLeft, tickAccumulator, elapsed;
    /**
     * The state is 0 before reset or load, 2 while playing, and 1 once advanceTime has ended the
     * game.
     */
    private int state;    
    private boolean active;

    public GameBoard() {
        if (random == null) {
            random = new Random((int) System.currentTimeMillis());
        }

        cells = new int[35];
        nextQueue = new int[6];
        state = 0;
    }

    ///////////////////////////////////////////
    // Save/load
    ///////////////////////////////////////////    
    public final byte[] saveState() {
        int idx = 0;
        // The used layout is 1 + 35 + 3 + 12 + 1 + 6 + 16 = 74 bytes; the rest of the 256-byte
        // buffer stays zero.
        byte[] b = new byte[256];

        // With no game in play, a single zero byte is written, and loadState rejects it because
        // the 'f' marker is missing.
        if (this.state != 2) {
            b[idx ++] = 0;
            return b;
        }

        b[idx ++] = 'f';
        for(int i = 0; i < cells.length; i++) {
            // Cell values are at most 0x43 = 67, so the byte cast keeps them. Queue entries of -1
            // survive too, because loadState reads the bytes back sign-extended.
            b[idx ++] = (byte)cells[i];
        }

        b[idx ++] = (byte)cursorX;
        b[idx ++] = (byte)cursorY;
        b[idx ++] = (byte)currentColor;

        // Each int takes four bytes here, and loadState reads them back with readIntLE at the same
        // offsets.
        GameController.writeIntLE(b, idx, 4, score);
        idx += 4;

        GameController.writeIntLE(b, idx, 4, level);
        idx += 4;

        GameController.writeIntLE(b, idx, 4, levelProgress);
        idx += 4;

        b[idx ++] = (byte)strikes;

        for(int i = 0; i < nextQueue.length; i++) {
            b[idx ++] = (byte)nextQueue[i];
        }

        GameController.writeIntLE(b, idx, 4, maxTime);
        idx += 4;

        GameController.writeIntLE(b, idx, 4, timeLeft);
        idx += 4;

        GameController.writeIntLE(b, idx, 4, tickAccumulator);
        idx += 4;

        GameController.writeIntLE(b, idx, 4, elapsed);

        return b;
    }    

    /**
     * Null input or a missing 'f' marker returns false and leaves the board untouched. Otherwise
     * the fields are read in exactly the order saveState wrote them.
     */
    public final boolean loadState(byte[] b) {
        int idx = 0;
        if (b == null) {
            return false;
        }
        if (b[idx] != 'f') {
            return false;
        }
        idx ++;

        for (int i = 0; i < cells.length; i++) {
            cells[i] = b[idx ++];
        }
        cursorX = b[idx ++];
        cursorY = b[idx ++];
        currentColor = b[idx ++];

        score = GameController.readIntLE(b, idx, 4);
        idx += 4;
        
        level = GameController.readIntLE(b, idx, 4);
        idx += 4;

        levelProgress = GameController.readIntLE(b, idx, 4);
        idx += 4;

        strikes = b[idx ++];

        for (int i = 0; i < nextQueue.length; i++) {
           nextQueue[i] = b[idx ++];
        }

        maxTime = GameController.readIntLE(b, idx, 4);
        idx += 4;

        timeLeft = GameController.readIntLE(b, idx, 4);
        idx += 4;

        tickAccumulator = GameController.readIntLE(b, idx, 4);
        idx += 4;

        elapsed = GameController.readIntLE(b, idx, 4);

        // Only saved games in play carry the marker, so a loaded board always resumes in the
        // playing state.
        this.state = 2;
        return true;
    }

    ///////////////////////////////////////////
    // Power
    ///////////////////////////////////////////
    public final void usePowerUp() {
        // The front power-up is taken and the queue shifts left, with -1 filling the last slot. An
        // empty front (-1) does nothing but the shift.
        int i, type = this.nextQueue[0];

        for (i = 0; i < nextQueue.length - 1; i++) {
            this.nextQueue[i] = this.nextQueue[i + 1];
        }
        this.nextQueue[nextQueue.length - 1] = -1;

        if (type != -1) {
            Sound.play(1);

            // vertical line or cross
            if (type == 1 || type == 2) {
                // Starting at the cursor's column and stepping by 5 covers all 7 rows; for
                // example, x = 2 clears indices 2, 7, 12 and so on up to 32.
                int j = this.cursorX;
                for (i = 0; i < 7; i++) {
                    this.cells[j] = 0;
                    j += 5;
                }
            }

            // horizontal line or cross
            if (type == 0 || type == 2) {
                int j = this.cursorY * 5;
                for (i = 0; i < 5; i++) {
                    this.cells[j ++] = 0;
                }
            }

            // clear
            if (type == 3) {
                for (i = 0; i < this.cells.length; i++) {
                    this.cells[i] = 0;
                }
            }

            // color
            if (type == 4) {
                // The color is drawn again until it differs from the current one, so type 4 always
                // changes the color.
                for (;;) {
                    i = randomColor();
                    if (this.currentColor != i) {
                        break;
                    }
                }
                this.currentColor = i;
            }

        }
    }

    ///////////////////////////////////////////
    // Cursor movement
    ///////////////////////////////////////////
    public final int moveUp() {
        // Moves are blocked at the top and bottom rows and return 0, which costs no time.
        if (this.cursorY == 0) {
            return 0;
        } else {
            return this.tryMove(this.cursorX, this.cursorY - 1);
        }
    }

    public final int moveDown() {
        int j = this.cursorY + 1;

        if (j == 7) {
            return 0;
        } else {
            return this.tryMove(this.cursorX, j);
        }
    }

    public final int moveLeft() {
        int i = this.cursorX - 1;

        // Horizontal moves wrap around: left from column 0 goes to column 4, and right from column
        // 4 goes to column 0.
        if (i < 0) {
            i += 5;
        }
        return this.tryMove(i, this.cursorY);
    }

    public final int moveRight() {
        int i = this.cursorX + 1;

        if (i == 5) {
            i = 0;
        }
        return this.tryMove(i, this.cursorY);
    }

    /**
     * Moving onto a cell that holds the current color as its low nibble switches the color to the
     * high nibble. Matching the high nibble switches to the low nibble and earns one extra point.
     * For example, with current color 2, cell 0x32 gives color 3, and cell 0x23 also gives color 3
     * plus a bonus point. Obstacles can be entered but count a strike.
     */
    private int tryMove(int x, int y) {
        // == 0 : failed to move
        // == 1 : moved
        // == 2 : scored
        // == 3 : strike
        int result;
        int cell = this.getCell(x, y);
        int low = cell & 0xf;
        int high = cell >> 4 & 0xf;

        if (isEmptyCell(cell)) {   // == 0         : Free cell on board
            this.cursorX = x;
            this.cursorY = y;
            result = 1;
            
        } else if (isBlockedCell(cell)) {  // == 5 : Blocked cell
            this.cursorX = x;
            this.cursorY = y;
            this.strikes++;
            // The fourth strike resets the count and pushes a random power-up onto the front of
            // the queue.
            if (this.strikes >= 4) {
                this.strikes = 0;
                this.shiftQueue();
            }
            this.awardScore(x, y);
            result = 3;
            
        } else if (low == this.currentColor) {  
            // primary color
            this.currentColor = high;
            this.cursorX = x;
            this.cursorY = y;
            this.awardScore(x, y);
            result = 2;
            
        } else if (high == this.currentColor) { 
            // secondary color
            this.currentColor = low;
            this.cursorX = x;
            this.cursorY = y;
            this.awardScore(x, y);
            this.score++;
            this.clearCell(x, y);
            result = 2;
        } else { 
            // no color matches, cannot move
            result = 0;
        }

        if (result == 2) {
            Sound.play(-1);
        }

        if (result != 0) {
            // Every move that does not fail costs 250 units. timeLeft can go negative here, and
            // the next advanceTime call handles that.
            this.timeLeft -= 250;
        }
        return result;
    }

    /**
     * The target cell is cleared first, so it counts as empty in the checks below. Points are k
     * times the level, where k is 1, plus 1 if the row is empty and 1 if the column is empty; at
     * level 2 with an empty row, that gives 2 * 2 = 4.
     */
    private void awardScore(int x, int y) {
        int k = 1;
        this.clearCell(x, y);

        // check the row
        boolean flag = true;
        int idx = y * 5;
        for (int n = 0; n < 5; n++) {
            if (this.cells[idx++] != 0) {
                flag = false;
                break;
            }
        }

        if (flag) {
            k++;
        }

        // check the colum
        flag = true;
        idx = x;
        for (int n = 0; n < 7; n++) {
            if (this.cells[idx] != 0) {
                flag = false;
                break;
            }
            idx += 5;
        }

        if (flag) {
            k++;
        }

        // update score/level
        this.score += k * this.level;
        this.levelProgress++;
        // Every 25 scoring moves raise the level, lower maxTime by 5 but never below 1200, and
        // refill the timer.
        if (this.levelProgress >= 25) {
            this.level++;
            this.maxTime = Math.max(this.maxTime - 5, 1200);
            this.timeLeft = this.maxTime;
            this.levelProgress = 0;
        }
    }

    private static int randomColor() {
        // for simlicity 0=invalid, 1,2,3,4 are for all possible colors
        return 1 + (random.nextInt()  & 3);
    }


    private int randomCellValue() {
        for (;;) {
            // When the low five bits are all zero, about 1 time in 32, an obstacle is produced.
            // Otherwise two different colors are packed; for example, 3 and 1 give 0x31 = 49.
            if ((random.nextInt() & 0x1f) != 0) {                
                int color1 = randomColor();
                for (;;) {
                    int color2 = randomColor();
                    if (color1 == color2) continue;
                    return (color1 << 4) | color2;
                }                
            } else {
                // obstacle                
                return 5;
            }
        }
    }

    private void fillRandomRow() {
        int i = 5;
        // The remainder of division by 5 lies in -4..4, and abs brings it to 0..4. That one column
        // of the top row is left empty.
        int j = Math.abs(random.nextInt() % i);
        for (int k = 0; k < i; k++) {
            if (k == j) {
                this.cells[k] = 0;
                continue;
            }
            this.cells[k] = randomCellValue();
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean flag) {
        this.active = flag;
    }

    public static boolean isEmptyCell(int i) {
        return i == 0;
    }

    public static boolean isBlockedCell(int i) {
        return i == 5;
    }

    public final boolean isAt(int x, int y) {
        return this.cursorX == x && this.cursorY == y;
    }

    public static int upperNibble(int i) {
        return i >> 4 & 0xf;
    }

    public static int lowerNibble(int i) {
        return i & 0xf;
    }
    
    public final int getCurrentColor() {
        return this.currentColor;
    }

    public final int getScore() {
        return this.score;
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * No bounds check is done; callers must keep x in 0..4 and y in 0..6.
     */
    public final int getCell(int x, int y) {
        return this.cells[x + y * 5];
    }

    public final int getMaxTime() {
        return this.maxTime;
    }

    public final int getTimeLeft() {
        return this.timeLeft;
    }

    public final int getElapsed() {
        return this.elapsed;
    }

    public final int getState() {
        return this.state;
    }

    public final int getStrikes() {
        return strikes;
    }

    public final int getQueueItem(int i) {
        // Out-of-range indexes read as -1, the same as an empty slot.
        if (i < 0 || i >= nextQueue.length) return -1;
        return nextQueue[i];
    }

    /**
     * Shift the queue of power-ups and add a random one in front
     * Called after enough strikes and when the board is reset
     */
    private void shiftQueue() {
        int nb = random.nextInt();
        // This maps to 0..4, the five power-up types handled by usePowerUp.
        nb = Math.abs(nb % 5);
        
        // Copying from the back moves each entry one slot right and drops the last one.
        for (int i = nextQueue.length -1; i > 0; i--) {
            nextQueue[i] = nextQueue[i - 1];
        }
        nextQueue[0] = nb;
    }

    private void clearCell(int x, int y) {
        this.cells[x + y * 5] = 0;
    }

    /**
     * The cursor starts at column 2, row 3. The board is empty except for a random top row and
     * both end cells of the cursor's row, indices 15 and 19. The difficulty index picks both the
     * number of starting power-ups and the time percentage.
     */
    public final void reset() {
        int difficulty = Settings.difficultyIndex;
        this.cursorY = 3;
        this.cursorX = 2;        
        this.currentColor = randomColor();

        for (int j = 0; j < this.cells.length; j++) {
            this.cells[j] = 0;
        }

        this.fillRandomRow();
        this.cells[this.cursorY * 5] = this.randomCellValue();
        this.cells[(this.cursorY + 1) * 5 - 1] = this.randomCellValue();

        this.score = 0;
        this.levelProgress = 0;
        this.level = 1;
        this.active = false;
        this.strikes = 0;
        
        for (int j = 0; j < this.nextQueue.length; j++) {
            this.nextQueue[j] = -1;
        }

        for (int j = Settings.startPowerUps[difficulty]; j > 0; j--) {
             this.shiftQueue();
        }
        
        // The time is 10000 scaled by the percentage and rounded. For example, 80 percent gives
        // (800000 + 50) / 100 = 8000.
        this.timeLeft = this.maxTime = (10000 * Settings.timePercent[difficulty] + 50) / 100;
        this.tickAccumulator = 0;
        this.elapsed = 0;
        this.state = 2;
    }

    /**
     * Returns 0 normally and 1 once at least 100 units have accumulated. It returns 2 when rows
     * moved down and play continues, and 3 when the game ends. For example, an accumulator of 30
     * plus t = 250 leaves 80 and returns 1.
     */
    public final int advanceTime(int t) {
        int ac = 0;
        this.tickAccumulator += t;
        while(tickAccumulator >= 100) {
            ac = 1;
            tickAccumulator -= 100;
        }
        
        this.timeLeft -= t;

        if (this.timeLeft < 0) {
            // This records, before the shift, whether the cursor sits on the bottom row, where it
            // cannot move down with the board.
            int j = this.cursorY != 6 ? 0 : 1;
            // Counts the occupied cells in the bottom row (indices 30..34), which the shift pushes
            // off the board. Any such cell clears the strikes.
            int k = 0, i = 6 * 5;
            
            for (int l = 0; l < 5; l++) {
                if (this.cells[i ++] != 0) {
                    k ++;
                }
            }
            
            // move every row one step down
            for (int l = this.cells.length - 1; l >= 5; l--) {
                this.cells[l] = this.cells[l - 5];
            }
            
            this.fillRandomRow();

            if (k > 0) {
                this.strikes = 0;
            }

            // On the bottom row, the cell that slid onto the cursor is checked with tryMove at the
            // same spot, and a result of 0 ends the game. Elsewhere, the cursor moves down so it
            // stays on its empty cell. The 250 units tryMove spends are undone by the refill
            // below.
            if (j != 0)  {
                k = this.tryMove(this.cursorX, this.cursorY);
            } else {
                this.cursorY++;
                k = 1;
            }
            
            Sound.play(k == 0 ? 2 : 0);
            
            ac = k == 0 ? 3 : 2;            
            this.timeLeft = maxTime;
        }
        // elapsed is the total time given, and it keeps growing after the timer resets.
        this.elapsed += t;

        if(ac == 3) state = 1;
 
        return ac;
    }
}
