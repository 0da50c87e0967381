/*
 * Base for list rows: holds the row's position, font, colours and focus flag, and gives subclasses
 * shared painting steps to use in draw. While focused the row uses the focus colour pair, and -1
 * means no colour, so drawBackground skips filling and applyColors keeps the current colour. Row
 * height follows the font, two pixels taller than its line height.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    public int originX = 0;
    protected int itemHeight = 0;
    public boolean focusable = false;
    public int width = ListScreen.screenWidth;
    public int textColor = 0x000000;
    public int bgColor = -1;
    public int focusTextColor = 0xfefefe;
    public int focusBgColor = 0x000055;
    protected Font font = UiConstants.normalFont;
    protected int offsetY = 0;
    protected boolean active = false;
    protected boolean focused = false;
    protected ListScreen owner = null;

    public final int getItemHeight()
    {
        return itemHeight;
    }

    public final boolean isFocused()
    {
        return focused;
    }

    protected boolean handleKey(int keyCode)
    {
        return false;
    }

    public void draw(Graphics g)
    {
    }

    /**
     * Only focusable widgets change their focus flag here, so the others keep their normal colours
     * through these calls.
     */
    public void gainFocus()
    {
        if (focusable)
            focused = true;
    }

    public void loseFocus()
    {
        if (focusable)
            focused = false;
    }

    public void setFont(Font font1)
    {
        font = font1;
        // A null font gives height 0, which drawGradient then leaves unpainted.
        if (font != null)
            updateItemHeight();
        else
            itemHeight = 0;
    }

    public final Font getFont()
    {
        return font;
    }

    public final int getTextColor()
    {
        return isFocused()? focusTextColor: textColor;
    }

    public final int getBgColor()
    {
        return isFocused()? focusBgColor: bgColor;
    }

    protected final void drawBackground(Graphics g)
    {
        if (getBgColor() != -1)
        {
            g.setColor(getBgColor());
            g.fillRect(0, offsetY, width, getItemHeight());
        }
    }

    protected final void applyColors(Graphics g)
    {
        if (getTextColor() != -1)
            g.setColor(getTextColor());
        if (getFont() != null)
           g.setFont(font);
    }

    protected void updateItemHeight()
    {
        // E.g. a font 14 pixels high gives an item height of 16.
        itemHeight = font.getHeight() + 2;
    }

    // fills the item area with a vertical gradient between the two colors
    public final void drawGradient(int startColor, int endColor, Graphics g)
    {
        int h = getItemHeight();
        // an item with no height has no area to fill
        if (h == 0)
            return;
        int _r = (startColor >> 16) & 0xff;
        int _g = (startColor >> 8) & 0xff;
        int _b = startColor & 0xff;
        int r2 = (endColor >> 16) & 0xff;
        int g2 = (endColor >> 8) & 0xff;
        int b2 = endColor & 0xff;
        // Integer division truncates the step; e.g. red going from 0 to 255 over h = 16 steps by
        // 15 and ends at 240, not 255.
        int rStep = (r2 - _r) / h;
        int gStep = (g2 - _g) / h;
        int bStep = (b2 - _b) / h;
        // Rows are painted from offsetY + h up to offsetY, so startColor is at the bottom edge and
        // h + 1 lines are drawn.
        for (int i = h; i >= 0; i--)
        {
            g.setColor((_r << 16) + (_g << 8) + _b);
            g.drawLine(0, offsetY + i, ListScreen.screenWidth, offsetY + i);
            _r += rStep;
            _g += gStep;
            _b += bStep;
        }
    }
}
