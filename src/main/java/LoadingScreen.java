/*
 * Draws a white screen with the logo, a row of filled dots with an arrow image on one dot, and a
 * status string below them. Each paint moves the arrow one dot in the current direction and wraps
 * at the ends. The constructor starts a thread that wakes every 200 ms and asks for a repaint only
 * while the animating flag is set. startAnimation sets the direction to rightward, raises that
 * flag and shows the screen through Navigator; stopAnimation lowers the flag and goes back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Display a "connecting..." screen with a looping dot animation.
 */
public final class LoadingScreen extends ListScreen 
{
  private Thread animThread; // the loading animation thread
  private boolean animating = false, repainting = false;

  protected Image    logo = null, arrow = null, arrowMirror = null;
  protected int activeIndex = 1; // номер точки со стрелкой
  
  public String statusText = "Соединение";
    
  // общие настройки
  public static int     margin = 10,     //отступ от краев
                        dotSize = 12,    //диаметр точек
                        dotCount = 5;
  
  public static int   textColor = 0,
                        direction = +1;     //направление движения 1 - направо, -1 - налево;

  public final void paint (Graphics g)
  {
    try
    {
        g.setColor (0xffffff);
        g.fillRect (0, 0, 0 + getWidth (), + getHeight ());
        
	// The logo's top sits a third of the way down the space the logo leaves free; for a height of
	// 200 and a logo 60 high, yc = 140/3 = 46.
	int xc = getWidth ()     /2,
            yc = (getHeight () - logo.getHeight ())/3;
        if (logo != null)
          g.drawImage (logo, xc, yc, Graphics.HCENTER | Graphics.TOP);
          
          // Dividing by dotCount + 1 leaves equal gaps at both edges; for a width of 240 and 5
          // dots the step is 40, so dots sit at x = 40, 80, …, 200.
          int iStep = getWidth ()/(dotCount + 1);  // шаг между точками анимации
          yc = getHeight () - (getHeight () - logo.getHeight ())/4;
          for (int i = 1; i <= dotCount; i++)
          {
              g.setColor (textColor);
	  g.drawArc (iStep     * (i), yc, dotSize, dotSize, 0, 360); 
          g.fillArc (iStep     * (i), yc, dotSize, dotSize, 0, 360); 
          if (i == activeIndex)
	  g.drawImage ((direction > 0? arrow: arrowMirror),
	  iStep     * (i), yc, Graphics.LEFT | Graphics.TOP);
          }
        // перешлем на след. точку
         activeIndex += direction;
          // Only 0 and dotCount + 1 are checked, so a step of +1 or −1 is assumed. Going right, 5
          // becomes 6 and then 1; going left, 1 becomes 0 and then dotCount.
          if (activeIndex > dotCount)
            activeIndex = 1;
          else
            if (activeIndex == 0)
               activeIndex = dotCount;

          yc = (getHeight ()) - (getHeight () - logo.getHeight ())/4 - (getWidth () - logo.getHeight ())/8;
          g.setColor (textColor);
	  g.drawString (statusText, 0 + (getWidth () >> 1), yc, Graphics.HCENTER | Graphics.BOTTOM);

       }  catch (Exception e) {}               

    }
    LoadingScreen ()
    {
      try
      {
        logo = (Image.createImage ("/ic/logo.png"));
        arrow = (Image.createImage ("/ic/arrow.png"));
        // The arrow turned 180 degrees is drawn instead of the arrow when direction is negative.
        arrowMirror = Image.createImage (arrow, 0, 0, arrow.getWidth (), arrow.getHeight (), Sprite.TRANS_ROT180);

      }
      catch (Exception e) {}
      // Создаем поток с анимацией
        animThread = new Thread ()
        {              
          public final void run ()
          {
             // The loop never exits; the animating flag only controls whether a repaint is
             // requested, so the thread keeps waking while the screen is hidden.
             while (true)
             {
               try
               {
                  Thread.sleep (200);        
               }
               catch (InterruptedException e)
               {
               
               }

               if (animating)
               {
                  repainting = true;
                  repaint ();
                  repainting = false;
               }
           }
         }
        };
        animThread.start ();
    }
    /** Display this screen to the user and start animating. */
    public final void startAnimation ()
    {
        direction = 1; //направление в сторону увеличения
        animating = true;
        Navigator.show (this);
    }

    /** Stop the loading animation and restore the previous screen before returning */
    public final void stopAnimation ()
    {
        animating = false;
        Navigator.goBack ();
    }    
}
