/*
 * Keeps a fixed 240 by 320 off-screen image that callers draw into; run, once started on its own
 * thread, requests a repaint every sleepInterval milliseconds, and paint copies the image onto the
 * screen at the top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BufferedCanvas extends Canvas implements Runnable {


   private Image buffer=Image.createImage(240,320);
   private Graphics graphics = buffer.getGraphics();
   /**
    * Milliseconds that run waits between repaint requests.
    */
   private int sleepInterval=100;
   public int width,height;

   /**
    * Replaces the buffer with a new blank 240 by 320 image and sets width and height to those
    * sizes whatever is passed in, so earlier drawing is lost.
    */
   public final void resize(int width, int height) {
     buffer=null;
     this.width=240;
     this.height=320;
     buffer= Image.createImage(240,320);
     graphics = buffer.getGraphics();
}

  public void run()
  {
    // Loops forever; an interrupt is caught and only cuts the current sleep short.
    while (true)
    {
      super.repaint();
      try
      {
        Thread.sleep(sleepInterval);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }


       /**
        * Each call gets a new Graphics from the current buffer, so one obtained before resize
        * still draws into the old image.
        */
       public final Graphics getGraphics()
        {
                return buffer.getGraphics();
        }
        public void paint(Graphics graphics)
        {
                System.out.println("ECanvas.....pain...");
                getHeight();
                if(this.graphics==null)
                   this.graphics= buffer.getGraphics();
                
                // This draws onto the parameter, not the field.
                graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }


        public final Image getBuffer()
        {
                return buffer;
        }
}
