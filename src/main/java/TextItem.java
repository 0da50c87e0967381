import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends Widget {
    protected String text;
    public Image image = null;
    public int splitIndex = 0;

    public TextItem(String text) {
        this(text, UiConstants.normalFont, 0);
    }

    public TextItem(String text, Font font, int align) {
        this.font = font;
        setText(text);
        setFont(font);
        originX = align;
    }

    public void draw(Graphics g) {
        drawBackground(g);
        applyColors(g);
        drawText(g);
    }

    public final void drawText(Graphics g) {
        int x = 1;
        int ff = offsetY + 1;
        int iw = 0;
        // originX holds the alignment passed to the constructor: 0 is left, 1 is centred and 2 is
        // right. Any other value draws no text, only what super.draw adds.
        if (originX == 0) {
            // the part after splitIndex is shifted right by splitIndex digit widths and the image
            int tx = splitIndex * g.getFont().charWidth('0');
            if (image != null) {
                g.drawImage(image, tx + 2, ff, Graphics.TOP | Graphics.LEFT);
                tx += image.getWidth() + 2;
            }
            // splitIndex must stay between 0 and text.length() or substring throws. With 0 the
            // whole text goes through the second drawString, after the image.
            g.drawString(text.substring(0, splitIndex), x, ff, Graphics.TOP | Graphics.LEFT);
            g.drawString(text.substring(splitIndex, text.length()), tx + x, ff, Graphics.TOP | Graphics.LEFT);
        } else if (originX == 2) {
            g.drawString(text, width - 1, ff, Graphics.TOP | Graphics.RIGHT);
        } else if (originX == 1) {
            if (image != null) {
                // Text and image are centred as one block. The image starts half the spare width
                // in, and the text centre moves right by half of the image width plus 2.
                g.drawImage(image, (width - g.getFont().stringWidth(text) - image.getWidth()) / 2 + 1, ff,
                        Graphics.TOP | Graphics.LEFT);
                iw = image.getWidth() + 2;
            }
            g.drawString(text, width / 2 + iw / 2, ff, Graphics.TOP | Graphics.HCENTER);
        }
        super.draw(g);
    }

    public final void drawSelected(Graphics g) {
        drawGradient(0x3366FF, 0x033366, g);
        g.setColor(0xfefefe);
        drawText(g);
    }

    public final String getName() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Title style used for screen headers: bold, centred, black text on light blue.
     */
    public static TextItem createText(String title) {
        TextItem ti = new TextItem(title, UiConstants.boldFont, 1);
        ti.bgColor = 0x00aaaaff;
        ti.textColor = 0x000000;
        return ti;
    }
}
