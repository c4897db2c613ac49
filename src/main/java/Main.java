/*
 * MIDlet entry point that builds the map canvas, shows it when the app starts, starts its
 * game-loop thread and stops that loop when the app is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
   
    public Display display;
    public Main instance;
    public MapCanvas canvas;   
    public Main()
    {
        canvas = new MapCanvas(this);
        instance = this;            
        display = Display.getDisplay(this);    
    }
    public void startApp() 
    {        
        canvas.startThread();         
        display.setCurrent(canvas);
    }
    public void pauseApp() {}
    public void destroyApp(boolean unconditional)
    {
        canvas.stopThread();
    }
}
