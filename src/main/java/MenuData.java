/*
 * Builds and drives every menu screen on top of MenuRenderer, with all state static. initMenu
 * shows a splash from pack "/6". The splash's onTick calls loadResources, which reads on from that
 * pack and builds the main menu, screen mode list and logo. A logo event unloads everything and
 * moves GameCanvas to state 2. Later, start calls load, which reads pack "/1", builds the blended
 * frame sets and the shared pool, then buildScreens makes the header menu, settings and yes/no
 * panels. onEvent tells screens apart only by identity against the screens slots. paintItem draws
 * the custom parts by id, including the meter and spectrum panels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * images is reused for two layouts: 14 main menu pictures from loadResources, then 31 slots from
 * load. unload clears it between the two, and load only reads while it is null.
 */
public abstract class MenuData extends MenuRenderer
{
	/**
	 * Slots in screens. onEvent and onTick recognise a screen only by comparing it with these
	 * slots, so a slot set to null stops matching its screen.
	 */
	public static final int MAIN_MENU = 0;
	public static final int SCREEN_MODE = 1;
	public static final int HEADER_MENU = 2;
	public static final int SETTINGS = 3;
	public static final int BACK_MAIN = 4;
	public static final int BACK_GAME = 5;
	public static final int QUIT = 6;
	public static final int LOGO = 7;
	public static final int SPLASH = 8;
	
	/**
	 * One Object[] per header item, each the four frames blendFrames returns. buildScreens and
	 * buildPanel read them.
	 */
	public static Object[] frames;
	public static Image[] images, indicatorImages;
	public static Image panelImage, backgroundImage, tickImage, meterPanel;
	public static int[] barValues;
	/**
	 * Three groups of 11 ints: levels, peaks and hold times, as drawMeter lays them out.
	 */
	public static int[] meterLevels;
	/**
	 * Only slots 24 and 25 are filled. onEvent decodes them each time a credits screen opens.
	 */
	public static byte[][] rawData;
	public static Graphics panelGraphics, mainGraphics;
	
	public static int frameCounter;
	public static int barCount = 3;
	
	public static Vector screens[];
	
	/**
	 * Option picked on the main menu, 0..6. load uses it to choose one of 7 variants for each odd
	 * image slot.
	 */
	public static int selectedOption;
	/**
	 * ready becomes true only at the end of loadResources, and type 2 events do nothing before
	 * that. continueEnabled is set by enableContinue and never cleared here.
	 */
	public static boolean ready, continueEnabled = false;
	
	/**
	 * Pool behind toRef and fromRef. A pooled object's index is its position in this Vector.
	 */
	public static Vector sharedObjects;
	
	/**
	 * Time of the last type 5 event on the splash. The splash moves on 1500 ms after it.
	 */
	private static long lastTouchTime;
	
	
	public static final void initMenu () throws Exception
	{
		// The pack is left open. loadResources reads on from the same position and closes it, so
		// no other read may come between the two calls.
		PackReader.open ("/6");
		Vector screen;
		// Nine slots, one for each constant MAIN_MENU..SPLASH.
		screens = new Vector[ 9 ];
		screens[ SPLASH ] = newScreen();
		        // A white 128 x 160 rectangle covers the whole screen under the centred splash
		        // image.
		        addRect(screen = newElement(), 0, 0, 128, 160, 0x00ffffff);
		        addImage(screen, PackReader.readImage(), 128 / 2, 160 / 2, Graphics.HCENTER | Graphics.VCENTER);
		add(screens[ SPLASH ], screen);
		show(screens[ SPLASH ], 2);		        
	}
	
	public static final void loadResources () throws Exception
	{
		Vector vector;
		Vector focusBar;
		Vector vector2;
		// Must come before any getShared call, here and later in load.
		PackReader.readShared();
		Util.init();
		
		images = new Image[ 14 ];
		// The 14 images are read in pack order, after the shared entries, so the pack order
		// decides which picture lands in which slot.
		for( int count = -1; ++count < images.length; )
			images[ count ] = PackReader.readImage();
		
		indicatorImages = new Image[ 6 ];
		for( int count = -1; ++count < indicatorImages.length; )
			indicatorImages[ count ] = PackReader.readImage();
		
		        addImage(vector2 = newElement(), PackReader.getShared(2), 122 + 2, 0, Graphics.RIGHT | Graphics.VCENTER);

    	        // This one focus bar object is added to both the main menu and the screen mode
    	        // list.
    	        focusBar = newFocusBar(vector2, 3);
    	        
    	        // This background element is still held in vector when the screen mode list is
    	        // built, and is added to it as well.
    	        addImage(vector = newElement(), PackReader.getShared(0), 0, 0, 0);
		screens[ MAIN_MENU ] = newList(20, 20);
		        add(screens[ MAIN_MENU ], vector);
		        add(screens[ MAIN_MENU ], focusBar);
		
		// Arguments are evaluated left to right, so item n gets images[2n] as icon and images[2n +
		// 1] as blend source. The 14 images cover the 7 items.
		for( int count = -1, index = 0; ++count < 7; )
			addIconItem( screens[ MAIN_MENU ], count, images[index++], images[index++] );
		// Restores focus to the last chosen option. It is 0 unless selectedOption was set before.
		setFocus(screens[ MAIN_MENU ], selectedOption );
		
		initPanels();
		initMeter();
		
		// Same background and focus bar as the main menu, with two buttons.
		screens[ SCREEN_MODE ] = newList(52, 50);
		        add(screens[ SCREEN_MODE ], vector);
		        add(screens[ SCREEN_MODE ], focusBar);
		for( int count = -1, index = 5; ++count < 2; )
		{
		                addImage(vector2 = newElement(), PackReader.getShared(index++), 6, 0, Graphics.VCENTER);
	
		                // The part id is count * 3, so button 0 draws paintItem id 0, the active
		                // meter, and button 1 draws id 3, the idle spectrum.
		                addPart(vector = newElement(), count * 3, 123, 0, 109, 16, Graphics.RIGHT | Graphics.VCENTER);
			add(screens[ SCREEN_MODE ], newButton( count, vector2, new Vector[] { vector } ));
		}
		
		screens[ LOGO ] = newScreen();
		  addImage(vector = newElement(), indicatorImages[0], 0, 0, 0);
		  // Part 7 is the loading indicator that paintItem draws from indicatorImages[1..5] next
		  // to the logo image in slot 0.
		  addPart(vector, 7, 31, 23, 95, 10, 0);
		add(screens[ LOGO ], vector);
		
		// Closes the pack opened by initMenu.
		PackReader.close();
		
		ready = true;
	}
	
	public static final void load () throws Exception
	{
		// Only reads while images is null, which after loadResources needs unload to have run
		// first.
		if( images == null )
		{
			PackReader.open( "/1" );
			
			// Entries 27..30 and 18..19 come from the shared entries read in loadResources, and
			// every other slot comes from pack "/1" in index order.
			images = new Image[ 31 ];
			rawData = new byte[ images.length ][];
			
			images[ 27 ] = PackReader.getShared(0);
			images[ 28 ] = PackReader.getShared(2);
			
			images[ 29 ] = PackReader.getShared(3);
			images[ 30 ] = PackReader.getShared(4);
			
			images[ 18 ] = PackReader.getShared(5);
			images[ 19 ] = PackReader.getShared(6);
			
			// The pack is read in ascending slot order, skipping pre-filled slots, so the pack
			// layout must follow this order exactly.
			for( int count = -1; ++count < images.length; )
			{
				// Slots already filled above are skipped, so each index is loaded once.
				if( images[ count ] == null )
				switch( count )
				{
					// These two are kept as raw bytes. onEvent only turns them into images when
					// the credits screens open.
					case 25:
					case 24:
						// Kept undecoded until needed. onEvent decodes slot 24 for header option 4
						// and slot 25 for option 6.
						rawData[ count ] = PackReader.readBytes();
					break;
						
					case 15:
					case 13:
					case 11:
					case 9:
					case 7:
					case 5:
					case 3:
					case 1:
						{
							// Each odd slot has 7 variants in the pack, and the one matching
							// selectedOption is kept. With selectedOption 2, two are skipped, the
							// third is read and four more are skipped. Every slot consumes exactly
							// 7 entries, which needs selectedOption in 0..6.
							PackReader.skip( selectedOption );
							images[ count ] = PackReader.readImage();
							PackReader.skip( 6 - selectedOption );
						}
					break;
					
					default:
						images[ count ] = PackReader.readImage();
					break;
				}
			}
			
			PackReader.close();
		}

		if( frames == null )
		{
			// One frame set per header menu item (8). Item n is built from images[1 + 2n], the odd
			// indices 1..15 that load reads under the special case above.
			frames = new Object[ 8 ];
	
			// Depends on the odd slots 1..15 being filled by the loop above. buildOutline needs
			// each of them to have an opaque pixel.
			for( int count = -1; ++count < frames.length; )
			{
				Image image = images[ 1 + 2 * count ];
				frames[ count ] = blendFrames( image, buildOutline( image ), 2 );
			}
		}
		
		// Runs on every load, even when nothing was read again, so sharedObjects exists before
		// fromRef is used. It needs both images and frames to be non-null, since addToPool reads
		// their lengths.
		rebuildPool();
		
		if( screens == null )
		{
			screens = new Vector[ 9 ];
			buildScreens();
		}
	
	}
	
	/**
	 * Needs load to have filled images and frames. It fills screens slots 2..6, and the panels it
	 * builds read the header menu, so the order of steps here matters.
	 */
	public static final void buildScreens()
	{
		Vector vector;
		Vector focusBar;
		Vector vector2;
		Vector vector3;
		Vector vector4;
		Vector vector5;
		
		        addImage(vector = newElement(), images[28], 123, 0, Graphics.RIGHT | Graphics.VCENTER);

    	        // Built once and shared by the header menu and the settings list.
    	        focusBar = newFocusBar(vector, 3);

    	        addImage(vector = newElement(), images[27], 0, 0, 0);
		screens[ HEADER_MENU ] = newList(20, 17);
		        add(screens[ HEADER_MENU ], vector);
		        add(screens[ HEADER_MENU ], focusBar);
		
		// Icons are the even images 0..14, paired with the frame set of the same item.
		for( int count = -1, index = -2; ++count < 8; )
		{
			                addImage(vector2 = newElement(), images[index += 2], 6, 0, Graphics.VCENTER);
			
			Object[] frameSet = (Object[]) frames[ count ];
			// Built from the last frame down to frame 0, so each frame's x offset depends only on
			// its own index.
			Vector[] items = new Vector[ frameSet.length ];
			for( int rCount = items.length; --rCount >= 0; )
			{
				                // Each set has 4 frames (blendFrames with 2 steps), so items sit
				                // at x offsets 122, 119, 116 and 113.
				                addImage(vector3 = newElement(), frameSet[ rCount ], 122 - rCount * 12 / frameSet.length, 0, Graphics.RIGHT | Graphics.VCENTER);
				items[ rCount ] = vector3;
			}

				// The item's option id is count, which is what onEvent's header switch receives.
				add(screens[ HEADER_MENU ], newButton( count, vector2, items ));
				// Item 5 opens the BACK_GAME panel whose yes answer opens the link, so it stays
				// off when the JAD has no link.
				if( count == 5 && !App.hasLink )
					setEnabled(screens[ HEADER_MENU ], count, false);
		}
		
		// Runs across both toggle rows and hands out the part ids 0..3.
		int count = 0;
		
		screens[ SETTINGS ] = newList(30, 46);
		       // vector still holds the images[27] header built above.
		       add(screens[ SETTINGS ], vector);
		       // Extra image at (45, 135) that only the settings list shows.
		       addImage(vector2 = newElement(), PackReader.getShared(1), 45, 135, 0);
		       add(screens[ SETTINGS ], vector2);
		       add(screens[ SETTINGS ], focusBar);
		// Row 0 uses images 18 and 19 with parts 0 and 1, the meter active and idle. Row 1 uses
		// images 20 and 21 with parts 2 and 3, the spectrum active and idle. The toggle ids 0 and
		// 1 are what isOn and setOn address.
		for( int count2 = -1, index = 18; ++count2 < 2; )
		{
			 addImage(vector2 = newElement(), images[index++], 6, 0, Graphics.VCENTER);
		                            addImage(vector3 = newElement(), images[index++], 6, 0, Graphics.VCENTER);
		                   // count runs 0..3 across both rows.
		                   addPart(vector4 = newElement(), count++, 123, 0, 109, 16, Graphics.RIGHT | Graphics.VCENTER);
		                   addPart(vector5 = newElement(), count++, 123, 0, 109, 16, Graphics.RIGHT | Graphics.VCENTER);
		                add(screens[ SETTINGS ], newToggle( count2, vector2, vector3, vector4, vector5 ));
		}
		                               // Part 4 draws the volume bar and part 6 the blinking
		                               // arrows. paintItem reads both from this slider through
		                               // getState on item 2.
		                               addImage(vector2 = newElement(), images[22], 6, 0, Graphics.VCENTER);
		                                addPart(vector2, 4, 29, 0, 0, 3, Graphics.VCENTER);
		                               addImage(vector3 = newElement(), images[23], 29, 0, Graphics.VCENTER);
		                                addPart(vector3, 6, 29, 0, 17, 1, Graphics.VCENTER);
		 // The slider is item 2. paintItem, loadSettings and onEvent all address it by that
		 // number.
		 add(screens[ SETTINGS ], newSlider( 2, 10, vector2, vector3, 70 ));
		               addPart(vector4 = newElement(), 5, 0, 0, 0, 0, 0);
		      // Option 3 is the button that paints part 5. Choosing it makes onEvent apply the
		      // settings and return to the header menu.
		      add(screens[ SETTINGS ], vector5 = newButton( 3, vector4, new Vector[] { vector4 } ));
		 setFlag(vector5, 4, false);
		
		         // Panels need the header menu already built, because buildPanel reads its item
		         // frames. The ids 1, 5 and 7 match the header options that open these panels.
		         screens[ BACK_MAIN ] = buildPanel(1, 20, 50);
		         screens[ BACK_GAME ] = buildPanel(5, 70, 50);
		         screens[ QUIT ] = buildPanel(7, 90, 50);
		
		// Item 0 starts disabled and only enableContinue turns it on, so focus starts on item 1.
		setEnabled(screens[ HEADER_MENU ], 0, false);
		setFocus(screens[ HEADER_MENU ], 1);
		
		// Default value 5 until header option 3 loads the real volume into it.
		setValue(screens[ SETTINGS ], 2, 5);
	}
	
	/**
	 * Builds a button like a header item: a static icon plus the four frames blended from load
	 * towards its outline, at x offsets 122 to 113.
	 */
	public static final void addIconItem( Vector menu, int index, Image image, Image load )
	{
		Vector vector;
		        addImage(vector = newElement(), image, 6, 0, Graphics.VCENTER);

		Object[] frames;
		Vector[] items = new Vector[ ( frames = blendFrames( load, buildOutline(load), 2 ) ).length ];
		for( int fCount = items.length; --fCount >= 0; )
		{
			Vector vector2;
			                addImage(vector2 = newElement(), frames[ fCount ], 122 - fCount * 12 / frames.length, 0, Graphics.RIGHT | Graphics.VCENTER);
		    items[ fCount ] = vector2;
		}

		add(menu, newButton( index, vector, items ));
	}
	
	/**
	 * Draws the parts added by addPart, chosen by id. x and y are the part's position and w its
	 * width.
	 */
	public static final void paintItem( Graphics g, int id, int x, int y, int w, int h )
	{
		boolean active = false;
		
		switch ( id )
		{
			// Ids 0 and 2 fall through, drawing like 1 and 3 but active.
			case 0: active = true;
			case 1:
				drawMeter(meterLevels, active);
				g.drawImage( meterPanel, x + w - 109, y, 0 );
			break;
				
			case 2: active = true;
			case 3:
				drawSpectrum(barValues, active);
				g.drawImage( panelImage, x, y, 0 );
			break;
				
			case 4:
				{
					// slider[4] is taken as the value and slider[5] as the range, here and in
					// cases 6 and the meter and spectrum code.
					int[] slider = getState( screens[ SETTINGS ], 2 );
					// Bar width is value * 87 / range; 5 of 10 gives 43 pixels. The range must not
					// be 0.
					int barWidth = ( slider[ 4 ] * 87 ) / slider[ 5 ];
					
					g.setColor( 0x0099ff );
					// The post-increment takes effect after the call. The blue lines land on rows
					// y and y + 2, and the green line on row y + 1 between them.
					g.drawLine( x, y, x + barWidth, y++ );
					y++;
					g.drawLine( x, y  , x + barWidth, y   );
					g.setColor( 0x66ff99 );
					g.drawLine( x, y-1, x + barWidth, y-1 );
				}
			break;
			
			case 5:
				// abs((n % 8) - 4) cycles 4,3,2,1,0,1,2,3 while focusIndex is 3.
				SlotScreen.paintIcon( g, ( focusIndex == 3 ) ? Math.abs( (   ( frameCounter >> 1 ) % 8   ) - 4 ) : 0 );
			break;
				
			case 6:
				// The arrows show while focus is on the slider, for 8 of every 16 frames.
				if( focusIndex == 2 && ( frameCounter & 0x8 ) != 0 )
				{
					g.setColor( 0xffff00 );
					int[] slider;
					// The left arrow only shows when the value can go down, and the right arrow
					// only when it is below range - 1.
					if( (slider = getState( screens[ SETTINGS ], 2 ))[ 4 ] > 0 )
						g.drawImage( images[ 29 ], x - 8, y - 4, 0 );
					if( slider[ 4 ] < slider[ 5 ] - 1 )
						g.drawImage( images[ 30 ], x + 17, y - 4, 0 );
				}
			break;
				
			case 7:
				// Drawing starts at index 1; index 0 is the logo image. The bound must not exceed
				// 6, the array length.
				for( int index2 = 0, count = 0; ++count < GameCanvas.loadStep * 6 / 77; )
				{
					// With GameCanvas.loadStep at 40 the bound is 240 / 77 = 3, so images 1 and 2
					// are drawn. Each one starts one pixel past the previous one's right edge.
					g.drawImage( indicatorImages[ count ], x + index2, y, 0 );
					index2 += indicatorImages[ count ].getWidth() + 1;
				}
			break;
			
			case 8:
				{
					// Draws the version digits right to left from a strip of 5 pixel wide glyphs.
					int i = "1.0.6".length();
					while( --i >= 0 )
					{
						// Each glyph takes 6 pixels, 5 plus a gap, and x is the right edge of the
						// text.
						x -= 6;
						g.setClip( x, y, 5, 7 );
						char c = "1.0.6".charAt( i );
						// Digit d is at d * 5 in the strip and '.' at 50. Shifting the strip left
						// by that amount puts the glyph in the 5 pixel clip. For '6' the strip is
						// drawn at x - 30.
						g.drawImage( images[ 26 ], x - ( c == '.' ? 10 * 5 : ( c - '0' ) * 5 ), y, 0 );
					}
					// Resets the clip to the full 128 x 160 screen so later drawing is not cut.
					g.setClip( 0, 0, 128, 160 );
				}
			break;
		}
	}
		
	/**
	 * Dispatches on the event type, then on which slot the screen matches. Credits screens built
	 * on the fly match no slot, so only the type 2 and 3 branches act on them.
	 */
	public static final void onEvent( int type, Vector screen, int option )
	{
		if( type == 5 )
		{
			if( screen == screens[ SPLASH ] )
				lastTouchTime = System.currentTimeMillis();
			else if( screen == screens[ LOGO ] )
			{
				// Hands control to GameCanvas state 2 before the menu drops every image and screen
				// it holds.
				GameCanvas.instance.setState( 2 );
				unload();
				// onTick returns at once while screens is null.
				screens = null;
				System.gc();
				Thread.yield();
			}
		}
		else if( type == 4 )
		{
			// Toggles take effect as soon as they change, before the settings list is left.
			SoundPlayer.soundEnabled = isOn( screens[ SETTINGS ], 0 );
			SoundPlayer.musicEnabled = isOn( screens[ SETTINGS ], 1 );
		}
		else if( type == 0 )
		{
			if( screen == screens[ BACK_GAME ] )
			{
				// Option 1 is the yes choice, and 0 the no choice, as buildPanel passes them to
				// newChoice.
				if( option == 1 )
				{
					App.openLink = true;
					App.exit();
				}
				else
					show( screens[ HEADER_MENU ] );
			}
			else if( screen == screens[ BACK_MAIN ] )
			{
				// Yes on this panel starts over and drops the game that continue would resume.
				if( option == 1 )
					newGame();
				else
					show( screens[ HEADER_MENU ] );
			}
			else if( screen == screens[ QUIT ] )
			{
				if( option == 1 )
					App.exit();
				else
					show( screens[ HEADER_MENU ] );
			}
			else if( screen == screens[ SETTINGS ] )
			{
				if( option == 3 )
				{
					loadSettings();
					show( screens[ HEADER_MENU ] );
				}
			}
			else if( screen == screens[ MAIN_MENU ] )
			{
				// Stored before the screen mode list shows, because load reads it later to pick
				// the image variants.
				selectedOption = option;
				show( screens[ SCREEN_MODE ], 1 );
			}
			else if( screen == screens[ SCREEN_MODE ] )
			{
				// The second screen mode button sets SoundPlayer.paused.
				SoundPlayer.paused = option == 1;
				
				show(screens[ LOGO ]);
				// Only the identity comparisons above read these two screens; the menu leaves them
				// for good once the logo shows.
				screens[ MAIN_MENU ] = screens[ SCREEN_MODE ] = null;
			}
			else if( screen == screens[ HEADER_MENU ] )
			{
				switch( option )
				{
					// Continue. It switches state without the resets that newGame does.
					case 0:
						GameCanvas.instance.setState( 4 );
					break;
					
					case 1:
						// Asks for confirmation only when a game already exists.
						if( continueEnabled )
							show( screens[ BACK_MAIN ], 0 );
						else
							newGame();
					break;
					
					case 2:
						SlotScreen.enter( true );
					break;
					
					case 3:
						// The controls are loaded from SoundPlayer before the list shows, so
						// editing starts from the current values.
						setOn(screens[ SETTINGS ], 0, SoundPlayer.soundEnabled);
						setOn(screens[ SETTINGS ], 1, SoundPlayer.musicEnabled);
						setValue(screens[ SETTINGS ], 2, SoundPlayer.volume / 10);
						setFocus(screens[ SETTINGS ], 0);
						show(screens[ SETTINGS ], 1);
						// Sound stops while the settings are open.
						SoundPlayer.stop();
					break;
					
					case 4:
						{
							Vector credits = newScreen();
							Vector backPanel;
							addImage(backPanel = newElement(), images[27], 0, 0, 0);
							// The image is decoded from raw bytes each time this opens and is not
							// kept in images.
							addImage(backPanel, Image.createImage( rawData[ 24 ], 0, rawData[ 24 ].length ), 128 / 2, 160 / 2, Graphics.HCENTER | Graphics.VCENTER);
							add(credits, backPanel);
							show(credits, 1);
						}
					break;
					
					case 5:
						show(screens[ BACK_GAME ], 0);
					break;
					
					case 6:
						{
							Vector credits = newScreen();
							Vector backPanel;
							addImage(backPanel = newElement(), images[27], 0, 0, 0);
							addImage(backPanel, Image.createImage( rawData[ 25 ], 0, rawData[ 25 ].length ), 128 / 2, 160 / 2, Graphics.HCENTER | Graphics.VCENTER);
							// "1.0.6" is 5 glyphs of 6 pixels, so (128 + 30) / 2 = 79 is the right
							// edge of a string centred on the 128 pixel width.
							addPart(backPanel,
							        8,
							             ( 128 + "1.0.6".length() * ( 5 + 1 ) ) / 2,
							        133, 0, 7, 0);
							add(credits, backPanel);
							show(credits, 1);
						}
					break;
					
					case 7:
						show(screens[ QUIT ], 0);
					break;
				}
			}
		}
		else if( type == 2 )
		{
			// Before loadResources ends, this event is ignored. From the splash it leads to the
			// main menu, and from any other screen to the header menu.
			if( ready )
				show(
									screens[ screen == screens[ SPLASH ] ?
													   MAIN_MENU :
													   HEADER_MENU
											  ],
							1
						);
		}
		else if( type == 3 && GameCanvas.assetsLoaded )
		{
			// Ignored until GameCanvas.assetsLoaded. From the header menu it asks whether to quit,
			// and from other screens it returns to the header menu, applying the settings first
			// when leaving them.
			if( screen != screens[ HEADER_MENU ] )
			{
				if( screen == screens[ SETTINGS ] )
					loadSettings();
				show( screens[ HEADER_MENU ] );
			}
			else
				show( screens[ QUIT ], 0 );
		}
	}
	
	/**
	 * Copies the settings controls into SoundPlayer.
	 */
	private static void loadSettings ()
	{
		SoundPlayer.soundEnabled = isOn( screens[ SETTINGS ], 0 );
		SoundPlayer.musicEnabled = isOn( screens[ SETTINGS ], 1 );
		
		// The slider holds tens, and onEvent divides by 10 when it sets it, so the units are lost:
		// 47 comes back as 40.
		SoundPlayer.volume = getValue( screens[ SETTINGS ], 2 ) * 10;
	}
	
	/**
	 * Rebuilds every screen from scratch, then shows the header menu.
	 */
	public static final void start()
	{
		// Clearing screens makes load always rebuild them, even when the images are still loaded.
		screens = null;
		try
		{
			load();
		}
		catch( Exception e )
		{
			App.exit();
		}
		
		// continueEnabled is static and outlives the screens. buildScreens passes false for item
		// 0, so it has to be set again on the new header menu.
		if( continueEnabled )
			enableContinue();
		
		show(screens[ HEADER_MENU ], 1);
	}
	
	public static final void enableContinue()
	{
						// Sets the flag, turns on header item 0 and focuses it, so the next visit
						// to the header menu starts on continue.
						continueEnabled = true;
						setEnabled(screens[ HEADER_MENU ], 0, true);
						setFocus(screens[ HEADER_MENU ], 0);
	}
	
	private static void newGame ()
	{
		// enableContinue runs first, so the header menu already offers continue when the game
		// hands back to it.
		enableContinue();
		SlotScreen.reset();
		GameCanvas.instance.resetState();
		GameCanvas.instance.setState( 4 );
	}
	
	/**
	 * Per-screen periodic work, driven by which slot the ticked screen matches.
	 */
	public static final void onTick( Vector screen )
	{
		if( screens == null )
			return;
		
		if( screen == screens[ SCREEN_MODE ] || screen == screens[ SETTINGS ] )
		{
			if( GameCanvas.assetsLoaded )
			{
				// Keeps the toggles in step with SoundPlayer in case it was changed elsewhere.
				setOn(screens[ SETTINGS ], 0, SoundPlayer.soundEnabled);
				setOn(screens[ SETTINGS ], 1, SoundPlayer.musicEnabled);
			}
			// This is the only place in this class that advances frameCounter, so the animations
			// that use it move only on these two screens.
			frameCounter++;
		}
		else if( screen == screens[ SPLASH ] )
		{
			// The first tick on the splash loads the main menu resources, and later ticks skip
			// this step because images is then set.
			if( images == null )
			{
				try
				{
					loadResources();
				}
				catch ( Exception e )
				{
					App.exit();
				}
			}
			
			// Without a type 5 event, lastTouchTime is 0 and this passes on the first tick.
			if( System.currentTimeMillis() - lastTouchTime > 1500 )
				keyPressed(Canvas.FIRE);
		}
		else if( GameCanvas.assetsLoaded )
		{
			// Music 0 is requested on every tick of any other screen once GameCanvas.assetsLoaded.
			SoundPlayer.play( 0 );
		}
	}	
	
	/**
	 * Builds a yes/no panel: a black box of height h at row y, framed by images[28] at its top and
	 * bottom edges. It holds the outline frame of header item id and the choices yes (1) and no
	 * (0). The header menu must already exist.
	 */
	public static final Vector buildPanel( int id, int y, int h )
	{
		Vector vector = newScreen( false );
		Vector bpanel;
		                                addImage(bpanel = newElement( 0, 0 ), images[ 28 ], 5, y + h - 17, 0);
		                                 addRect(bpanel, 5, y, 119, h, 0);
		                                  addImage(bpanel, images[ 28 ], 5, y - 3, 0);
		add(vector, bpanel);
		
		// The last frame of an item is the outline built by buildOutline.
		Vector[] items = (Vector[]) getItem(screens[ HEADER_MENU ], id).elementAt( 2 );
		// A moved copy is used, so the frame placed in the panel at y + 6 is separate from the one
		// the header menu shows.
		add(vector, movedCopy( items[ items.length -1 ], 0, y + 6 ));
		
		Vector yes;
		          // Yes is right-aligned at x 54 and no starts at x 74, leaving a 20 pixel gap in
		          // the middle.
		          addImage(yes = newElement(), images[ 16 ], 54, y + h - 19, Graphics.RIGHT);
		add(vector, newChoice( yes, 1 ));
		Vector no;
		          addImage(no = newElement(), images[ 17 ], 74, y + h - 19, 0);
		add(vector, newChoice( no, 0 ));
		
		return vector;
	}
	
	// Builds an outline of the image with extra spacing for each run of empty columns;
	// the last two entries hold the outline's width and height.
	public static final int[] buildOutline( Image image )
	{
		int iw = image.getWidth(),
			ih = image.getHeight(),
			size;
		
		int[] rgb = new int[ size = iw * ih ];
		// Fetching with scanlength iw makes pixel (x, y) sit at rgb[x + y * iw].
		image.getRGB( rgb, 0, iw, 0, 0, iw, ih );
		// Clearing the low 6 bits of each colour channel makes nearly equal shades compare equal
		// in the checks below.
		for( int count = rgb.length; --count >= 0; )
			rgb[ count ] &= ~0x003f3f3f;
		
		// The first opaque pixel gives the colour that is outlined.
		int count = -1;
		// The image must have at least one pixel with nonzero alpha, or this scan runs past the
		// array.
		do
		{
			count++;
		}
		while( ( rgb[ count ] & 0xff000000 ) == 0x00000000 );
		// Later comparisons are exact, so only pixels equal to this masked colour count as the
		// shape.
		int color = rgb[ count ];
		
		// Counts runs of columns, right to left, that contain no pixel of the chosen colour. Each
		// run adds one column of spacing to the output.
		int gaps = 0;
		int empty = 0;
		for( int xCount = iw; --xCount >= 0; )
		{
			// Starts one row below the image, so the first test reads the bottom row and the walk
			// goes up one row per step. A result below 0 means the column never contained the
			// colour.
			int yCount = size + xCount;
			while( ( yCount -= iw ) >= 0 && rgb[ yCount ] != color )
			{}
			
			if( yCount < 0 )
			{
				if( empty == 0 ) ++gaps;
				empty = 1;
			}
			else
			{
				empty = 0;
			}
		}
		
		// One spacing column per run plus one border column on each side; the rows get two extra
		// above and two below. The border keeps the diagonal neighbour writes below inside the
		// array.
		int x = iw + 2 + gaps;
		int y = ih + 4;
		
		// An image 20 x 10 with 2 gap runs gives x = 24, y = 14 and 24 * 14 + 2 = 338 ints, the
		// last two reserved for the size.
		int[] points = new int[ x * y + 2 ];
		
		for( int start = 0, shift = 0, prev = -1; ++prev < iw; )
		{
			int yCount = size + prev;
			
			// The last column is always treated as empty, so the final run of columns is copied
			// too.
			while( ( yCount -= iw ) >= 0 && ( rgb[ yCount ] != color || prev == iw -1 ) )
			{}
			
			if( yCount < 0 )
			{
				if( empty == 0 )
				{
					for( int xCount3 = start - 1; ++xCount3 <= prev; )
					{
						// Row 2, shifted right by one column per run already copied.
						int index = xCount3 + shift + x * 2 + 1;
						
						for( int yCount2 = -1; ++yCount2 < ih; )
						{
							if( rgb[ xCount3 + yCount2  * iw ] == color )
								points[ index ] = -1;
									
							// Steps down one output row for the next source row.
							index += x;
						}
					}
					
					// Every copied run moves the following ones one column further right, which
					// puts a blank column between them.
					++shift;
					start = prev;
				}
				empty = 1;
			}
			else
			{
				empty = 0;
			}
		}
		
		int index;
		int[] out = new int[ points.length ];
		// Each outline point marks its four diagonal neighbours. Those marks are painted in a
		// single colour next.
		for( index = points.length; --index >= 0; )
			if( points[ index ] != 0 )
			{
				out[ index ]++;
				// The offsets -1 - x, 1 - x, -1 + x and 1 + x are the pixels up-left, up-right,
				// down-left and down-right.
				out[ index  + -1-x ]++;
				out[ index  +  1-x ]++;
				out[ index  + -1+x ]++;
				out[ index  +  1+x ]++;
			}
		
		for( index = points.length; --index >= 0; )
			if( out[ index ] != 0 )
				out[ index ] = 0xff0000ff;
		
		// In each column, the first empty pixel below a marked run gets a second colour, one pixel
		// lower.
		for( int xCount = -1; ++xCount < x; )
		{
			boolean tmp2 = false;
			
			for( int yCount = -1; ++yCount < y; )
				if( out[ yCount * x  + xCount ] == 0 )
				{
					// Only the first empty pixel after each marked run gets this colour, so each
					// run ends with one shadow pixel.
					if( tmp2 ) { out[ yCount * x  + xCount ] = 0xff008888; tmp2 = false; }
				}
				else
					tmp2 = true;
		}
		
		// The outline points themselves (-1, opaque white) are drawn last, over the marks.
		for( index = points.length; --index >= 0; )
			if( points[ index ] != 0 )
				out[ index ] = points[ index ];
		
		// Stored in the same two trailing slots blendFrames reads as the target's width and
		// height.
		out[ out.length-1-1 ] = x;
		out[ out.length-1-0 ] = y;
		
		return out;
	}
	
	public static final Object[] buildFrames( Image image, Image image2, int i )
	{
		int w, h;
		// Two extra slots hold the width and height, the layout blendFrames expects for its
		// target.
		int[] addRGB = new int[ ( w = image2.getWidth() ) * ( h = image2.getHeight() ) + 2 ];
		
		image2.getRGB( addRGB, 0, w, 0, 0, w, h );
		addRGB[ addRGB.length -2 ] = w;
		addRGB[ addRGB.length -1 ] = h;
		
		return blendFrames( image, addRGB, i );
	}
	
	// Interpolates size and colour from the image towards the given pixels in i steps;
	// each step's pixels end with its width and height.
	public static final Object[] blendFrames( Image image, int[] addRGB, int i )
	{
		// Frame 0 is the image itself, frame i + 1 is the given pixel array, and frames 1..i are
		// interpolated between them. With i = 2 there are 4 frames.
		Object[] frames = new Object[ i + 2 ];
		
		int w, h;
		// The source is read with scanlength w, so pixel (x, y) is at rgb[y * w + x].
		int[] rgb = new int[ ( w = image.getWidth() ) * ( h = image.getHeight() ) ];
		image.getRGB( rgb, 0, w, 0, 0, w, h );
		
		// The target's height is in the last slot and its width in the one before.
		int i2 = addRGB[ addRGB.length - 1 ];
		int i1 = addRGB[ addRGB.length - 2 ];
		
		frames[ 0 ] = image;
		frames[ i + 1 ] = addRGB;
		
		// Counts down from i, so frame i, exactly the target's size and colours, is built first.
		for( int end = i; end > 0; end-- )
		{
			// Size also steps linearly. A 10 pixel wide image blending to a 14 pixel target gives
			// 12 at end = 1 and 14 at end = 2, so frame i always has the target's size and
			// colours.
			int fw = w + ( i1 - w ) * end / i;
			int fh = h + ( i2 - h ) * end / i;
			int[] srcDst = new int[ fw * fh + 2 ];
			
			for( int y = -1; ++y < fh; )
				for( int x = -1; ++x < fw; )
				{
					// Nearest-neighbour lookup: each output pixel maps back into the source grid
					// and into the target grid separately.
					int srcCol = rgb[ y * h / fh * w + x * w / fw ];
					// The row index is scaled first, then multiplied by the target width i1, so
					// whole rows are picked.
					int dstCol = addRGB[ y * i2 / fh * i1 + x * i1 / fw ];
					
					// The weight runs in 256ths: with i = 2, end = 1 gives 128, half way, and end
					// = 2 gives 256, the full target.
					int alpha = ( end << 8 ) / i,
						a = srcCol >>> 24,
						r = srcCol >>> 16 & 0xff,
						g = srcCol >>> 8 & 0xff,
						b = srcCol & 0xff,
						a2 = dstCol >>> 24,
						r2 = dstCol >>> 16 & 0xff,
						g2 = dstCol >>> 8 & 0xff,
						b2 = dstCol & 0xff;
					
					// Each channel moves from the source value towards the target by alpha/256,
					// and addition binds tighter than the shift. With i = 2 and end = 1, alpha is
					// 128, so a red of 40 blending to 200 gives 40 + (160 * 128 >> 8) = 120.
					srcDst[ y * fw + x ] = a + ( ( a2 - a ) * alpha >> 8 ) << 24
							| r + ( ( r2 - r ) * alpha >> 8 ) << 16
							| g + ( ( g2 - g ) * alpha >> 8 ) << 8
							| b + ( ( b2 - b ) * alpha >> 8 );
				}
			
			// Each interpolated frame carries its own size, like the target, so every frame after
			// the first has the same layout.
			srcDst[ srcDst.length - 2 ] = fw;
			srcDst[ srcDst.length - 1 ] = fh;
			frames[ end ] = srcDst;
		}
		
		return frames;
	}
	
	// Replaces a pooled object by its index in the pool.
	public static final Object toRef( Object object )
	{
		if( object == null )
			return null;
		
		// Without a pool the object is returned as it is, and fromRef hands it back unchanged.
		if( sharedObjects == null )
			return object;
		
		int index;
		if( ( index = sharedObjects.indexOf( object ) ) < 0 )
			return object;
		
		// The index is only valid for this pool. rebuildPool must add the same objects in the same
		// order for fromRef to find it again.
		return new Integer( index );
	}
	
	/**
	 * An Integer is always read as a pool index, so the pool must exist. Indices from toRef only
	 * hold while rebuildPool adds the same objects in the same order.
	 */
	public static final Object fromRef( Object index )
	{
		if( index == null )
			return null;

		if( index instanceof Integer )
			return sharedObjects.elementAt( (Integer) index );
		
		return index;
	}
	
	/**
	 * Pool order is images, then frames, each added from last to first. Nested Object[] sets are
	 * expanded right after their own entry.
	 */
	public static final void rebuildPool()
	{
		// A new pool replaces the old one, so indices handed out before only remain valid if the
		// order is the same.
		sharedObjects = new Vector();
		
			addToPool(  images  );
			addToPool( frames );
	}

	private static void addToPool ( Object[] objects )
	{
		int i = objects.length;
		// Walks from the last element down, so the last image gets index 0.
		while( --i >= 0 )
		{
			sharedObjects.addElement(   objects[ i ]  );
			// A nested set follows its own entry, so a frame set at index k puts its frames at k +
			// 1 onward, again last first.
			if( objects[ i ] instanceof Object[] )
				addToPool( (Object[]) objects[ i ] );
		}
	}
	
	public static final void unload()
	{
		// indicatorImages are kept until GameCanvas.assetsLoaded, since the logo screen and
		// paintItem case 7 draw from them.
		if( GameCanvas.assetsLoaded )
			indicatorImages = null;
		images = null;
		rawData = null;
		frames = null;
		sharedObjects = null;
		// All references are dropped first, so this collection can free the images.
		System.gc();
	}
	
	public static final void initMeter()
	{
		// Must run after initPanels: the meter shares the spectrum panel's image and graphics, so
		// both draw to the same buffer.
		mainGraphics = panelGraphics;
		meterPanel = panelImage;
		
		// 9 x 16 gradient from red at the top to green at the bottom. The loop counter y = 15
		// paints row 1 (239, 16, 0), and y = 1 paints row 15 (15, 240, 0).
		Graphics graphics = ( tickImage = Image.createImage( 9, 16 ) ).getGraphics();
		
		for( int y = 16; --y >= 0; )
		{
			graphics.setColor( y * 255 / 16, 255 - y * 255 / 16, 0 );
			int y2 = 16 - y;
			graphics.drawLine( 0, y2, 9, y2 );
		}
		
		// 3 x 11: level, peak and hold for each of the 11 bars drawn by drawMeter.
		meterLevels = new int[ 33 ];
	}
	
	public static final void drawMeter( int[] levels, boolean active )
	{
		/*
		0..10 are the current levels,
		11..21 are the peaks,
		22..32 are the peak hold times.
		*/
		Graphics graphics = mainGraphics;
		int height;

		  graphics.drawImage( backgroundImage, 0, 0, 0 );

		    graphics.setColor( 0x003300 );
		    // The scan line sweeps from row 14 up to -3, moving one row every two frames.
		    graphics.drawLine( 0, height = 14 - ( ( frameCounter >> 1 ) % 18 ), 109, height );
		  ++height;
		    graphics.setColor( 0x004400 );
		    graphics.drawLine( 0, height, 109, height );
		  ++height;
		    graphics.setColor( 0x005500 );
		    graphics.drawLine( 0, height, 109, height );
		
		// Without GameCanvas.assetsLoaded the settings are not read, and the level is fixed at 10.
		int[] slider = ( GameCanvas.assetsLoaded ) ? getState( screens[ SETTINGS ], 2 ) : null;
		// When active, the slider value is scaled to 16 rows: a value of 5 with range 10 gives 80
		// / 10 = 8. When idle it is 0.
		int level = ( ( GameCanvas.assetsLoaded ) ? ( ( active ) ? ( ( slider[ 4 ] * 16 ) / slider[ 5 ] ) : 0 ) : 10 );
		
		for( int w = -1; ++w < 11; )
		{
			// A zero level gives -5, which never beats a stored level, so every bar only falls.
			int col = ( level > 0 ) ? Util.random( level + 1 ) : -5;
			// A bar only jumps up when the new value is higher and the second random check passes.
			// Otherwise it drops by one.
			if( levels[ w ] < col && Util.random( 5 ) > 2 )
			{
				levels[ w ] = col;
				// The peak only rises. The hold count then keeps it in place.
				if( levels[ w + 11 ] < col )
					levels[ w + 11 ] = col;
				levels[ w + 22 ] = 5;
			}
			else
			{
				col = --levels[ w ];
			}
			
			// Bars are 10 pixels apart and the image is 9 wide, which leaves a 1 pixel gap.
			int x = w * 10;
			// The clip shows only the bottom col rows of the gradient. A col of 0 or less shows
			// nothing.
			graphics.setClip( x, 16 - col, 9, 16 );
			graphics.drawImage( tickImage, x, 0, 0 );
			
			// A raised level resets the hold to 5 frames. After that the peak falls one pixel per
			// frame.
			int hold = levels[ w + 22 ];
			levels[ w + 22 ] = hold - 1;
			int fade = hold;
			int peak;
			if( hold > 0 )
				peak = levels[ w + 11 ];
			else
				peak = --levels[ w + 11 ];
			if( fade < 0 )
				fade = 0;
			
			// The clip is reset to the panel before the peak line, so the peak is not cut by the
			// bar's clip.
			graphics.setClip( 0, 0, 109, 16 );
			// Hold 5 gives colour (255, 128, 128); hold 0 or below gives (127, 0, 0).
			int shade = fade * 128 / 5;
			graphics.setColor( shade + 127, shade, shade );
			// The peak is measured up from the bottom row 16, like the bar.
			int peakY = 16 - peak;
			graphics.drawLine( x, peakY, x + 8, peakY );
		}
		
		// The dot at (105, 2) blinks while idle, 4 frames on and 4 off.
		if( !active && ( ( frameCounter >> 2 ) & 0x1 ) == 0x0 )
		{
			graphics.setColor( 0xff0000 );
			graphics.fillRect( 105, 2, 2, 2 );
		}
	}

	public static final void initPanels()
	{
		// 109 x 16 dark green backdrop that both panels copy at the start of every frame.
		Graphics graphics = ( backgroundImage = Image.createImage( 109, 16 ) ).getGraphics();
		graphics.setColor( 0x002200 );
		graphics.fillRect( 0, 0, 109, 16 );
		graphics.setColor( 0x004400 );
		
		int y = -5;
		// Starting at -5 and adding 4 first puts the lines at -1, 3, 7, 11 and 15. The one at -1
		// lies off the image.
		while( ( y += 4 ) < 16 )
			graphics.drawLine( 0, y, 109, y );
		
		int x = -5;
		while( ( x += 4 ) < 109 )
			graphics.drawLine( x, 0, x, 16 );
		
		// One current amplitude plus step, position and amplitude for each of 20 waves: 1 + 3 * 20
		// = 61.
		barValues = new int[ barCount * 20 + 1 ];

		// A single buffer. initMeter points the meter at it too, so meter and spectrum never keep
		// separate pictures.
		panelImage = Image.createImage( 109, 16 );
		panelGraphics = panelImage.getGraphics();
	}
	
	public static final void drawSpectrum( int[] values, boolean active )
	{
		// values[0] is the current amplitude, followed by step, position and amplitude of each of the 20 waves.
		Graphics graphics = panelGraphics;
		int line;
		
		graphics.drawImage( backgroundImage, 0, 0, 0 );
		
		graphics.setColor( 0x003300 );
		// The scan line starts at row 16 and climbs one row every two frames to -9, then wraps.
		graphics.drawLine( 0, line = 16 - ( ( frameCounter >> 1 ) % 26 ), 109, line );
		graphics.setColor( 0x004400 );
		line++;
		graphics.drawLine( 0, line, 109, line );
		graphics.setColor( 0x006600 );
		line++;
		graphics.drawLine( 0, line, 109, line );
		graphics.setColor( 0x004400 );
		line++;
		graphics.drawLine( 0, line, 109, line );
		graphics.setColor( 0x003300 );
		line++;
		graphics.drawLine( 0, line, 109, line );
		
		int index = 1;
		// The maximum from the last frame limits the amplitude of waves spawned in this frame.
		int max = values[ 0 ];
		for( int count = 20; --count >= 0; )
		{
			int step = values[ index++ ];
			int x = values[ index++ ];
			int amplitude;
			// A wave whose amplitude has decayed below 2 is respawned, with an amplitude below the
			// current maximum.
			if( ( amplitude = values[ index ] ) < 2 )
			{
				// Moves back to the wave's step slot so all three of its values are rewritten.
				index -= 2;
				values[ index++ ] = Util.random( 20 ) + 15;
				values[ index++ ] = Util.random( 54 );
				amplitude = values[ index ] = max > 0 ? Util.random( max ) : 0;
			}
			// Amplitude drops by 10 per frame and never below 1, so a wave respawns once it
			// reaches 1.
			values[ index++ ] = Math.max( amplitude - 10, 1 );
			
			// Both ++i and i += step advance i, so each sample moves step + 1 entries through
			// Util.sine, with i kept below 128.
			for( int i = -1; ++i < 128; i += step )
			{
				int sample;
				int red;
				// 16129 is 127 squared; red reaches 255 once a sample is 8 pixels or more.
				if( ( red = Math.abs( sample = Util.sine[ i ] * amplitude * 17 / 16129 ) * 255 / 8 ) > 255 )
					red = 255;
				if( sample > 0 )
				{
					graphics.setColor( red, 255 - red, 0 );
					// x is post-incremented in this call, so the mirrored line uses the new x. For
					// x = 10 the lines fall at columns 10 and 98.
					graphics.drawLine( x, 8 - sample, x++, 8 + sample );
					graphics.drawLine( 109 - x, 8 - sample, 109 - x, 8 + sample );
				}
			}
		}
		
		graphics.setColor( 0x009900 );
		// The centre line on row 8 is drawn over the waves.
		graphics.drawLine( 0, 8, 109, 8 );
		
		int next;
		// The maximum moves 20 per frame, up while active and down otherwise, but never
		// below 1 at this step.
		if( ( next = max + ( active ? 20 : -20 ) ) <= 0 )
			next = 1;
		
		int[] slider = ( GameCanvas.assetsLoaded ) ? getState( screens[ SETTINGS ], 2 ) : null;
		// Capped by the settings value scaled to 127 at the top of its range. Without GameCanvas.assetsLoaded
		// the cap is 0.
		int maxHeight = ( ( GameCanvas.assetsLoaded ) ? ( ( slider[ 4 ] * 127 ) / ( slider[ 5 ] - 1 ) ) : 0 );
		if( next > maxHeight )
			next = maxHeight;
		// Stored for the next frame, where it becomes max.
		values[ 0 ] = next;
		
		// Blinks, switching every 4 frames, while not active.
		if( !active && ( ( frameCounter >> 2 ) & 0x1 ) == 0x0 )
		{
			graphics.setColor( 0xff0000 );
			graphics.fillRect( 105, 2, 2, 2 );
		}
	}
}
