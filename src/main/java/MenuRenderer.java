/*
 * Builds menu screens as nested Vectors, draws them on a 128 x 160 Graphics and turns key actions
 * into focus moves, toggle flips, slider steps and events for MenuData. The builders fill in the
 * layout that the class Javadoc describes. show makes one screen the top one and can keep the
 * previous one as a backdrop. paint runs on each frame: it sends the screen's first event once,
 * ticks it and then draws it. keyPressed changes the int[] state of the focused item in place. The
 * static fields top, under, made and focusIndex hold the shared state, so only one menu is active
 * at a time.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu engine. Every Vector it builds starts with an int[] header whose entry 0 is its kind.
 * element or focus bar: { { kind, dx, dy }, op, op, ... }, where an op is
 *     Object[] { { opKind, x, y, w, h, anchor or colour, part id }, MenuData.toRef( image or frame ) }
 * item: { { kind, id, flags, frame, value, range }, Vector[] shown, Vector[] frames }
 * screen: { { kind, firstY, step, focus, shown }, Vector items, child, child, ... }
 */
public class MenuRenderer
{
	/**
	 * Kinds from BUTTON upward are focusable items, because add() compares against BUTTON, so the
	 * order of these values matters; ELEMENT and BAR are only drawn.
	 */
	private static final int ELEMENT = 0, BAR = 1, BUTTON = 2, CHOICE = 3, TOGGLE = 4, SLIDER = 5;
	/**
	 * PLAIN and FREE keep each child where it was built, and LIST puts each item at firstY + step
	 * * its item index; only FREE moves the focus with LEFT/RIGHT, the others with UP/DOWN.
	 */
	private static final int PLAIN = 0, LIST = 1, FREE = 2;
	/**
	 * The anchor is ignored for RECT, because slot 5 of a RECT holds its colour.
	 */
	private static final int IMAGE = 0, RECT = 1, PART = 2;
	/**
	 * Bits of an item's state[ 2 ]; a new item starts with ENABLED | FOCUS_BAR.
	 */
	private static final int ENABLED = 1, ON = 2, FOCUS_BAR = 4;
	
	/**
	 * Copied from the top screen's focus on each paint, after its events have run, so it trails a
	 * setFocus until the next frame.
	 */
	public static int focusIndex;
	
	/**
	 * top gets all keys and paints; under is set only by show with mode 0 and is drawn in place of
	 * the black fill.
	 */
	private static Vector top, under;
	// Images made from the ARGB frames drawn since the last screen change.
	private static Hashtable made = new Hashtable();
	
	
	public static final Vector newElement()
	{
		return newElement( 0, 0 );
	}
	
	/**
	 * The header origin is added to every op's offset when the element is drawn.
	 */
	public static final Vector newElement( int x, int y )
	{
		Vector el = new Vector();
		el.addElement( new int[] { ELEMENT, x, y } );
		return el;
	}
	
	/**
	 * Width and height are stored as 0 because draw takes them from the image or from the ARGB
	 * frame.
	 */
	public static final void addImage( Vector el, Object image, int x, int y, int anchor )
	{
		el.addElement( new Object[] { new int[] { IMAGE, x, y, 0, 0, anchor, 0 }, MenuData.toRef( image ) } );
	}
	
	public static final void addRect( Vector el, int x, int y, int w, int h, int color )
	{
		el.addElement( new Object[] { new int[] { RECT, x, y, w, h, color, 0 }, null } );
	}
	
	/**
	 * A PART op is drawn by MenuData.paintItem with its id and its anchored box.
	 */
	public static final void addPart( Vector el, int id, int x, int y, int w, int h, int anchor )
	{
		el.addElement( new Object[] { new int[] { PART, x, y, w, h, anchor, id }, null } );
	}
	
	/**
	 * The copy gets a new header but shares the op arrays with the original, so a change to an op
	 * shows in both.
	 */
	public static final Vector movedCopy( Vector el, int dx, int dy )
	{
		int[] head = state( el );
		Vector copy = newElement( head[ 1 ] + dx, head[ 2 ] + dy );
		// The pre-increment starts at index 1 and so skips the old header.
		for( int count = 0; ++count < el.size(); )
			copy.addElement( el.elementAt( count ) );
		return copy;
	}
	
	// The divisor is not used: the bar is drawn straight at the focused row.
	public static final Vector newFocusBar( Vector el, int divisor )
	{
		Vector bar = movedCopy( el, 0, 0 );
		// Only the kind changes, so in a LIST the bar is placed at the focused row and not at an
		// index of its own.
		state( bar )[ 0 ] = BAR;
		return bar;
	}
	
	/**
	 * The frames play over the focused button, one per paint, and then stop on the last one.
	 */
	public static final Vector newButton( int id, Vector label, Vector[] frames )
	{
		return item( BUTTON, id, 0, new Vector[] { label }, frames );
	}
	
	/**
	 * When the choice has the focus, every op of its element is outlined in white.
	 */
	public static final Vector newChoice( Vector el, int id )
	{
		return item( CHOICE, id, 0, new Vector[] { el }, null );
	}
	
	/**
	 * Even indexes (onLabel, onExtra) are drawn while ON is set and odd ones while it is clear.
	 */
	public static final Vector newToggle( int id, Vector onLabel, Vector offLabel, Vector onExtra, Vector offExtra )
	{
		return item( TOGGLE, id, 0, new Vector[] { onLabel, offLabel, onExtra, offExtra }, null );
	}
	
	// The last argument is not used.
	public static final Vector newSlider( int id, int range, Vector label, Vector extra, int width )
	{
		return item( SLIDER, id, range, new Vector[] { label, extra }, null );
	}
	
	private static Vector item( int kind, int id, int range, Vector[] shown, Vector[] frames )
	{
		Vector item = new Vector();
		// The state reads { kind, id, flags, animation frame, value, range }, and the frame and
		// the value start at 0.
		item.addElement( new int[] { kind, id, ENABLED | FOCUS_BAR, 0, 0, range } );
		item.addElement( shown );
		item.addElement( frames );
		return item;
	}
	
	// Sets or clears a flag of an item: 1 enabled, 2 on (toggles), 4 takes the focus bar.
	public static final void setFlag( Vector item, int flag, boolean on )
	{
		int[] state = state( item );
		// For example, flags 5 with ENABLED cleared become 4, and flags 4 with ON set become 6.
		state[ 2 ] = on ? state[ 2 ] | flag : state[ 2 ] & ~flag;
	}
	
	public static final Vector newScreen()
	{
		return screen( PLAIN, 0, 0 );
	}
	
	/**
	 * Item i is drawn lower by firstY + step * i, so with firstY 40 and step 16, item 2 sits 72
	 * lower.
	 */
	public static final Vector newList( int firstY, int step )
	{
		return screen( LIST, firstY, step );
	}
	
	// false: the items keep their own places, and LEFT/RIGHT move the focus.
	public static final Vector newScreen( boolean list )
	{
		// true gives a LIST whose firstY and step are both 0, so every item row gets offset 0.
		return screen( list ? LIST : FREE, 0, 0 );
	}
	
	private static Vector screen( int kind, int firstY, int step )
	{
		Vector screen = new Vector();
		// Slot 4 (shown) stays 0 until the first paint after a show; element 1 lists the items,
		// and the children follow from index 2.
		screen.addElement( new int[] { kind, firstY, step, 0, 0 } );
		screen.addElement( new Vector() );
		return screen;
	}
	
	/**
	 * Children are drawn in the order they are added; only items also get an index in the items
	 * list, which the focus and LIST rows use.
	 */
	public static final void add( Vector screen, Vector child )
	{
		screen.addElement( child );
		if( state( child )[ 0 ] >= BUTTON )
			items( screen ).addElement( child );
	}
	
	/**
	 * The index is not checked: one at or past the item count leaves no focused item, and the
	 * focused button's animation restarts from frame 0.
	 */
	public static final void setFocus( Vector screen, int index )
	{
		state( screen )[ 3 ] = index;
		Vector item;
		if( ( item = focused( screen ) ) != null )
			state( item )[ 3 ] = 0;
	}
	
	public static final Vector getItem( Vector screen, int id )
	{
		Vector items = items( screen );
		// The search runs from the last item, so when two items share an id the one added later
		// wins; when no item matches it returns null, and then the helpers below fail on state(
		// null ).
		for( int count = items.size(); --count >= 0; )
			if( state( (Vector) items.elementAt( count ) )[ 1 ] == id )
				return (Vector) items.elementAt( count );
		return null;
	}
	
	public static final int[] getState( Vector screen, int id )
	{
		// The array returned is the item's live state, so writing to it changes the item.
		return state( getItem( screen, id ) );
	}
	
	public static final void setEnabled( Vector screen, int id, boolean enabled )
	{
		setFlag( getItem( screen, id ), ENABLED, enabled );
	}
	
	public static final void setOn( Vector screen, int id, boolean on )
	{
		setFlag( getItem( screen, id ), ON, on );
	}
	
	public static final boolean isOn( Vector screen, int id )
	{
		return ( getState( screen, id )[ 2 ] & ON ) != 0;
	}
	
	public static final void setValue( Vector screen, int id, int value )
	{
		// No clamping is done here; only the slider keys keep the value inside its range.
		getState( screen, id )[ 4 ] = value;
	}
	
	public static final int getValue( Vector screen, int id )
	{
		return getState( screen, id )[ 4 ];
	}
	
	public static final void show( Vector screen )
	{
		show( screen, 1 );
	}
	
	/**
	 * With mode 0 the old top stays as the backdrop; any other mode, or a null screen, drops the
	 * backdrop, and a null screen leaves paint with nothing to draw.
	 */
	public static final void show( Vector screen, int mode )
	{
		if( screen != null )
		{
			// Once the assets are loaded, every show reloads MenuData, and any failure exits the
			// app.
			if( GameCanvas.assetsLoaded )
			{
				try
				{
					MenuData.load();
				}
				catch( Exception exception )
				{
					App.exit();
				}
			}
			if( GameCanvas.instance.gameState != 23 )
				GameCanvas.instance.setState( 23 );
			
			// Clearing shown makes the next paint send the screen's event again; setFocus then
			// reapplies the stored focus.
			state( screen )[ 4 ] = 0;
			setFocus( screen, state( screen )[ 3 ] );
		}
		// This has to run before top is replaced so the backdrop is the screen that was showing.
		under = ( mode == 0 && screen != null ) ? top : null;
		top = screen;
		// Cached frames are dropped so ARGB arrays of the old screen are not kept.
		made.clear();
	}
	
	public static final void paint( Graphics g )
	{
		Vector screen;
		// onEvent and onTick may show another screen or none, so the current one is read again
		// after each call.
		while( ( screen = top ) != null && state( screen )[ 4 ] == 0 )
		{
			// Marked before the event, so the loop stops unless the handler shows a screen, which
			// then gets its own event on the next pass.
			state( screen )[ 4 ] = 1;
			MenuData.onEvent( 5, screen, -1 );
		}
		if( top != null )
			MenuData.onTick( top );
		if( ( screen = top ) == null )
			return;
		
		focusIndex = state( screen )[ 3 ];
		if( under != null )
			draw( g, under );
		else
		{
			g.setColor( 0 );
			// The whole 128 x 160 screen is cleared only when there is no backdrop.
			g.fillRect( 0, 0, 128, 160 );
		}
		draw( g, screen );
	}
	
	private static void draw( Graphics g, Vector screen )
	{
		int[] head = state( screen );
		Vector items = items( screen ), focus = focused( screen );
		
		// The count starts at 2, past the header and the items Vector, and later children are
		// drawn over earlier ones.
		for( int count = 1; ++count < screen.size(); )
		{
			Vector child = (Vector) screen.elementAt( count );
			int[] state = state( child );
			
			int y = 0;
			if( head[ 0 ] == LIST && state[ 0 ] != ELEMENT )
				y = head[ 1 ] + head[ 2 ] * ( state[ 0 ] == BAR ? head[ 3 ] : items.indexOf( child ) );
			
			if( state[ 0 ] == ELEMENT )
				draw( g, child, y, false, false );
			else if( state[ 0 ] == BAR )
			{
				// The bar is drawn only when the focused item has FOCUS_BAR set, so setFlag( item,
				// 4, false ) hides it for that item.
				if( focus != null && ( state( focus )[ 2 ] & FOCUS_BAR ) != 0 )
					draw( g, child, y, false, false );
			}
			else
			{
				Vector[] shown = (Vector[]) child.elementAt( 1 );
				// off is 0 while the toggle is on, so the even parts pass the test below.
				int off = ( state[ 2 ] & ON ) != 0 ? 0 : 1;
				for( int part = -1; ++part < shown.length; )
					// A toggle shows its even parts when on, its odd parts when off.
					if( state[ 0 ] != TOGGLE || ( part & 1 ) == off )
						draw( g, shown[ part ], y, ( state[ 2 ] & ENABLED ) == 0, child == focus && state[ 0 ] == CHOICE );
				
				if( child == focus && state[ 0 ] == BUTTON )
				{
					Vector[] frames = (Vector[]) child.elementAt( 2 );
					// The focused button advances one frame per draw and then holds its last
					// frame, and a backdrop's buttons advance too.
					draw( g, frames[ state[ 3 ] ], y, false, false );
					if( state[ 3 ] < frames.length - 1 )
						state[ 3 ]++;
				}
			}
		}
	}
	
	// dim blacks out every other row of each part; mark frames each part with a 1-pixel rectangle.
	private static void draw( Graphics g, Vector el, int y, boolean dim, boolean mark )
	{
		int[] head = state( el );
		
		for( int count = 0; ++count < el.size(); )
		{
			Object[] op = (Object[]) el.elementAt( count );
			int[] p = (int[]) op[ 0 ];
			Object image = MenuData.fromRef( op[ 1 ] );
			
			// Stored sizes are used only when the op has no image; an Image or an ARGB frame
			// replaces them.
			int w = p[ 3 ], h = p[ 4 ];
			if( image instanceof Image )
			{
				w = ( (Image) image ).getWidth();
				h = ( (Image) image ).getHeight();
			}
			else if( image != null )
			{
				// An ARGB frame ends with its width and height.
				int[] rgb = (int[]) image;
				w = rgb[ rgb.length - 2 ];
				h = rgb[ rgb.length - 1 ];
			}
			
			// y is the row offset that a LIST gives, and it is 0 elsewhere.
			int x = head[ 1 ] + p[ 1 ], y2 = y + head[ 2 ] + p[ 2 ];
			if( p[ 0 ] != RECT )
			{
				// With HCENTER, w 40 and x 64 the image starts at 44; with RIGHT it starts at 24.
				x -= ( p[ 5 ] & Graphics.HCENTER ) != 0 ? w / 2 : ( p[ 5 ] & Graphics.RIGHT ) != 0 ? w : 0;
				y2 -= ( p[ 5 ] & Graphics.VCENTER ) != 0 ? h / 2 : ( p[ 5 ] & Graphics.BOTTOM ) != 0 ? h : 0;
			}
			
			if( p[ 0 ] == RECT )
			{
				g.setColor( p[ 5 ] );
				g.fillRect( x, y2, w, h );
			}
			else if( p[ 0 ] == PART )
				MenuData.paintItem( g, p[ 6 ], x, y2, w, h );
			else if( image instanceof Image )
				g.drawImage( (Image) image, x, y2, Graphics.TOP | Graphics.LEFT );
			else if( image != null )
			{
				// An image, not drawRGB: MicroEmulator's drawRGB neither blends alpha nor clips.
				Image frame;
				// The frame is built once with alpha and is then reused from the cache until the
				// next show.
				if( ( frame = (Image) made.get( image ) ) == null )
					made.put( image, frame = Image.createRGBImage( (int[]) image, w, h, true ) );
				g.drawImage( frame, x, y2, Graphics.TOP | Graphics.LEFT );
			}
			
			if( dim )
			{
				g.setColor( 0 );
				// Rows y2, y2 + 2, … stay below y2 + h; for h 5 they are y2, y2 + 2 and y2 + 4.
				for( int row = y2 - 2; ( row += 2 ) < y2 + h; )
					g.drawLine( x, row, x + w - 1, row );
			}
			if( mark )
			{
				g.setColor( 0xffffff );
				// A w + 1 by h + 1 drawRect covers w + 2 by h + 2 pixels, so it sits one pixel
				// outside the part.
				g.drawRect( x - 1, y2 - 1, w + 1, h + 1 );
			}
		}
	}
	
	/**
	 * The branches are tried in order: action 13 always goes to the screen; with no focused item
	 * only FIRE acts; FIRE on anything but a toggle sends the item's id; then the screen's move
	 * keys; then toggle flips; then slider steps. In a FREE screen LEFT/RIGHT move the focus, so
	 * toggles there flip only with FIRE.
	 */
	public static final void keyPressed( int action )
	{
		Vector screen, item;
		if( ( screen = top ) == null )
			return;
		
		boolean sideways = action == Canvas.LEFT || action == Canvas.RIGHT;
		if( action == 13 )
			MenuData.onEvent( 3, screen, -1 );
		else if( ( item = focused( screen ) ) == null )
		{
			if( action == Canvas.FIRE )
				MenuData.onEvent( 2, screen, -1 );
		}
		else
		{
			int[] state = state( item );
			if( action == Canvas.FIRE && state[ 0 ] != TOGGLE )
				MenuData.onEvent( 0, screen, state[ 1 ] );
			else if( state( screen )[ 0 ] == FREE ? sideways : action == Canvas.UP || action == Canvas.DOWN )
				move( screen, action == Canvas.UP || action == Canvas.LEFT ? -1 : 1 );
			else if( action == Canvas.FIRE || sideways && state[ 0 ] == TOGGLE )
			{
				state[ 2 ] ^= ON;
				MenuData.onEvent( 4, screen, state[ 1 ] );
			}
			else if( sideways && state[ 0 ] == SLIDER )
			{
				// The value is clamped to 0..range-1: with range 10, RIGHT from 9 stays 9 and LEFT
				// from 0 stays 0.
				state[ 4 ] = Math.max( 0, Math.min( state[ 5 ] - 1, state[ 4 ] + ( action == Canvas.LEFT ? -1 : 1 ) ) );
				MenuData.onEvent( 4, screen, state[ 1 ] );
			}
		}
	}
	
	// Moves the focus to the next enabled item in the given direction, wrapping around.
	private static void move( Vector screen, int step )
	{
		Vector items = items( screen );
		int size = items.size(), index = state( screen )[ 3 ];
		// At most size-1 other items are tried, so with none enabled the focus stays; an empty
		// list skips the loop and never reaches % 0. With 8 items, focus 7 and item 0 disabled, +1
		// lands on 1.
		for( int count = size; --count > 0; )
			if( ( state( (Vector) items.elementAt( index = ( index + step + size ) % size ) )[ 2 ] & ENABLED ) != 0 )
			{
				setFocus( screen, index );
				return;
			}
	}
	
	private static Vector focused( Vector screen )
	{
		Vector items = items( screen );
		int index = state( screen )[ 3 ];
		// An index at or past the item count, as in an empty list, means no focus.
		return index < items.size() ? (Vector) items.elementAt( index ) : null;
	}
	
	private static Vector items( Vector screen )
	{
		return (Vector) screen.elementAt( 1 );
	}
	
	private static int[] state( Vector vector )
	{
		return (int[]) vector.elementAt( 0 );
	}
}
