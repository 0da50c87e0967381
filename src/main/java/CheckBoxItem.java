/*
 * Draws a TextItem row with a square box that shows an X when checked. The right soft key flips
 * the checked state; all other keys go to TextItem.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends TextItem {

    public boolean checked;

    public CheckBoxItem(ListScreen owner, String text, boolean selected) {
        this(owner, text, UiConstants.normalFont, selected);
    }

    private CheckBoxItem(ListScreen owner, String text, Font f, boolean selected) {
        super(text, f, 0);
        checked = selected;
        focusable = true;
    }

    public final void gainFocus() {
        super.gainFocus();
    }

    public final void loseFocus() {
        super.loseFocus();
    }

    public final void draw(Graphics g) {
        super.draw(g);

        int ty = offsetY + 1;
        int size = getItemHeight() - 3;
        // An originX of 0 or 1 places the box at the right edge, two pixels in; any other value
        // puts it at x = 1.
        int px = originX != 0 && originX != 1 ? 1 : width - size - 1 - 1;
        int py = ty;
        g.drawRect(px, ty, size, size);

        if (checked) {
            // The two diagonals across the box form the check mark.
            g.drawLine(px, py, px + size - 1, py + size - 1);
            g.drawLine(px + size, py, px, py + size);
        }
    }

    public final boolean handleKey(int keyCode) {
        // repaint goes through the owner that ListScreen.addItem assigns.
        if (keyCode == ListScreen.keySoftRight) {
            checked = !checked;
            owner.repaint();
            return true;
        }
        return super.handleKey(keyCode);
    }
}
