package tube42.bixi;

import javax.microedition.lcdui.Font;

/**
 * The fonts that menus and forms pick from, smallest first.
 */
public final class Fonts {

	public static final Font[] list = {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE)
	};
}
