/*
 * MIDlet entry point that shows one game canvas and keeps a static reference to itself, so that
 * other code can end the application through exit().
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Xonix extends MIDlet
{
    /**
     * Set in startApp; exit() depends on it, so exit() must only be called after the first start.
     */
    static MIDlet midlet;
    Display display;
    GameCanvas canvas;
    
    protected void startApp()
    {
        System.out.print("Sexonix for Siemens M55 v2.16R1");
        System.out.print("(c)2003-2004 Devname (COUNTRY, Hometown)");
        System.out.print("EMail: devname@mail.example");
        System.out.print("FidoNet: 2:0000/000");
        
        midlet=this;
        
        // The host calls startApp again on every resume, which shows the game already running.
        if(canvas==null) canvas=new GameCanvas();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }
    
    protected void pauseApp()
    {
    }
    
    protected void destroyApp(boolean unconditional)
    {
        // destroyApp uses the display fetched in startApp, so it assumes a start has already
        // happened.
        display.setCurrent(null);
        notifyDestroyed();
    }
    
    public static void exit()
    {
        midlet.notifyDestroyed();
    }
}
