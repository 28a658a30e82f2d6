/*
 * Builds the "About" screen as a form. It holds an optional centered image, a credit line and the
 * descriptor's version, then text read from a bundled resource. After that come a memory line and
 * whichever platform system properties are defined, followed by a Back command. The memory line
 * starts as a placeholder and is filled in only when setActive(true) is called, so its figures
 * reflect the heap each time the screen is shown. The form listens to its own commands and
 * forwards Back to the controller as message 5.
 */
package tube42.bixi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import tube42.game.GameController;
import tube42.game.Screen;

public final class AboutForm extends Form implements CommandListener,
        Screen {

    private GameController controller;
    private StringItem memoryItem;
    private Command backCommand;

    // ---------------------------------------------------------------
    public AboutForm(final GameController controller, final Image img) {
        super("About Bixi");
        this.controller = controller;

        // image
        if (img != null) {
            append(new ImageItem("", img, ImageItem.LAYOUT_CENTER, ""));
        }

        // readme
        append(new StringItem("Bixi ", " by dev@mail.example"));
        // Properties that aren't defined are left out instead of shown empty. The version is an
        // attribute of the MIDlet's descriptor, not a system property.
        final String version = controller.getAppProperty("MIDlet-Version");
        // A missing version attribute leaves the line out entirely rather than showing an empty
        // value.
        if (version != null) {
            append(new StringItem("Version ", version));
        }

        String txt = GameController.readText("/about.txt");
        // When the resource can't be read, readText yields null and the whole text block is
        // skipped.
        if (txt != null) {
            StringItem str = new StringItem("", txt);
            str.setFont(Fonts.list[0]);
            append(str);
        }

        // system info
        memoryItem = new StringItem("Memory ", "???? KB");
        append(memoryItem);

        // java information
        appendProperty("Platform ", "microedition.platform");
        appendProperty("Configuration ", "microedition.configuration");
        appendProperty("MSA version ", "microedition.msa.version");
        appendProperty("SE java version ", "com.sonyericsson.java.platform");
        appendProperty("Profile ", "microedition.profile");

        // done
        addCommand(backCommand = new Command("Back", Command.BACK, 0));

        setCommandListener(this);

        // Every item is put on its own full-width row, and the first two items are also centered.
        // With an image those two are the image and the credit line; without one they are the
        // credit line and the version, or the about text if no version exists.
        for (int i = 0; i < size(); i++) {
            get(i).setLayout(i >= 2 ? Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER
                    : Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        }
    }

    /**
     * Adds a labelled line only when the property is defined and returns the new item, or null
     * when it is not; the constructor ignores the returned item.
     */
    private StringItem appendProperty(final String prefix, final String name) {
        final String msg = System.getProperty(name);
        if (msg == null) {
            return null;
        }

        final StringItem msgItem = new StringItem(prefix, msg);
        append(msgItem);
        return msgItem;
    }

    // ---------------------------------------------------------------
    public final void commandAction(final Command c, final Displayable d) {
        if (c == backCommand) {
            controller.handleMessage(5);
        }
    }

    public final void setActive(boolean active) {
        // Deactivation does nothing here; the memory line is refreshed only on activation.
        if (!active) {
            return;
        }

        // Shifting right by 10 turns bytes into kilobytes: a free heap of 1,048,576 and a total of
        // 2,097,152 bytes are shown as "1024/2048 KB".
        final int free = (int) (Runtime.getRuntime().freeMemory() >> 10);
        final int total = (int) (Runtime.getRuntime().totalMemory() >> 10);
        memoryItem.setText("" + free + "/" + total + " KB");
    }

	public final Displayable getDisplayable() {
		return this;
	}

}
