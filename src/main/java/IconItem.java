/*
 * A focusable TextItem row that also carries an integer slot and a payload object, exposed through
 * the ItemSource methods. It can draw an icon flush with the right edge. The shorter constructors
 * use the text itself as the payload.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconItem extends TextItem implements ItemSource {

    public Image icon;
    protected int slot;
    protected Object data;

    public IconItem(String text) {
        this(text, UiConstants.normalFont, 0, text);
    }

    public IconItem(String t, Font f, int a) {
        this(t, f, a, t);
    }

    public IconItem(String t, Font f, int a, Object d) {
        super(t, f, 0);
        slot = 0;
        data = null;
        slot = a;
        setData(d);
        focusable = true;
    }

    public final int getIndex() {
        return slot;
    }

    public final Object getPayload() {
        return data;
    }

    public final void setData(Object d) {
        data = d;
    }

    /**
     * Rows are at least 17 pixels tall; a taller font gets its height plus one pixel.
     */
    public final void updateItemHeight() {
        itemHeight = 17;

        if (font.getHeight() > itemHeight) {
            itemHeight = 1 + font.getHeight();
        }
    }

    public final void draw(Graphics g) {
        super.draw(g);

        if (icon != null) {
            int ty = offsetY + 1;
            // Anchoring RIGHT | TOP at width - 1 keeps the icon's right edge one pixel inside the
            // row, one pixel below the row's top.
            g.drawImage(icon, width - 1, ty, Graphics.RIGHT | Graphics.TOP);
        }
    }
}
