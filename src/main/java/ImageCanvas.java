/*
 * Shows an image centred on a white background and lets a subclass keep that screen up for a set
 * time. Every paint records its time and starts a new thread on run, which can call waitMillis to
 * block for the time that remains and then drop the image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class ImageCanvas
        extends Canvas
        implements Runnable
{
    protected Image image = null;
    protected long lastPaintTime = 0;

    public ImageCanvas(String imageFile)
    {
        try
        {
            // A failed load leaves image null, so paint draws only the white background.
            image = Image.createImage(imageFile);
        }
        catch (Exception e)
        {
        }
    }

    protected synchronized void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null)
        {
            g.drawImage(image, getWidth() / 2, (getHeight() - image.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }

        lastPaintTime = System.currentTimeMillis();
        new Thread(this).start();
    }

    // waits the given time counted from the last paint, then releases the image
    public final synchronized void waitMillis(long millis)
    {
        // E.g. asking for 3000 ms when the paint was 1200 ms ago waits 1800 ms; a result of zero
        // or less skips the wait.
        if (lastPaintTime != 0)
            millis += lastPaintTime - System.currentTimeMillis();
        if (millis > 0)
            try
            {
                wait(millis);
            }
            catch (Exception e)
            {
            }

        image = null;
    }

    public abstract void run();
}
