// A game font: its glyphs are drawn one by one with the device font, in the colour of its chosen palette.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private final Font font;
    private int[] normalPalette;
    private int[] altPalette;

    public BitmapFont(String name) {
        int style = Font.STYLE_PLAIN;
        int size = Font.SIZE_SMALL;
        if ("font_main_menu".equals(name) || "font_board_val".equals(name)) {
            style = Font.STYLE_BOLD;
            size = Font.SIZE_MEDIUM;
        } else if ("font_score".equals(name)) {
            style = Font.STYLE_BOLD;
        }
        font = Font.getFont(Font.FACE_SYSTEM, style, size);
    }

    // the colours of the normal look (from) and of the other look (to)
    public void setPalette(int[] from, int[] to) {
        normalPalette = from;
        altPalette = to;
    }

    int charWidth(char ch) {
        return font.charWidth(ch);
    }

    // the sum of the glyph widths, so that it matches what draw advances
    int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++)
            width += font.charWidth(text.charAt(i));
        return width;
    }

    int height() {
        return font.getHeight();
    }

    int color(boolean alt) {
        int[] palette = alt ? altPalette : normalPalette;
        if (palette == null || palette.length == 0)
            return 0xFFFFFF;
        return palette[palette.length - 1];
    }

    // anchor: MIDP anchor bits (0 = TOP|LEFT); VCENTER centres the line on y
    void draw(Graphics g, String text, int x, int y, int anchor, boolean alt) {
        if ((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(text) >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= stringWidth(text);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= font.getHeight() >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= font.getHeight();
        else if ((anchor & Graphics.BASELINE) != 0)
            y -= font.getBaselinePosition();
        g.setFont(font);
        g.setColor(color(alt));
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ')
                g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(ch);
        }
    }
}
