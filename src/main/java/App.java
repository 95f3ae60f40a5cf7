/*
 * Starts the game once, shows the canvas and runs a thread that paces drawing. The loop thread
 * asks for a repaint, then waits on the App monitor until frameRendered wakes it or 500 ms pass,
 * then sleeps whatever is left of the 40 ms frame. The static instance field is shared state.
 * destroyApp clears it, which ends the loop and makes frameRendered and exit do nothing. exit is
 * the one way out: it saves, releases sound, may open the link, then destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one GameCanvas, whose paint does all the game's work,
 * and asks for the next frame once a frame is drawn and its time is up.
 */
public final class App extends MIDlet implements Runnable
{
	// JAD property holding the "more games" link.
	private static final String LINK_PROPERTY = "More-Games-URL";
	
	// Milliseconds from one frame's request to the next.
	private static final int FRAME_TIME = 40;
	
	// True when the link property is present; header item 5 is enabled only then.
	public static boolean hasLink;
	
	// Set by the "more games" confirm, so exit() hands the link to the phone.
	public static boolean openLink;
	
	/**
	 * The running MIDlet, read by the static frameRendered and exit. The loop thread keeps running
	 * only while this field still points at its own App.
	 */
	private static App instance;
	
	/**
	 * Created once in startApp and never replaced, so a later startApp call after a pause reuses
	 * it.
	 */
	private GameCanvas canvas;
	
	/**
	 * Null when the JAD has no such property. hasLink keeps item 5 disabled then, so exit is only
	 * asked to open a non-null link.
	 */
	private String link;
	
	protected void startApp()
	{
		// startApp is called again on resume, and this guard keeps it from building a second
		// canvas and a second loop thread.
		if( canvas == null )
		{
			instance = this;
			// Read before the canvas is created, so hasLink is already set when the canvas builds
			// its menus.
			link = getAppProperty( LINK_PROPERTY );
			hasLink = link != null;
			canvas = new GameCanvas();
			Display.getDisplay( this ).setCurrent( canvas );
			// The loop starts last, after instance and canvas are set, because run tests instance
			// and calls canvas.repaint.
			new Thread( this ).start();
		}
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp( boolean unconditional )
	{
		// Clearing this ends run at its next check and turns frameRendered and exit into no-ops.
		instance = null;
	}
	
	// The frame loop: a repaint, then a wait for frameRendered, or half a second when a hidden
	// canvas draws nothing.
	public void run()
	{
		while( instance == this )
		{
			long start = System.currentTimeMillis();
			// repaint is asked for while holding the monitor, and frameRendered needs the same
			// monitor to notify. So a frame that paints quickly cannot notify before wait has
			// begun, and its signal is never lost.
			synchronized( this )
			{
				canvas.repaint();
				try
				{
					wait( 500 );
				}
				catch( InterruptedException e )
				{
				}
			}
			try
			{
				// The frame's own time is subtracted from 40 ms. A frame that took 15 ms sleeps 25
				// ms, and one that took 55 ms sleeps 1 ms, the floor Math.max sets.
				Thread.sleep( Math.max( 1, FRAME_TIME - ( System.currentTimeMillis() - start ) ) );
			}
			catch( InterruptedException e )
			{
			}
		}
	}
	
	public static final void frameRendered()
	{
		// Copied to a local so that destroyApp clearing instance between the null test and the
		// synchronized block cannot cause a null dereference.
		App app = instance;
		if( app != null )
			synchronized( app )
			{
				app.notify();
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
		
		// Settings are saved before the players are released and before the MIDlet is destroyed.
		GameCanvas.instance.saveSettings();
		SoundPlayer.release();
		if( openLink )
			try
			{
				// The link is requested while the MIDlet is still alive, before notifyDestroyed. A
				// failed request is ignored so that exit still completes.
				app.platformRequest( app.link );
			}
			catch( Exception e )
			{
			}
		// destroyApp clears instance first, which stops the loop thread, and notifyDestroyed then
		// ends the MIDlet.
		app.destroyApp( true );
		app.notifyDestroyed();
	}
}
