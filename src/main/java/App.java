import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one GameCanvas, whose paint does all the game's work,
 * and asks for the next frame each time a frame is drawn.
 */
public final class App extends MIDlet
{
	// JAD property holding the "more games" link.
	public static final String LINK_PROPERTY = "More-Games-URL";
	
	// Milliseconds between the end of one frame and the next repaint.
	private static final int FRAME_DELAY = 30;
	
	// True when the link property is present; header item 5 is enabled only then.
	public static boolean Code_4;
	
	// Set by the "more games" confirm, so exit() hands the link to the phone.
	public static boolean Exceptions;
	
	private static App instance;
	
	private GameCanvas canvas;
	
	private String link;
	
	private Timer timer;
	
	protected void startApp()
	{
		if( canvas == null )
		{
			instance = this;
			link = getAppProperty( LINK_PROPERTY );
			Code_4 = link != null;
			timer = new Timer();
			canvas = new GameCanvas();
			Display.getDisplay( this ).setCurrent( canvas );
		}
		canvas.repaint();
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp( boolean unconditional )
	{
		timer.cancel();
	}
	
	public static final void frameRendered()
	{
		final App app = instance;
		if( app != null )
			try
			{
				app.timer.schedule( new TimerTask()
				{
					public void run()
					{
						app.canvas.repaint();
					}
				}, FRAME_DELAY );
			}
			catch( IllegalStateException ended )
			{
			}
	}
	
	/**
	 * Saves the record, releases the players, hands the link to the phone when asked and ends the
	 * MIDlet.
	 */
	public static final void exit()
	{
		App app = instance;
		if( app == null )
			return;
		instance = null;
		
		GameCanvas.instance.saveSettings();
		SoundPlayer.release();
		if( Exceptions )
			try
			{
				app.platformRequest( app.link );
			}
			catch( Exception e )
			{
			}
		app.destroyApp( true );
		app.notifyDestroyed();
	}
}
