/*
 * Draws the game screen: a band of status panels at the top and a 7-row by 5-column grid of
 * two-cell bricks below it. layout() must run before render(). It picks a sprite size from the
 * screen height or the layout setting, places the score, level, lives, power-up and time panels
 * side by side or stacked, and sizes the grid in the remaining height. render() clears everything
 * only when the dirty counter has moved since the last paint. Otherwise it repaints a panel only
 * when its value changed and a cell only when its code differs from cellCache. The power-up and
 * time panels are repainted on every call.
 */
package tube42.bixi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import tube42.game.SpriteFrames;

public final class GameRenderer {

    /**
     * Colours indexed by cell nibbles and by the board's current colour; index 0 is also used for
     * outlines and index 5 for blocked cells.
     */
    private static final int[] palette = { 0x0, 0x00FF00, 0xFF0000,
            0x0000FF, 0xFFFF00, 0xFFFFFF };

    /**
     * Inclusive maximum coordinates (size minus one); -1 ensures the first layout call never
     * matches the cached values.
     */
    private int screenWidth;
    private int screenHeight;
    private int cachedLayout;

    /**
     * First used to centre the grid, then overwritten at the end of layout to describe the area
     * below the panel band.
     */
    private int gridLeft;
    private int gridTop;
    private int gridWidth;
    private int gridHeight;

    /**
     * Top-left corner of the first cell; columns step by 2 * cellWidth + cellGapX and rows by
     * cellHeight + cellGapY.
     */
    private int cellStartX;
    private int cellStartY;

    /**
     * Width of one half of a brick; a brick spans two of these.
     */
    private int cellWidth;
    private int cellHeight;

    private int cellGapX;
    private int cellGapY;

    /**
     * Size of the frame the brick sheet actually selected, which may differ from the cell size;
     * the offsets below centre it in a cell.
     */
    private int brickFrameWidth;
    private int brickFrameHeight;
    private int brickOffsetX;
    private int brickOffsetY;

    /**
     * Vertical shift that centres a sprite-height icon inside a digit-height panel.
     */
    private int labelOffsetY;

    private int indicatorLeft;

    private int indicatorTop;

    /**
     * Size of the top band holding the panels, which render fills light blue and outlines.
     */
    private int bufferWidth;
    private int bufferHeight;

    private int leftPanelX;
    private int leftPanelY;
    private int leftPanelWidth;
    private int leftPanelHeight;

    private int centerPanelX;
    private int centerPanelY;
    private int centerPanelWidth;
    private int centerPanelHeight;

    private int rightPanelX;
    private int rightPanelY;
    private int rightPanelWidth;
    private int rightPanelHeight;

    private int barPanelX;
    private int barPanelY;
    private int barPanelWidth;
    private int barPanelHeight;

    private int bottomPanelX;
    private int bottomPanelY;
    private int bottomPanelWidth;
    private int bottomPanelHeight;

    private int spriteWidth;
    private int spriteHeight;
    private int spriteHalf;

    private int digitWidth;

    private int digitHeight;

    /**
     * Animation position from 0 to 31, derived from elapsed time in render.
     */
    private int blinkPhase;

    private SpriteFrames brickSheet;
    private SpriteFrames digitSheet;
    private SpriteFrames spriteSheet;

    /**
     * A full clear happens whenever these two differ, and render then copies dirtyCounter into
     * lastPaintedCounter.
     */
    private int dirtyCounter;
    private int lastPaintedCounter;

    /**
     * Last drawn code for each of the 35 cells (7 rows by 5 columns, in row order); -1 marks a
     * cell as not drawn.
     */
    private int[] cellCache;

    /**
     * Last values drawn into the level, score and lives panels; set to -1 on every full clear.
     */
    private int cachedLevel;
    private int cachedScore;
    private int cachedLives;

    public GameRenderer() {
        // Each sheet lists the sizes 10, 16 and 32, which are the dot sizes layout chooses
        // between.
        brickSheet = new SpriteFrames("/Bricks", new int[] { 10, 16, 32 }, 32,
                32);
        digitSheet = new SpriteFrames("/Numbers", new int[] { 10, 16, 32 }, 16,
                32);
        spriteSheet = new SpriteFrames("/Sprites", new int[] { 10, 16, 32 }, 16,
                16);

        cellCache = new int[35];
        lastPaintedCounter = 0;
        dirtyCounter = 0;

        screenWidth = -1;
        screenHeight = -1;
        cachedLayout = -1;
    }

    public final void markDirty() {
        dirtyCounter++;
    }

    /**
     * Recomputes geometry only when the inclusive size or Settings.layoutIndex changed since the
     * last call, so calling it on every paint costs almost nothing.
     */
    public final void layout(int w, int h) {
        // adjust to inclusive
        w--;
        h--;
        if (screenWidth == w && screenHeight == h
                && cachedLayout == Settings.layoutIndex) {
            return;
        }

        cachedLayout = Settings.layoutIndex;

        int maxWidth;

        screenWidth = w;
        screenHeight = h;

        // usable width
        maxWidth = w - 6;

        int dotSize;

        // Layouts 1 to 3 force a dot size. Layout 0 and any other index derive it from the height:
        // a 400-pixel screen gives 399 / 16 = 24, which is above 16 but not 32, so 16 is used. 32
        // needs a height of at least 529.
        switch (Settings.layoutIndex) {
        case 1:
            dotSize = 10;
            break;
        case 2:
            dotSize = 16;
            break;
        case 3:
            dotSize = 32;
            break;
        default:
        case 0:
            dotSize = screenHeight / 16;
            dotSize = (dotSize > 32) ? 32 : ((dotSize > 16) ? 16 : 10);
            break;
        }

        // LAYOUT TEXTS/NUMBERS
        digitSheet.selectFrame(dotSize / 2, dotSize);
        digitWidth = digitSheet.getFrameWidth();
        digitHeight = digitSheet.getFrameHeight();

        spriteSheet.selectFrame(dotSize, dotSize);
        spriteWidth = spriteSheet.getFrameWidth();
        spriteHeight = spriteSheet.getFrameHeight();
        spriteHalf = spriteWidth / 2;

        indicatorLeft = 0;
        indicatorTop = 0;

        int innerGap = 3;
        int outerGap = 3;
        // A label panel holds an icon, half a sprite of space, then five score digits or three
        // level digits, plus 6 pixels of gaps. With 8×16 digits and 16×16 sprites that is 70 and
        // 54 pixels.
        int leftWidth = innerGap + outerGap + digitWidth * 5 + spriteWidth + spriteHalf;
        int centerWidth = innerGap + outerGap + digitWidth * 3 + spriteWidth + spriteHalf;

        leftPanelWidth = leftWidth;
        leftPanelHeight = digitHeight;
        centerPanelWidth = centerWidth;
        centerPanelHeight = digitHeight;
        // The lives panel fits an icon plus four life sprites, and the power-up panel fits an icon
        // plus the six queue slots that paintPowerUps walks.
        rightPanelWidth = innerGap + outerGap + spriteHalf + spriteWidth * 5;
        rightPanelHeight = spriteHeight;
        barPanelWidth = innerGap + outerGap + spriteHalf + spriteWidth * 7;
        barPanelHeight = spriteHeight;
        bottomPanelWidth = w - outerGap * 4;
        bottomPanelHeight = dotSize;
        labelOffsetY = (digitHeight - spriteHeight) / 2;

        int currentY;
        final int labelsWidth = leftPanelWidth + centerPanelWidth + 2 * outerGap;

        // Both label panels go on one row only when they fit strictly inside w - 6. Otherwise they
        // are stacked, and the second row advances by leftPanelHeight because both panels are one
        // digit tall.
        if (labelsWidth < maxWidth) {
            // place labels side by side
            leftPanelY = 4;
            leftPanelX = (w - labelsWidth) / 2;

            centerPanelY = 4;
            centerPanelX = leftPanelX + leftPanelWidth + 2 * outerGap;
            currentY = 4 + innerGap + leftPanelHeight;
        } else {
            // place labels above each other
            leftPanelY = 4;
            leftPanelX = (w - leftPanelWidth) / 2;
            currentY = 4 + innerGap + leftPanelHeight;

            centerPanelY = currentY;
            centerPanelX = (w - centerPanelWidth) / 2;
            currentY += innerGap + leftPanelHeight;
        }

        // lives and power-up panels
        final int livesWidth = rightPanelWidth + barPanelWidth + 3 * outerGap;
        // Same choice for the lives and power-up panels; when stacked, the power-up panel comes
        // first and the lives panel sits below it.
        if (livesWidth < maxWidth) {
            // place labels side by side
            rightPanelY = currentY;
            rightPanelX = (w - livesWidth) / 2;
            barPanelY = currentY;
            barPanelX = rightPanelX + rightPanelWidth + 3 * outerGap;
            currentY += innerGap + barPanelHeight;
        } else {
            // above each other
            barPanelY = currentY;
            barPanelX = (w - barPanelWidth) / 2;
            currentY += innerGap + barPanelHeight;

            rightPanelY = currentY;
            rightPanelX = (w - rightPanelWidth) / 2;
            currentY += innerGap + barPanelHeight;
        }

        // The time bar moves beside the labels when they use less than two thirds of the width.
        // For example, with w 239 and labels 124 wide, 124 + 79 = 203 < 239. The panels are then
        // shifted left to start at outerGap, and the bar fills the rest of the row at digit
        // height.
        if (labelsWidth + w / 3 < w) {
            // time bar beside the labels
            int dX = leftPanelX - outerGap;

            leftPanelX -= dX;
            centerPanelX -= dX;

            bottomPanelX = centerPanelX + centerPanelWidth + 2 * outerGap;
            bottomPanelY = leftPanelY;
            bottomPanelWidth = w - bottomPanelX - innerGap;
            bottomPanelHeight = leftPanelHeight;
        } else {
            // Otherwise the bar sits under the lives and power-up panels, spanning from the
            // leftmost to the rightmost of their edges at dot-size height.
            bottomPanelX = (rightPanelX < barPanelX) ? rightPanelX : barPanelX;
            bottomPanelWidth = (rightPanelX + rightPanelWidth > barPanelX
                    + barPanelWidth) ? rightPanelX + rightPanelWidth : barPanelX
                    + barPanelWidth;
            bottomPanelWidth -= bottomPanelX;

            bottomPanelY = currentY;
            currentY += bottomPanelHeight;
        }

        // ---------------------------------------
        // grid
        // ---------------------------------------
        int gridAreaStart = currentY;
        // Height left below the panels, minus a 3-pixel bottom margin.
        int gridAreaHeight = (h - gridAreaStart) - 3;

        // The panel band covers the full width from the top down to the current y, and the grid
        // area starts one pixel below it.
        bufferWidth = w + 1;
        bufferHeight = gridAreaStart + 1;
        gridAreaStart = gridAreaStart + 1;

        // 90% of the width is split over 10 half-cells and 90% of the height over 7 rows, and the
        // smaller value is used so cells are square. For example, maxWidth 232 gives 208 / 10 = 20
        // and a 200-pixel area gives 180 / 7 = 25, so 20 is used, and OR-ing in 1 turns it into
        // 21.
        cellWidth = (maxWidth * 9) / 10;
        cellHeight = (gridAreaHeight * 9) / 10;
        // each brick is two cells wide
        cellWidth /= 10;

        cellHeight /= 7;

        cellWidth = cellHeight = Math.min(cellWidth, cellHeight);
        cellWidth |= 1;
        cellHeight |= 1;

        brickSheet.selectFrame(cellWidth, cellHeight);
        brickFrameWidth = brickSheet.getFrameWidth();
        brickFrameHeight = brickSheet.getFrameHeight();

        // Width left after ten half-cells is spread over the four gaps between five bricks: (232 -
        // 210) / 4 = 5.
        cellGapX = (maxWidth - 2 * cellWidth * 5) / 4;
        cellGapY = 3;

        gridWidth = maxWidth;
        gridHeight = cellGapY * 6 + cellHeight * 7;

        gridLeft = (w - gridWidth) / 2;

        int remainingGridHeight = gridAreaHeight - gridHeight;
        // Centres the 7 rows and 6 three-pixel gaps vertically in the grid area.
        gridTop = gridAreaStart + remainingGridHeight / 2;

        // Negative when the selected brick frame is larger than a cell, which shifts the frame up
        // and left.
        brickOffsetX = (cellWidth - brickFrameWidth) / 2;
        brickOffsetY = (cellHeight - brickFrameHeight) / 2;

        cellStartX = gridLeft;
        cellStartY = gridTop;

        // ---------------------------------------
        // area below the panels
        // ---------------------------------------
        gridTop = bufferHeight + 1;
        // The cell origin was saved above, so the grid fields are reused for the region under the
        // panel band: full width, from just below the band to the bottom.
        gridLeft = 0;
        gridWidth = w + 1;
        gridHeight = (h + 1) - gridTop;

        // The new geometry needs a full clear on the next render.
        dirtyCounter++;
    }

    /**
     * When isActive() is true the whole screen is replaced by PAUSED and the counter is bumped, so
     * the first normal frame afterwards repaints everything the text covered.
     */
    public final void render(final Graphics g, final GameBoard gameState) {
        if (gameState.isActive()) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
            g.setColor(0x0);
            g.drawString("PAUSED", screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.TOP);

            dirtyCounter++;
            return;
        }

        // clear offscreen only when dirty
        if (dirtyCounter != lastPaintedCounter) {
            lastPaintedCounter = dirtyCounter;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth + 1, screenHeight + 1);

            g.setColor(0xD2D2FF);
            g.fillRect(0, 0, bufferWidth, bufferHeight);

            // Setting the caches to -1 makes every panel and cell whose current value is not -1
            // redraw later in this same call.
            for (int i = 0; i < cellCache.length; i++) {
                cellCache[i] = -1;
            }

            cachedLives = cachedScore = cachedLevel = -1;
        }

        // LAYOUT OFFSCREEN DRAWING
        blinkPhase = ((gameState.getElapsed() >> 6) + 15) & 31;

        int level = gameState.getLevel();
        int score = gameState.getScore();
        int lives = gameState.getStrikes();

        // The level panel is filled, given icon frame 4 and three digits starting one and a half
        // sprites in, then framed.
        if (level != cachedLevel) {
            cachedLevel = level;
            final int leftEdge = centerPanelX + 3;
            fillPanel(g, centerPanelX, centerPanelY, centerPanelWidth,
                    centerPanelHeight);
            spriteSheet.paint(g, leftEdge, centerPanelY + labelOffsetY, 4);
            int digitLeft = leftEdge + spriteWidth + spriteHalf;
            drawDigits(g, digitLeft, centerPanelY, level, 3);
            drawPanelFrame(g, centerPanelX, centerPanelY, centerPanelWidth,
                    centerPanelHeight);
        }

        // The score panel uses icon frame 5 and five digits.
        if (score != cachedScore) {
            cachedScore = score;
            final int leftEdge = leftPanelX + 3;
            fillPanel(g, leftPanelX, leftPanelY, leftPanelWidth, leftPanelHeight);
            spriteSheet.paint(g, leftEdge, leftPanelY + labelOffsetY, 5);
            final int digitLeft = leftEdge + spriteWidth + spriteHalf;
            drawDigits(g, digitLeft, leftPanelY, score, 5);
            drawPanelFrame(g, leftPanelX, leftPanelY, leftPanelWidth,
                    leftPanelHeight);
        }

        /* Lives indicator */
        if (lives != cachedLives) {
            cachedLives = lives;

            fillPanel(g, rightPanelX, rightPanelY, rightPanelWidth, rightPanelHeight);
            paintLivesIndicator(g, rightPanelX + 3, rightPanelY, spriteSheet, lives);
            drawPanelFrame(g, rightPanelX, rightPanelY, rightPanelWidth, rightPanelHeight);
        }

        // powerup indices
        paintPowerUps(g, gameState, spriteSheet, barPanelX, barPanelY, barPanelWidth, barPanelHeight);

        // time bar
        paintTimeBar(g, gameState, spriteSheet, bottomPanelX, bottomPanelY,
                bottomPanelWidth, bottomPanelHeight);

        // The band outline is redrawn every frame because the panels are painted next to it.
        g.setColor(0x303060);
        g.drawRect(0, 0, bufferWidth - 1, bufferHeight - 1);

        // OVERLAY
        if (gameState.isActive()) {
            g.setColor(0x0);
            g.drawString("PUASED", screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // GRID
        int x, y;
        int cx, cy;
        int idx = 0, cellDef, cellLeft, cellRight;

        cx = cellStartX;
        cy = cellStartY;
        final int currentColor = gameState.getCurrentColor();

        // idx runs from 0 to 34 in row order, matching the layout of cellCache.
        for (y = 0; y < 7; y++) {
            cx = cellStartX;
            for (x = 0; x < 5; x++, idx++, cx += 2
                    * cellWidth + cellGapX) {
                // The cell for which isAt holds is painted on every frame in the current colour,
                // so its animation keeps moving.
                if (gameState.isAt(x, y)) {
                    g.setColor(palette[currentColor]);
                    g.fillRect(cx, cy, 2 * cellWidth, cellHeight);

                    // blink effect
                    int phase = (blinkPhase > 15) ? (31 - blinkPhase)
                            : blinkPhase;
                    phase -= 4;
                    if (phase < 0) {
                        phase = 0;
                    } else if (phase > 8) {
                        phase = 8;
                    }
                    final int offset = (cellWidth * phase + 4) >> 4;

                    drawBrick(g, cx + offset, cy, 6 + currentColor);
                    drawBrick(g, cx - offset + cellWidth, cy, 6 + currentColor);
                    g.setColor(palette[0]);
                    g.drawRect(cx - 1, cy - 1, 2 * cellWidth + 1, cellHeight + 1);

                    // Marks the cell as not drawn, so its board contents repaint once the
                    // highlight moves away.
                    cellCache[idx] = -1;
                } else {
                    cellDef = gameState.getCell(x, y);

                    if (cellCache[idx] != cellDef) {
                        cellCache[idx] = cellDef;

                        // An empty cell is cleared together with its one-pixel border and gets
                        // brick frame 0 centred half a cell in. A blocked cell uses palette 5 and
                        // frame 5. Any other code holds two palette and frame indices, one per
                        // half, in its upper and lower nibbles.
                        if (GameBoard.isEmptyCell(cellDef)) {
                            g.setColor(0xFFFFFF);
                            g.fillRect(cx - 1, cy - 1, 2 * cellWidth + 2,
                                    cellHeight + 2);
                            drawBrick(g, cx + cellWidth / 2, cy, 0);
                        } else if (GameBoard.isBlockedCell(cellDef)) {
                            g.setColor(palette[5]);
                            g.fillRect(cx, cy, 2 * cellWidth, cellHeight);

                            g.setColor(palette[0]);
                            g.drawRect(cx, cy, 2 * cellWidth - 1, cellHeight - 1);
                            drawBrick(g, cx + cellWidth / 2, cy, 5);
                        } else {
                            cellLeft = GameBoard.upperNibble(cellDef);
                            cellRight = GameBoard.lowerNibble(cellDef);

                            g.setColor(palette[cellLeft]);
                            g.fillRect(cx, cy, cellWidth, cellHeight);
                            g.setColor(palette[cellRight]);
                            g.fillRect(cx + cellWidth, cy, cellWidth, cellHeight);

                            g.setColor(palette[0]);
                            g.drawRect(cx - 1, cy - 1, 2 * cellWidth + 1, cellHeight + 1);

                            drawBrick(g, cx, cy, cellLeft);
                            drawBrick(g, cx + cellWidth, cy, cellRight);
                        }
                    }
                }
            }
            cy += cellHeight + cellGapY;
        }
    }

    private static void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xD2D2FF);
        g.fillRect(x, y, w, h);
    }

    /**
     * The rectangle lies one pixel outside the filled area, so a later fillPanel of the same panel
     * never erases it.
     */
    private static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x404080);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /**
     * Draws exactly n digits from right to left, padding with zeros and dropping higher digits: 42
     * with n = 5 shows 00042 and 1234 with n = 3 shows 234.
     */
    private void drawDigits(Graphics g, int x, int y, int value, int n) {
        int digit;

        final Sprite sp = digitSheet.getSprite();
        x += digitWidth * (n - 1);

        while (n > 0) {
            // These two lines compute value % 10 without the remainder operator.
            digit = value / 10;
            digit = value - 10 * digit;
            value = value / 10;

            sp.setFrame(digit);
            sp.setRefPixelPosition(x, y);
            sp.paint(g);

            x -= digitWidth;
            n--;
        }
    }

    /**
     * Helper to draw brick with preset offset
     * 
     * @param g
     *            Graphics instance
     * @param x
     *            X coordinate
     * @param y
     *            Y coordinate
     * @param c
     *            Brick frame
     */
    private void drawBrick(Graphics g, int x, int y, int c) {
        brickSheet.paint(g, x + brickOffsetX, y + brickOffsetY, c);
    }

    /**
     * Draws icon frame 1, then one frame-3 sprite per life, each a frame width apart after a
     * one-and-a-half-width gap; the lives panel has room for four.
     */
    private static void paintLivesIndicator(final Graphics g, int x, final int y,
            final SpriteFrames sp, final int lives) {
        final int w = sp.getFrameWidth();
        sp.paint(g, x, y, 1);
        x += w + w / 2;
        for (int i = 0; i < lives; i++, x += w) {
            sp.paint(g, x, y, 3);
        }
    }

    /**
     * Repainted on every frame. Queue entries of -1 are skipped without leaving a gap, so active
     * power-ups are packed to the left as frames idx + 6.
     */
    private static void paintPowerUps(final Graphics g,
            final GameBoard gameState, final SpriteFrames sp, final int x0,
            final int y0, final int w0, final int h0) {

        fillPanel(g, x0, y0, w0, h0);

        int x, y;
        int idx;

        final int w = sp.getFrameWidth();
        x = x0 + 3;
        y = y0;
        sp.paint(g, x, y, 2);

        x += w + w / 2;
        for (int i = 0; i < 6; i++) {
            idx = gameState.getQueueItem(i);
            if (idx != -1) {
                sp.paint(g, x, y, idx + 6);
                x += w;
            }
        }

        drawPanelFrame(g, x0, y0, w0, h0);
    }

    /**
     * The bar's length is the space after the icon times timeLeft / maxTime, multiplied before
     * dividing to keep precision. A 100-pixel panel with 16-pixel sprites leaves 76 pixels, so
     * half the time left draws 38.
     */
    private static void paintTimeBar(final Graphics g, final GameBoard gameState,
            final SpriteFrames sp, final int x, final int y, final int width,
            final int height) {
        fillPanel(g, x, y, width, height);
        sp.paint(g, x, y, 0);
        final int sprW = sp.getFrameWidth();
        final int x0 = x + sprW + sprW / 2;
        final int w = width - sprW - sprW / 2;

        g.setColor(0xE1);
        g.fillRect(x0, y, w * gameState.getTimeLeft() / gameState.getMaxTime(),
                height);

        drawPanelFrame(g, x, y, width, height);
    }
}
