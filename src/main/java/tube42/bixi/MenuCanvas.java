package tube42.bixi;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tube42.game.Screen;

/**
 * Abstract class implementing a general purpose menu
 */
public abstract class MenuCanvas extends Canvas implements Screen
{
    private Font font;

    private Image logo;
    private int itemCount, slotCount;
    private int selectedIndex = 0;
    
    private int canvasWidth, canvasHeight;

    private int firstItemY, itemHeight;
    private int itemX, itemWidth;
    private int labelBaseline;
    private int logoY, logoX;
    
    public MenuCanvas(int count,
                      int slots,
                      Image logo)
    {
         this.logo = logo;
         this.itemCount = count;
         this.slotCount = slots;
         
         // No real size equals -1, so the first paint always computes the layout.
         canvasWidth = -1;
         canvasHeight = -1;
         font = null;
    }

    
    //////////////////////////////////////////////////////////////////////////
    // paint method
    //////////////////////////////////////////////////////////////////////////
    public void paint(Graphics g)
    {
        int w = getWidth(), h = getHeight();
        
        // only compute new coordinates if size changed
        if(w != canvasWidth || h != canvasHeight)
        {
            canvasWidth = w;
            canvasHeight = h;
            
            // Reserves 1 + slotCount/2 pixels; for 5 slots that is 3.
            int h3 = h - (1+slotCount/2); // leave some space
            
            // more space for logo + outside
            if(logo != null)
            {
                // The logo takes its own height plus 3 pixels above and 3 below.
                h3 -= 2*3 + logo.getHeight();
                logoX = (w - logo.getWidth())/2;
                logoY = 3;
            }

            // choose height/font first: height ~= (3+font_h)*1.3 
            itemHeight = h3 / slotCount - 3; 
            // Items are stacked against the bottom edge, each taking itemHeight plus a 3-pixel
            // gap. For example, with h=200, no logo and 5 slots: h3=197, itemHeight=36,
            // firstItemY=200-39*5=5.
            firstItemY = h - (3+itemHeight)*slotCount;
            
            // x and w are close for padding
            itemX = 10;
            itemWidth = w - 2*itemX;

            // TODO: better select font?
            // select the last font that has smaller height 
            int max_h = (itemHeight*130)/100;
            // Font 0 is always taken, so font is never null. A later font replaces it when shorter
            // than 130% of the item height, so the last match in list order wins.
            for(int i = 0; i < Fonts.list.length; i++)
            {
                if(i == 0 || Fonts.list[i].getHeight() < max_h)
                    font = Fonts.list[i];
            }

            // now recompute item height
            int fmax_h = (font.getHeight()*200)/100;
            // Caps items at twice the font height so they stay close to the size of their text.
            if(itemHeight > fmax_h) itemHeight = fmax_h;
            // The offset from the item top that centres the label vertically.
            labelBaseline = (itemHeight - font.getHeight())/2;            
        }

        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight); 

        // draw the logo 
        if(logo != null)
        {
            g.drawImage(logo, logoX, logoY, 0); 
        }
        
        // draw the items
        int y = this.firstItemY;
        for(int i = 0; i < itemCount; i++) {
            if (i == selectedIndex) {
                g.setColor(0x405060);
                g.fillRoundRect(this.itemX, y, this.itemWidth, this.itemHeight, 10, 10);
            }
            g.setColor(0x706050);
            g.drawRoundRect(this.itemX, y, this.itemWidth, this.itemHeight, 10, 10);            
            
            g.setColor(i==selectedIndex ? 0xffffff : 0);
            g.drawString(getItemLabel(i), canvasWidth/2, y+labelBaseline, Graphics.TOP | Graphics.HCENTER);
            y += this.itemHeight + 3;
        }
    }

// ///////////////////////////////////////////////////////////
// Screen interface methods
// ///////////////////////////////////////////////////////////
    public final void setActive(boolean active) {
        if (active) {
            setFullScreenMode(Settings.fullScreen);
            repaint();            
        }
    }
    
    public final Displayable getDisplayable() { return this; }

// ///////////////////////////////////////////////////////////
// Different handlers for action/selection
// ///////////////////////////////////////////////////////////
    private void handleAction(int action) {
        if (action == Canvas.UP){
            
            // UP wraps from the first item to the last, and DOWN wraps from the last to the first.
            if (selectedIndex == 0) {
                selectedIndex = this.itemCount;
            }
            selectedIndex--;
            repaint();    
        } else if (action == Canvas.DOWN){
            selectedIndex++;
            if(selectedIndex >= this.itemCount) {
                selectedIndex = 0;
            }
            repaint();
        } else if (action == Canvas.FIRE){
            this.onItemSelected(selectedIndex);            
        }
    }

    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        handleAction(action);
    }

    /**
     * Repeats act like presses, so holding a key keeps moving the selection.
     */
    protected void keyRepeated(int keyCode)
    {
        int action = getGameAction(keyCode);
        this.handleAction(action);
    }

    public void pointerPressed(int x, int y)
    {
        // Uses the same geometry as paint. For example, with itemHeight 36 an offset of 80 gives
        // item 2 with a remainder of 2.
        x -= this.itemX;
        if(x < 0 || x > this.itemWidth) return;

        y -= this.firstItemY;
        if(y < 0 || y >= (this.itemHeight + 3) * itemCount) return;

        int i = y / (this.itemHeight + 3);
        y -= i*(this.itemHeight + 3);
        // A touch in the 3-pixel gap below an item selects nothing.
        if(y > this.itemHeight) return;
        
        selectedIndex = i;

        // A single tap both selects and activates the item.
        repaint();
        onItemSelected(selectedIndex);
    }

    /**
     * Abstract method that needs to be implemented. 
     * Called whenever the user tries to select a menu item
     */
    protected abstract void onItemSelected(int index);
    
    /**
     * Abstract method that needs to be implemented.
     * Called whenever a menu item is to be drawn
     * @return the label of the item
     */    
    protected abstract String getItemLabel(int index);
}
