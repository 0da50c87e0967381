/*
 * A widget that shows text wrapped to the screen width over several lines, drawing each line with
 * the alignment picked by originX. The TextWrapper holds the characters and the start and end
 * offset of each line, and the item height follows from the line count and the font height.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiLineTextItem extends Widget {
    protected TextWrapper layout;

    public MultiLineTextItem(String text) {
        this(text, UiConstants.normalFont);
    }

    /**
     * The layout is built before super.setFont is called, and calling super skips this class's
     * setFont, so the text is wrapped once here rather than twice.
     */
    private MultiLineTextItem(String text, Font font) {
        layout = new TextWrapper(text, font, ListScreen.screenWidth);
        super.setFont(font);
    }

    private String getText() {
        return new String(layout.chr);
    }

    /**
     * getText reads the characters from the current layout before wrap replaces them, so the same
     * text is wrapped again with the new font.
     */
    public final void setFont(Font font) {
        layout.wrap(getText(), font, ListScreen.screenWidth);
        super.setFont(font);
    }

    public final void draw(Graphics g) {
        drawBackground(g);
        applyColors(g);
        int h = 0;
        h = font.getHeight();
        int ff = offsetY + 1;
        int lines = layout.getLineCount();
        // breaks holds a start and end offset for each line
        for (int i = 0; i < lines; i++) {
            int ix = layout.breaks[i * 2];
            int fc = layout.breaks[i * 2 + 1] - ix;
            // An empty line draws nothing but still takes its row, because ff advances below
            // either way.
            if (fc == 0) {
            } else {
                if (originX == 1) { 
                    g.drawChars(layout.chr, ix, fc, width / 2 , ff, Graphics.TOP | Graphics.HCENTER);
                } else
                if (originX == 2) {
                    g.drawChars(layout.chr, ix, fc, width -1, ff, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawChars(layout.chr, ix, fc, 1, ff, Graphics.TOP  | Graphics.LEFT);
                }
            }
            ff += h;
        }
    }

    protected final void updateItemHeight() {
        // For example, a 12-pixel font and 3 lines give 12 * 3 + 1 = 37.
        itemHeight = font.getHeight() * layout.count + 1;
    }
}
