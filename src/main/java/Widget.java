// One sprite element: a rectangle of a size, placed at an offset from the point it is drawn at, filled or blank.
import javax.microedition.lcdui.Graphics;

public final class Widget {
    int width;
    int height;
    int offsetX;
    int offsetY;
    int colour;

    // colour: 0xRRGGBB, or -1 for a blank element that only has a size
    Widget(int width, int height, int offsetX, int offsetY, int colour) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.colour = colour;
    }

    // flags 2 mirrors the element about x
    public void draw(Graphics g, int x, int y, int flags) {
        if (colour < 0)
            return;
        g.setColor(colour);
        if ((flags & 2) != 0)
            g.fillRect(x - offsetX - width, y + offsetY, width, height);
        else
            g.fillRect(x + offsetX, y + offsetY, width, height);
    }
}
