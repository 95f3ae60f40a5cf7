/*
 * Runs a screen of six picture slots, where slots 0 to 4 are bought with GameCanvas.coins and slot
 * 5 is unlocked once the other five are owned; an owned picture can be opened and panned. All
 * state is static. enter loads the images from pack "/4", then the canvas calls paint once per
 * frame and keyPressed/keyReleased on input. paint advances a state machine (0 select, 1 coin
 * countdown, 2 curtain drop, 4 picture load, 3 panning, 5 curtain lift back to 0), and keyPressed
 * starts these transitions or cuts them short. clearImages must run on leaving so that the next
 * loadImages reloads, and save/load persist the selection and the unlock mask.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SlotScreen {
	// start scroll of each picture, packed as (y << 16) | x
	public static final int[] COSTS = { 1000, 3000, 5000, 7000, 9000 },
			POSITIONS = { 0x0000000A, 0x0000000D, 0x00000015, 0x0000000B,
					0x000B0006 };

	/**
	 * images holds the colour slot pictures at 0 to 4 and the board sprites at 5 to 19;
	 * smallImages holds the greyed, price-stamped locked versions of slots 0 to 4, and its entry 5
	 * is images[6].
	 */
	public static Image[] images, smallImages;
	public static Image picture, headerImage;
	public static Graphics headerGraphics;
	/**
	 * A 4x141 block of half-transparent black, drawn as the two shadow strips along the picture's
	 * edges.
	 */
	public static int[] pixels;
	/**
	 * unlocked is a bit mask with bit i set once slot i is owned; selected is a slot index, or -1
	 * for the exit icon below the board.
	 */
	public static int unlocked, selected, scrollOffset, state, scrollX,
			scrollY, velocityX, velocityY, speed;
	/**
	 * Decides whether leaving goes to the menu or to canvas state 4; restart re-enters with the
	 * stored value.
	 */
	private static boolean returnToTitle;
	public static int timer, frame;
	/**
	 * Two spark trails, each holding ten particles of five ints.
	 */
	public static int[][] particles = new int[2][50];
	/**
	 * phase walks the spark heads round the slot frame; tick swaps their sprite every four calls.
	 */
	public static int phase, tick;

	/**
	 * Loads only while images is null, so repeated enters reuse the images until clearImages drops
	 * them; the reads must follow the pack's entry order.
	 */
	public static final void loadImages() throws Exception {
		if (images == null) {
			PackReader.open("/4");
			images = new Image[20];
			smallImages = new Image[COSTS.length + 1];
			pixels = new int[141 * 4];
			{
				int cnt = pixels.length;
				while (--cnt >= 0) {
					// Alpha 0x88 makes each pixel roughly half-transparent black.
					pixels[cnt] = 0x88000000;
				}
			}
			for (int i = -1; ++i < images.length;) {
				if (i < smallImages.length - 1) {
					// images[i] is decoded before Util.greyPalette rewrites the first 128 bytes of
					// the same buffer, which then gives the locked variant.
					byte[] rawData = PackReader.readBytes();
					images[i] = Image.createImage(rawData, 0, rawData.length);
					Util.greyPalette(rawData, 0, 128);
					smallImages[i] = Image.createImage(rawData, 0, rawData.length);
					continue;
				}

				// Indexes 7, 9, 16 and 17 go through PackReader.getShared; keyPressed restores
				// images[7] with the same id 0.
				int recycleID = -1;
				switch (i) {
				case 7:
					recycleID = 0;
					break;
				case 9:
					recycleID = 1;
					break;
				case 16:
					recycleID = 3;
					break;
				case 17:
					recycleID = 4;
					break;
				}

				if (recycleID < 0) {
					images[i] = PackReader.readImage();
				} else {
					images[i] = PackReader.getShared(recycleID);
				}
			}
			// Slot 5 has no greyed variant, so images[6] serves as its locked look.
			smallImages[smallImages.length - 1] = images[6];

			Image smallImage;
			Graphics gr;
			// Stamps each price onto its locked picture; for 3000, drawNumber starts four digits
			// on a 6-pixel pitch at x 1, centring them in the 25-pixel width.
			for (int i = smallImages.length - 1; --i >= 0;) {
				gr = (smallImage = Image.createImage(25, 28)).getGraphics();
				gr.drawImage(smallImages[i], 0, 0, 0);
				drawNumber(gr, COSTS[i], 25, 9);
				smallImages[i] = smallImage;
			}

			// Offscreen buffer so the header can be rebuilt inside a 118x20 clip every frame.
			headerImage = Image.createImage(118, 20);
			headerGraphics = headerImage.getGraphics();

			PackReader.close();
		}
	}

	public static final void restart() {
		enter(returnToTitle);
	}

	/**
	 * Any failure while loading the images exits the app.
	 */
	public static final void enter(boolean returningToTitle) {
		GameCanvas.instance.renderCard(GameCanvas.coins);
		returnToTitle = returningToTitle;
		GameCanvas.instance.setState(21);
		clearParticles();

		try {
			loadImages();
		} catch (final Exception e) {
			App.exit();
		}
	}

	/**
	 * Drops every image reference so the next loadImages reloads; paint must not run until then,
	 * since it indexes images.
	 */
	public static final void clearImages() {
		smallImages = null;
		images = null;
		headerImage = null;
		picture = null;
		headerGraphics = null;
		pixels = null;
	}

	/**
	 * Starts the 25-frame curtain drop that ends in loading the selected picture.
	 */
	private static void startDrop() {
		state = 2;
		timer = 25;
	}

	/**
	 * Draws one frame and advances the state machine; headerY and sideY of 1 hide the header or
	 * the side frames, and values at or below 0 draw them slid that far off screen.
	 */
	public static final void paint(Graphics graphics) {
		// play returns at once while sound 0 is already current, so calling it every frame
		// restarts nothing.
		SoundPlayer.play(0);

		// Only state 1 sets this; drawHeader adds it to the coins so the shown value counts down to
		// the new total. Example: cost 3000 at timer 20 adds 1500.
		scrollOffset = 0;

		int headerY = 0, sideY = 0;

		switch (state) {
		case 0: // select mode
			headerY = sideY = 1;
			paintBoard(graphics);
			break;

		case 1: // scroll pan to move slot (machine)
			// When the countdown ends, the drop begins in the same frame with scrollOffset left at
			// 0, so the header shows the final total.
			if (timer-- == 0) {
				startDrop();
				headerY = sideY = 1;
				paintBoard(graphics);
			} else {
				scrollOffset = (COSTS[selected] * timer) / 40;
				headerY = sideY = 1;
				paintBoard(graphics);
			}
			break;

		case 2: // drop slot machine in & dust off remnants from switching slots
			headerY = sideY = 1;
			// Each column draws a wavy curtain: black from the edge up to the top, plus a 2-pixel
			// yellow rim; the edge's base y, 200 - timer*220/25, goes from -20 at timer 25 to 200
			// at 0, so the curtain falls over the screen.
			for (int i = 128; --i >= 0;) {
				graphics.setColor(0x000000);
				graphics
						.drawLine(
								i,
								200 - (timer * 220 / 25)
										+ ((Util.sine[((timer * 20) + (i * 3)) & 0xFF]
												* 15 / 127) + (Util.sine[(i * 7) & 0xFF] * 15 / 127))
										+ 0, i, 0);
				graphics.setColor(0xFFFF00);
				graphics.drawLine(i,
						200 - (timer * 220 / 25)
								+ ((Util.sine[((timer * 20) + (i * 3)) & 0xFF]
										* 15 / 127) + (Util.sine[(i * 7) & 0xFF] * 15 / 127)) + 0,
						i,
						200 - (timer * 220 / 25)
								+ ((Util.sine[((timer * 20) + (i * 3)) & 0xFF]
										* 15 / 127) + (Util.sine[(i * 7) & 0xFF] * 15 / 127)) + 2);

			}

			// The header slides in first, then the sides: timer 11 gives headerY 8*-15/8 = -15 and
			// timer 4 gives -1, then timers 3 to 0 give sideY -9, -6, -3, 0.
			if (timer <= 11) {
				if (timer > 3) {
					headerY = (timer - 3) * -15 / 8;
				} else {
					headerY = 0;
					sideY = (timer * -9 / 3);
				}
			}

			if (timer > 0) {
				timer--;
			} else {
				// State 4 is entered with timer 0, so the picture loads on the very next frame.
				state = 4;
			}

			break;

		case 3: // cubicle mode
			// speed counts frames held; the step is speed/3 + 2 capped at 6, so 2 pixels at first
			// and 6 from speed 12, keeping each axis's sign.
			if (speed > 0) {
				int speedPan = Math.min((Math.abs(speed++ / 3) + 2), 6);
				if (velocityX != 0) {
					velocityX = velocityX / Math.abs(velocityX) * speedPan;
				}
				if (velocityY != 0) {
					velocityY = velocityY / Math.abs(velocityY) * speedPan;
				}
			}
			// These pan limits match the arrow checks at the end of paint.
			scrollX = Math.min(22, Math.max(0, scrollX + velocityX));
			scrollY = Math.min(27, Math.max(0, scrollY + velocityY));
			break;

		case 4: // load new picture
			// A nonzero timer first blanks the screen for that many frames (keyPressed uses 1), so
			// a black frame shows before the blocking load.
			if (timer-- != 0) {
				picture = null;
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 128, 160);
				break;
			}

			// Releases the old picture and the board background and requests a collection before
			// the new picture is decoded.
			picture = null;
			images[7] = null;
			System.gc();
			Thread.yield();

			PackReader.open("/5");
			try {
				// Skips selected entries, so the image read sits at the slot's position in "/5".
				PackReader.skip(selected);
				picture = PackReader.readImage();
			} catch (final Exception e) {
				App.exit();
			}
			PackReader.close();

			state = 3;
			speed = 0;
			// For example, slot 4's 0x000B0006 starts at scrollY 11 and scrollX 6.
			int pair = POSITIONS[selected];
			scrollY = pair >>> 16;
			scrollX = pair & 0xFFFF;
			velocityX = velocityY = 0;
			break;

		case 5: // eject slot machine / dust off remnants from switching slots
			picture = null;

			headerY = sideY = 1;
			clearParticles();
			// Particles are cleared every frame here, so no sparks remain from before the eject;
			// at timer 0 select mode resumes.
			if (timer-- == 0) {
				state = 0;
			} else {
				// slotHeight rises from -39 at timer 24 to 210 at 0; the board is clipped to it
				// and is uncovered from the top, while a 40-pixel black band above the wavy edge
				// at slotHeight + 20 covers the rest.
				final int slotHeight = 210 - (timer * 260 / 25);
				graphics.setClip(0, 0, 128, slotHeight);
				if (slotHeight > 0) {
					paintBoard(graphics);
				}
				graphics.setClip(0, 0, 128, 160);

				for (int i = 128; --i >= 0;) {
					graphics.setColor(0x000000);
					graphics
							.drawLine(
									i,
									(slotHeight + 20)
											+ ((Util.sine[((timer * 20) + (i * 3)) & 0xFF]
													* 15 / 127) + (Util.sine[(i * 7) & 0xFF] * 15 / 127))
											+ 0, i, (slotHeight + 20)
													+ ((Util.sine[((timer * 20) + (i * 3)) & 0xFF]
															* 15 / 127) + (Util.sine[(i * 7) & 0xFF] * 15 / 127))
													+ 0 - 40);
					graphics.setColor(0xFFFF00);
					graphics
							.drawLine(i,
									(slotHeight + 20)
											+ ((Util.sine[((timer * 20) + (i * 3)) & 0xFF]
													* 15 / 127) + (Util.sine[(i * 7) & 0xFF] * 15 / 127))
											+ 0,
									i,
									(slotHeight + 20)
											+ ((Util.sine[((timer * 20) + (i * 3)) & 0xFF]
													* 15 / 127) + (Util.sine[(i * 7) & 0xFF] * 15 / 127))
											+ 0 + 2);
				}
			}

			break;
		}

		if (picture != null) {
			// The picture is offset by the pan, then the half-transparent strips shade its left
			// and top inner edges.
			graphics.drawImage(picture, 9 - scrollX, 15 - scrollY, 0);
			graphics.drawRGB(pixels, 0, 4, 9, 19, 4, 141, true);
			graphics.drawRGB(pixels, 0, 110, 9, 15, 110, 4, true);
		}

		if (headerY <= 0) {
			graphics.drawImage(images[14], 0, headerY, 0);
		}

		if (sideY <= 0) {
			graphics.drawImage(images[12], sideY, 15, 0);
			graphics.drawImage(images[13], 119 - sideY, 15, 0);
		}

		// The scroll arrows blink on alternate 500 ms periods and show only toward directions that
		// still have room.
		if ((state == 3)
				&& (((System.currentTimeMillis() / 500L) & 1) != 0)) {
			if (scrollX < 22) {
				graphics.drawImage(images[17], 117, 76, 0);
			}
			if (scrollX > 0) {
				graphics.drawImage(images[16], 3, 76, 0);
			}

			if (scrollY > 0) {
				graphics.drawImage(images[18], 60, 3, 0);
			}
			if (scrollY < 27) {
				graphics.drawImage(images[19], 60, 149, 0);
			}
		}
	}

	/**
	 * Lays out the six slots in two rows of three at x 8, 47 and 86 and y 37 and 85; in state 1
	 * the selected slot, and slot 5 once all six bits are set, get the reveal with loadCount 40 -
	 * timer.
	 */
	public static final void paintBoard(Graphics g) {
		g.drawImage(images[7], 0, 0, 0);

		g.drawImage(images[8], 35, 2, 0);

		g.drawImage(images[9], 45, 135, 0);

		drawHeader(g);

		int slotX, slotY = 0, sparkXOffset = -255, sparkYOffset = -255;

		// animFrameOffset runs 4,3,2,1,0,1,2,3 and changes every second frame, giving a
		// back-and-forth frame index.
		final int animFrame = (++frame >> 1) % 8;
		final int animFrameOffset = Math.abs(animFrame - 4);

		final int MAX_SLOT_INC = 8;
		slotX = -39 + MAX_SLOT_INC;
		slotY = 37;
		for (int i = -1; ++i < 6;) {
			slotX += 39;
			if (i == 3) {
				// first column of the second row
				slotX = MAX_SLOT_INC;
				slotY += 40 + 8;
			}

			drawSlot(g, i, slotX, slotY,
					(((i == selected) || ((i == 5) && (~unlocked & 0x3F) == 0))
							&& (state == 1)) ? (40 - timer) : 0, (unlocked & (1 << i)) != 0);

			// With selected at -1 the spark origin stays at -255, off screen, and the exit icon
			// animates instead.
			if (i == selected) {
				sparkXOffset = slotX;
				sparkYOffset = slotY;
			}

		}

		if (state != 5) {
			drawSparks(g, sparkXOffset + 4, sparkYOffset + 9, animFrameOffset);
		}
		paintIcon(g, selected < 0 ? animFrameOffset : 0);
	}

	public static final void paintIcon(Graphics graphics, int offset) {
		// An entry is either an Image or a 19x19 ARGB array; both are drawn at (54,138).
		Object img = Util.iconFrames[offset];
		if (img instanceof Image) {
			graphics.drawImage(((Image) img), 54, 138, 0);
		} else {
			graphics.drawRGB(((int[]) img), 0, 19, 54, 138, 19, 19, true);
		}
	}

	public static final void drawSparks(Graphics g, int x, int y, int offset) {
		if (state != 5) {
			drawParticles(g, x, y, offset);
		}
	}

	public static final void clearParticles() {
		for (int cnt = particles[0].length; --cnt >= 0;) {
			particles[0][cnt] = particles[1][cnt] = 0;
		}

	}

	/**
	 * Each call moves two spark heads round a 24x27 rectangle from (x-2, y-2) and draws them from
	 * images[15]. For each trail it also spawns at most one particle at the head and ages and
	 * draws the live ones.
	 */
	public static final void drawParticles(final Graphics graphics, int x, int y,
			int offset) {
		x -= 2;
		y -= 2;

		final int UPDATE_INC = 3;
		phase += UPDATE_INC;
		++tick;

		int[] coords;
		for (int i = -1; ++i < particles.length;) {
			coords = particles[i];

			int disp = nextParticleOffset();
			int xDisp = disp & 0xFFFF, yDisp = disp >>> 16;

			if (i == 1) {
				// second spark runs on the opposite side of the frame
				yDisp = 27 - yDisp;
				xDisp = 24 - xDisp;
			}

			final int originX = x + xDisp;
			final int originY = y + yDisp;

			// source x of the spark frame inside the strip
			final int centerX = (tick & 4) == 0 ? 15 : 10;
			graphics.drawRegion(images[15], centerX, 0, 5, 5, 0, originX, originY, 0);

			// each particle uses five slots: age, vx, vy, x, y
			boolean foundEmpty = false;
			int age;
			// Records are scanned from the top index down, with age at j and vx, vy, x, y below
			// it; age 0 marks a free record, only the first free one is filled, and later free
			// ones are skipped whole.
			for (int j = coords.length - 1; j > 0;) {
				if ((age = coords[j]) == 0) {
					if (foundEmpty) {
						j -= 5;
					} else {
						foundEmpty = true;

						coords[j--] = 10;
						coords[j--] = Util.random(18) - 9;
						coords[j--] = Util.random(18) - 9;
						coords[j--] = originX;
						coords[j--] = originY;
					}
					continue;
				}

				// Age counts down from 10; a record reaching 0 is still drawn this call and is
				// free on the next.
				coords[j--] = --age;

				int pVX = coords[j--], pVY = coords[j--], pX = coords[j--];
				// The fall grows with age: y gains 0 per call for ages 9 to 6, 1 for ages 5 to 1
				// and 2 at age 0; x stays as stored and is offset by vx*(10 - age)/10.
				final int pangle = (10 - age) / 5;
				int pY = (coords[j--] += pangle);

				pX += pVX * (10 - age) / 10;
				pY += pVY * (10 - age) / 10;
				// The source x is 5 for ages 9 to 5 and 0 for ages 4 to 0, so each particle
				// switches frame halfway.
				graphics.drawRegion(images[15], 5 * ((2 * age / 10)), 0, 5, 5, 0, pX,
						pY, 0);

			}

		}
	}

	/**
	 * Maps phase modulo the 102-pixel perimeter onto a 24x27 box clockwise from the top-left,
	 * packed as (y << 16) | x; for example, frc 60 lies on the bottom edge at x 24 - 9 = 15, y 27.
	 */
	public static final int nextParticleOffset() {
		final int PERIMETER_LENGTH = 2 * (24 + 27);

		int dispX, dispY;

		int frc = phase % PERIMETER_LENGTH;
		if (frc < 24) { // top
			dispX = frc;
			dispY = 0;
		} else if (frc < 51) { // right
			dispX = 24;
			dispY = frc - 24;
		} else if (frc < 75) { // bottom
			dispX = 24 - (frc - 24 - 27);
			dispY = 27;
		} else {
			dispX = 0;
			dispY = 27 - (frc - 24 - 24 - 27);
		}

		return (dispX | (dispY << 16));
	}

	/**
	 * Draws the frame, then the colour or greyed picture at (4,9) inside it. A nonzero loadCount
	 * overlays the other variant in 25 one-pixel columns whose clip top is loadCount*2 - 16 plus a
	 * wobble. As loadCount goes from 0 to 40 the overlay slides down and uncovers the base image
	 * from the top.
	 */
	public static final void drawSlot(Graphics graphics, int id, int x, int y,
			int loadCount, boolean unlocked) {
		graphics.drawImage(images[10], x, y, 0);

		final Image img = unlocked ? images[id] : smallImages[id];
		x += 4;
		y += 9;
		graphics.drawImage(img, x, y, 0);

		if (loadCount != 0) {
			final Image loadingImg = unlocked ? smallImages[id] : images[id];
			for (int i = 25; --i >= 0;) {
				int offsetY = (loadCount * 2) - 16
						+ ((Util.sine[((loadCount * 13) + (i * 10)) & 0xFF]
								* 4 / 127) + (Util.sine[(i * 28) & 0xFF] * 7 / 127));
				graphics.setClip(x + i, y + offsetY, 1, 56);
				graphics.drawImage(loadingImg, x, y, 0);
			}
			// Restores the full 128x160 clip for the drawing that follows.
			graphics.setClip(0, 0, 128, 160);
		}

	}

	/**
	 * Rebuilds the header each frame: it copies the matching part of the board background (offset
	 * -5,-8 against the blit at 5,8), then centres the coin card with scrollOffset added during
	 * the countdown.
	 */
	public static final void drawHeader(Graphics g) {
		headerGraphics.setClip(0, 0, 118, 20);
		headerGraphics.drawImage(images[7], -5, -8, 0);
		GameCanvas.instance.drawCardWithValue(headerGraphics, 118 / 2, 10, GameCanvas.coins
				+ scrollOffset);
		g.drawImage(headerImage, 5, 8, 0);
	}

	/**
	 * Centres a decimal number in width x using 5-pixel glyphs on a 6-pixel pitch from the strip
	 * images[11], where glyph 10 is the minus sign. When the first digit appears, mul equals the
	 * number of characters left, which sets the start (x - (mul*6 - 1)) / 2.
	 */
	private static void drawNumber(Graphics g, int number, int x, int y) {
		boolean hasNeg = (number < 0);
		if (hasNeg) {
			number *= -1;
		}

		int numLength = -1;
		int place = 1000000000;
		int mul = (hasNeg ? 11 : 10);
		while (place != 0) {
			int num = number / place;

			// num still includes the higher digits, so leading zeros are skipped while inner zeros
			// print; place 1 forces a lone 0 to print.
			if ((num != 0) || (place == 1)) {
				if (numLength < 0) {
					numLength = (x - ((mul * 6) - 1)) >> 1;
				}
				g.setClip(numLength, y, 5, 10);
				// Clipping to one 5-pixel cell and shifting the strip by -5 per glyph shows just
				// that glyph.
				g.drawImage(images[11], numLength
						+ ((hasNeg ? 10 : (num % 10)) * -5), y, 0);
				numLength += 6;
				if (hasNeg) {
					// minus sign drawn, the same digit follows
					hasNeg = false;
					continue;
				}
			}

			mul--;
			place /= 10;
		}
	}

	/**
	 * In animated states any key zeroes timer to skip to the end. In select mode it moves the
	 * cursor over the seven positions -1 to 5 or acts on FIRE. While panning it sets velocities,
	 * leaves, or switches pictures.
	 */
	public static final void keyPressed(final int keyCode) {
		switch (state) {
		case 1: // scroll
			timer = 0; // finish scrolling
			break;

		case 2: // drop
		case 5:// eject
			timer = 0;// finish drop/eject
			break;

		case 0: // select mode

			switch (keyCode) {
			case Canvas.UP:
				// Rows are 0-2 and 3-5; up from the top row goes to the exit icon, and up from the
				// icon wraps to the bottom row.
				switch (selected) {
				case 3:
				case 4:
				case 5:
					selected -= 3;
					break;
				case 0:
				case 1:
				case 2:
					selected = -1;
					break;
				case -1:
					selected = 3;
					break;
				}
				break;

			case Canvas.LEFT:
				// Together the two steps move back one place round the cycle -1 to 5: from 0 the
				// first gives 5 and the second gives -1.
				selected = ((selected + 6) % 7) - 1;
				selected = ((selected + 2) % 7) - 1;
				break;

			case Canvas.DOWN:
				switch (selected) {
				case 3:
				case 4:
				case 5:
					selected = -1;
					break;
				case 0:
				case 1:
				case 2:
					selected += 3;
					break;
				case -1:
					selected = 0;
					break;
				}
				break;

			case Canvas.RIGHT:
				// Steps forward round -1 to 5, so 5 wraps to the exit icon.
				selected = ((selected + 2) % 7) - 1;
				break;

			case Canvas.FIRE:
				// FIRE on the exit icon drops the images before leaving for the menu or for canvas
				// state 4, as returnToTitle says.
				if (selected < 0) {
					clearImages();
					if (returnToTitle) {
						MenuRenderer.show(MenuData.screens[MenuData.HEADER_MENU],
								1);
					} else {
						GameCanvas.instance.setState(4);

					}
				} else {
					// An owned slot 5 switches the canvas to state 24 and other owned slots drop
					// into their picture; a locked slot 0 to 4 is bought only when the coins cover
					// its price, which starts the 40-frame countdown.
					if ((unlocked & (1 << selected)) != 0) {// is unlocked?
						if (selected == 5) {
							GameCanvas.instance.setState(24);
						} else {
							startDrop();
						}
					} else if ((selected < 5)
							&& (GameCanvas.coins >= COSTS[selected])) {// can
						// pay?
						GameCanvas.coins -= COSTS[selected];
						GameCanvas.instance.renderCard(GameCanvas.coins);

						state = 1;

						timer = 40;
						unlocked |= 1 << selected;
						// Buying the last of slots 0 to 4 also unlocks slot 5, which cannot be
						// bought.
						if ((~unlocked & 0x1F) == 0) {
							unlocked |= 1 << 5;
						}
					}
				}
				break;

			// Key code 13 leaves the same way as FIRE on the exit icon, but uses the one-argument
			// MenuRenderer.show.
			case 13:
				clearImages();
				if (returnToTitle) {
					MenuRenderer.show(MenuData.screens[MenuData.HEADER_MENU]);
				} else {
					GameCanvas.instance.setState(4);
				}
				break;
			}
			break;

		case 3:// cubicle mode
			boolean changeSlot = false;
			int diff = 0;

			// speed 0 means no key is held, so the first press starts the acceleration from 1.
			if (speed == 0) {
				++speed;
			}

			switch (keyCode) {
			case Canvas.UP:
				velocityY = -1;
				break;

			case Canvas.DOWN:
				velocityY = 1;
				break;

			case Canvas.LEFT:
				velocityX = -1;
				break;

			case Canvas.RIGHT:
				velocityX = 1;
				break;

			case Canvas.FIRE:
			// Leaving restores the board background freed by the picture load, then state 5 lifts
			// the curtain over 25 frames.
			case 13:
				picture = null;
				images[7] = PackReader
						.getShared(0);
				timer = 25;
				state = 5;
				break;

			case Canvas.GAME_A:
				changeSlot = true;
				diff = 4;
				break;

			case Canvas.GAME_B:
				changeSlot = true;
				diff = 1;
				break;
			}

			// GAME_A adds 4 and GAME_B adds 1 modulo 5, that is the previous or next slot, trying
			// up to six times for an owned one. For example, with selected 2 and slots 0 and 2
			// owned, GAME_B tries 3, 4, then 0. Slot 5 is never reached, and with no other owned
			// slot the search returns to selected and nothing happens.
			if (changeSlot) {
				int newSlot = selected;
				for (int i = 6; --i >= 0;) {
					newSlot += diff;
					newSlot %= 5;
					if ((unlocked & (1 << newSlot)) != 0) {
						break;
					}
				}

				if (selected != newSlot) {
					selected = newSlot;
					// timer 1 gives one blank frame in state 4 before the new picture loads.
					timer = 1;
					state = 4;
				}
			}
			break;
		}
	}

	public static final void reset() {
		unlocked = selected = 0;
	}

	/**
	 * Writes three bytes that load must read back in the same order.
	 */
	public static final void save(DataOutputStream dos) throws Exception {
		dos
				.writeByte(MenuData.selectedOption);
		dos.writeByte(selected);
		dos.writeByte(unlocked);
	}

	public static final void load(DataInputStream dis) throws Exception {
		MenuData.selectedOption = dis.readUnsignedByte();
		// Read signed so that a saved -1 returns as the exit icon; the mask is read unsigned.
		selected = dis.readByte();
		unlocked = dis.readUnsignedByte();
	}

	/**
	 * Stops the released axis and resets speed only when the other axis is idle too, so a held
	 * diagonal keeps its acceleration.
	 */
	public static final void keyReleased(int keyCode) {
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.DOWN:
			if (velocityX == 0) {
				speed = 0;
			}
			velocityY = 0;
			break;

		case Canvas.LEFT:
		case Canvas.RIGHT:
			if (velocityY == 0) {
				speed = 0;
			}
			velocityX = 0;
			break;
		}
	}
}
