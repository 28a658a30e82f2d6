/*
 * Chooses among several frame-sheet images, one per frame height, to suit the screen size, and
 * draws single frames from the chosen one. Each entry in `frameIds` is a frame height; its width
 * is height*`scaleNum`/`scaleDen`, and its image file is prefix+id+".png". `selectFrame` loads the
 * image and builds the `Sprite`. Until it has done so successfully, `paint` draws nothing.
 */
package tube42.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFrames {
    private String framePrefix;
    private int[] frameIds;
    private int scaleNum, scaleDen;
    private int currentIndex;
    private int frameWidth, frameHeight;
    private Sprite sprite;

    public SpriteFrames(String fp, int[] ids, int num, int den) {
        this.framePrefix = fp;
        this.frameIds = ids;
        this.scaleNum = num;
        this.scaleDen = den;

        currentIndex = -1;
        sprite = null;
    
        frameWidth = -1;
        frameHeight = -1;
    }

    /**
     * select best matching frames for specified resolution
     */
    public final void selectFrame(int screenWidth, int screenHeight)
    {
        int bestIndex = -2;
        for(int i=0; i< frameIds.length; i++) {
            int frameHeight_ = frameIds[i]; 
            int frameWidth_ = frameHeight_ * scaleNum / scaleDen;

            // Entry 0 is always taken as a fallback, and each later entry that fits replaces it,
            // so the last fitting entry in array order wins. With ids {16,32,64}, a 1:1 scale and
            // a 40x40 screen, 32 is chosen. Integer division truncates the width: 25*4/3 gives 33.
            if(i == 0 || (frameWidth_ <= screenWidth && frameHeight_ <= screenHeight) ) {
                bestIndex = i;
                frameWidth = frameWidth_;
                frameHeight = frameHeight_;
            }
        }

        // The image is reloaded only when the choice changes; a load failure leaves `sprite` null.
        if(currentIndex != bestIndex) {
            currentIndex = bestIndex;

            sprite = null;
            try {
                String fn = framePrefix + frameIds[currentIndex] + ".png";
                Image im = Image.createImage(fn);
                sprite = new Sprite(im, frameWidth, frameHeight);


            } catch( Exception e ) {
                System.out.println("ERROR: "+e);
            }

        }
    }

    public final int getFrameWidth() { return frameWidth; }
    public final int getFrameHeight() { return frameHeight; }
    public final Sprite getSprite() { return sprite; }

    public final void paint(Graphics g, int x, int y, int frame)
    {
        if(sprite == null) return;
        sprite.setFrame(frame);
        sprite.setRefPixelPosition(x, y);
        sprite.paint(g);
    }
}
