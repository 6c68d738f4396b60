/*
 * MIDlet entry point. The first startApp creates the single GameEngine, makes it the current
 * display, stores a version hint read from the MIDlet-Version property and starts the engine on
 * its own thread; later startApp calls, such as resumes, change nothing. Static fields give other
 * code access to the MIDlet and the engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet implements PlayerListener 
{
    public static long seed = 0x12345678;
    public static cMIDlet instance;
    public static GameEngine game;
    
    public cMIDlet()
    {  
        instance = this;
    }
    
    public final void startApp()
    {
        if (game == null)
        {
            game = new GameEngine();
            Display.getDisplay(this).setCurrent(game);
            GameEngine.hintText = "ver. " + this.getAppProperty("MIDlet-Version");
            
            new Thread(game).start();
        }
    }
    
    public final void pauseApp()
    {
    }
    
    public final void destroyApp(boolean unconditional)
    {
       // No cleanup happens here; the MIDlet only reports itself destroyed.
       notifyDestroyed();
    }
    
    public final void playerUpdate(Player player, java.lang.String event, java.lang.Object eventData) 
    {
    }
}
