/**
 * The lamp strip above the reels. FRAMES[seq] lists {lamp 0..12 or -1 for all, duration in frames,
 * 0 off / 1 tileHalfA / 2 tileHalfB}; an entry takes effect once the durations up to it have
 * passed. FRAME_COUNTS[seq] is the cycle length, and REGIONS[lamp] the lamp's rectangles {x, y, w,
 * h} relative to (15, 1).
 */
public interface AnimationData
{
	// 0 fills left to right, 1 and 5 blink, 2 pulses while idle, 3 fills right to left, 4 swaps.
	int[][][] FRAMES = {
		{ { -1, 0, 0 }, { 0, 1, 1 }, { 1, 1, 1 }, { 2, 1, 1 }, { 3, 1, 1 }, { 4, 1, 1 }, { 5, 1, 1 },
			{ 6, 1, 1 }, { 7, 1, 1 }, { 8, 1, 1 }, { 9, 1, 1 }, { 10, 1, 1 }, { 11, 1, 1 },
			{ 12, 1, 1 }, { -1, 2, 2 } },
		{ { -1, 0, 1 }, { -1, 2, 2 }, { -1, 2, 0 } },
		{ { -1, 0, 1 }, { -1, 4, 0 } },
		{ { -1, 0, 0 }, { 12, 1, 2 }, { 11, 1, 2 }, { 10, 1, 2 }, { 9, 1, 2 }, { 8, 1, 2 },
			{ 7, 1, 2 }, { 6, 1, 2 }, { 5, 1, 2 }, { 4, 1, 2 }, { 3, 1, 2 }, { 2, 1, 2 },
			{ 1, 1, 2 }, { 0, 1, 2 }, { -1, 2, 1 } },
		{ { -1, 0, 1 }, { -1, 3, 2 } },
		{ { -1, 0, 2 }, { -1, 1, 0 }, { -1, 1, 2 }, { -1, 1, 0 } }
	};
	
	/**
	 * Each entry takes effect once the durations up to and including its own have passed, so the
	 * cycle length must exceed their sum for the last entry to be seen. In sequence 1 the
	 * durations 0, 2 and 2 put its states at frames 0, 2 and 4, and 6 leaves the last one 2
	 * frames. In sequence 0 the durations sum to 15, so all lamps show tileHalfB for frames 15 and
	 * 16 before the count wraps.
	 */
	int[] FRAME_COUNTS = { 17, 6, 8, 17, 6, 4 };
	
	// Thirteen lamps of 7 x 18 pixels, 8 pixels apart.
	int[][][] REGIONS = {
		{ { 6, 2, 7, 18 } }, { { 14, 2, 7, 18 } }, { { 22, 2, 7, 18 } }, { { 30, 2, 7, 18 } },
		{ { 38, 2, 7, 18 } }, { { 46, 2, 7, 18 } }, { { 54, 2, 7, 18 } }, { { 62, 2, 7, 18 } },
		{ { 70, 2, 7, 18 } }, { { 78, 2, 7, 18 } }, { { 86, 2, 7, 18 } }, { { 94, 2, 7, 18 } },
		{ { 102, 2, 7, 18 } }
	};
}
