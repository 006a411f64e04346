/*
 * Draws a button from one of two images and tracks whether a touch went down on it. handlePress
 * sets the pressed state that render shows, and handleRelease clears it. The hit box uses the
 * normal image's width and height for both images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A button drawn from two images: the normal one and the selected (highlighted or pressed) one.
public final class MenuButton {

    public int x, y, width;
    /**
     * Only the value 1 shows the selected image; any other value leaves the choice to the pressed
     * flag.
     */
    public int selected;
    private Image normalImage, selectedImage;
    private boolean pressed;

    public MenuButton(int x, int y, String normalImage, String selectedImage) throws IOException {
        this.normalImage   = Image.createImage(normalImage);
        this.selectedImage = Image.createImage(selectedImage);
        this.width = this.normalImage.getWidth();
        setPosition(x, y);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void render(Graphics g) {
        g.drawImage(selected == 1 || pressed ? selectedImage : normalImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private boolean contains(int px, int py) {
        // The box is half-open, so with x 10 and width 50, px 10 to 59 hit and 60 misses.
        return px >= x && px < x + width && py >= y && py < y + normalImage.getHeight();
    }

    public boolean handlePress(int px, int py) {
        pressed = contains(px, py);
        return pressed;
    }

    /**
     * The release counts when it lands inside, whether or not the press did, and any release
     * clears the pressed look.
     */
    public boolean handleRelease(int px, int py) {
        pressed = false;
        return contains(px, py);
    }
}
