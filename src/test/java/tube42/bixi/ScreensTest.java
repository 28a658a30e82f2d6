/*
 * Checks the menu's geometry and which taps select an item on the app started once by startFresh,
 * then builds GameRenderer objects directly to check sprite sizes, panel placement and painted
 * pixels. Settings.layoutIndex is static and shared, so each layout test sets it before calling
 * layout. The menu test reads current() as the menu, so it depends on the screen that start(true)
 * leaves showing.
 */
package tube42.bixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tube42.bixi.Phone.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu's layout and taps, on the running MIDlet, and the game screen's layouts.
 */
public class ScreensTest {

    @BeforeClass
    public static void startFresh() throws Exception {
        start(true);
    }

    @Test
    public void menuItemsStandAtTheBottomAndOnlyATapOnAnItemActivatesIt() throws Exception {
        Object menu = current();
        int top = getInt(menu, "firstItemY"), h = getInt(menu, "itemHeight");
        int x = getInt(menu, "itemX"), w = getInt(menu, "itemWidth");
        // Five items of height h with 3-pixel gaps must end exactly at the canvas bottom; with h =
        // 20 that puts the first item 115 pixels above it.
        assertEquals(getInt(menu, "canvasHeight"), top + 5 * (h + 3));
        // The item width leaves the same margin x on both sides, so the items are centred.
        assertEquals(getInt(menu, "canvasWidth") - 2 * x, w);
        Font[] fonts = (Font[]) get("tube42.bixi.Fonts", "list");
        Font font = fonts[0];
        for (int i = 1; i < fonts.length; i++) {
            // The expected font is the last one in list order whose height is under 130% of the
            // item height, or fonts[0] if none is; for h = 20 the limit is 20 * 130 / 100 = 26.
            font = fonts[i].getHeight() < h * 130 / 100 ? fonts[i] : font;
        }
        assertSame(font, get(menu, "font"));

        // The taps land in the 3-pixel gap just under the first item, one pixel left of it, one
        // pixel right of it, and one pixel above it.
        int[][] misses = { { x + 5, top + h + 2 }, { x - 1, top + 1 }, { x + w + 1, top + 1 }, { x + 5, top - 1 } };
        for (int i = 0; i < misses.length; i++) {
            display().pointerPressed(misses[i][0], misses[i][1]);
            settle();
            assertSame(menu, current());
            assertEquals(0, getInt(menu, "selectedIndex"));
        }
        // Taps the middle of the fourth item, index 3, which should open AboutForm.
        display().pointerPressed(x + w / 2, top + 3 * (h + 3) + h / 2);
        settle();
        waitFor("AboutForm");
        assertEquals(3, getInt(menu, "selectedIndex"));
    }

    @Test
    public void theSpriteSizeFollowsTheLayoutOrTheScreenHeight() throws Exception {
        // Each row is layout index, screen width, screen height and expected sprite height. Layout
        // 0 scales with the screen height (176 gives 10, 320 gives 16, 640 gives 32), while
        // layouts 1 to 3 keep 10, 16 and 32 whatever the screen.
        int[][] cases = { { 0, 176, 176, 10 }, { 0, 240, 320, 16 }, { 0, 480, 640, 32 }, { 1, 480, 640, 10 },
                { 2, 176, 176, 16 }, { 3, 240, 320, 32 } };
        for (int i = 0; i < cases.length; i++) {
            Settings.layoutIndex = cases[i][0];
            GameRenderer renderer = new GameRenderer();
            renderer.layout(cases[i][1], cases[i][2]);
            assertEquals("case " + i, cases[i][3], getInt(renderer, "spriteHeight"));
            assertEquals("case " + i, cases[i][3], getInt(renderer, "digitHeight"));
            // Digits are half as wide as they are tall; 16 gives 8.
            assertEquals("case " + i, cases[i][3] / 2, getInt(renderer, "digitWidth"));
        }
    }

    @Test
    public void thePanelsStandSideBySideWhenTheyFitAndAboveEachOtherWhenNot() throws Exception {
        GameRenderer renderer = new GameRenderer();
        Settings.layoutIndex = 1;
        // With the small sprites of layout 1, a 176x208 screen has room for the panels in one row,
        // so they share a y.
        renderer.layout(176, 208);
        assertEquals(getInt(renderer, "leftPanelY"), getInt(renderer, "centerPanelY"));
        assertEquals(getInt(renderer, "leftPanelY"), getInt(renderer, "bottomPanelY"));
        Settings.layoutIndex = 3;
        // With the 32-pixel sprites of layout 3 the row no longer fits, so the panels stack
        // downward and the cells start below the last of them.
        renderer.layout(176, 208);
        assertTrue(getInt(renderer, "centerPanelY") > getInt(renderer, "leftPanelY"));
        assertTrue(getInt(renderer, "rightPanelY") > getInt(renderer, "barPanelY"));
        assertTrue(getInt(renderer, "bottomPanelY") > getInt(renderer, "rightPanelY"));
        assertTrue(getInt(renderer, "cellStartY") > getInt(renderer, "bottomPanelY"));
    }

    @Test
    public void theBoardPaintsAtEachLayoutAndPausedOnlyThePauseScreen() throws Exception {
        GameBoard board = new GameBoard();
        board.reset();
        for (int layout = 0; layout < 4; layout++) {
            Settings.layoutIndex = layout;
            GameRenderer renderer = new GameRenderer();
            Image image = Image.createImage(240, 320);
            renderer.layout(240, 320);
            renderer.render(image.getGraphics(), board);
            // Before the board is made active, the pixel at (1,1) shows the background colour
            // 0xD2D2FF.
            assertEquals("layout " + layout, 0xD2D2FF, pixel(image, 1, 1));
            int x = getInt(renderer, "cellStartX") + 2 * (2 * getInt(renderer, "cellWidth") + getInt(renderer, "cellGapX"));
            int y = getInt(renderer, "cellStartY") + 3 * (getInt(renderer, "cellHeight") + 3);
            // The table maps getCurrentColor() to its RGB value, with index 0 as black; the pixel
            // inside the cursor's cell must match it.
            assertEquals("the cursor, layout " + layout, new int[] { 0, 0x00FF00, 0xFF0000, 0x0000FF, 0xFFFF00 }[board.getCurrentColor()],
                    pixel(image, x, y));

            // While active the render draws only the pause screen, which is white at (1,1).
            // setActive(false) brings the board back before the next layout's pass.
            board.setActive(true);
            renderer.render(image.getGraphics(), board);
            board.setActive(false);
            assertEquals(0xFFFFFF, pixel(image, 1, 1));
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the result compares with plain RGB constants.
        return rgb[0] & 0xFFFFFF;
    }
}
