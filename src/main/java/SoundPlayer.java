/*
 * Plays one MIDI clip at a time out of 17 through the Mobile Media API. load reads each clip as an
 * unsigned-short length followed by its bytes, then builds a realized Player and its
 * VolumeControl. play stops the current clip and starts the requested one, stop halts it, and
 * release closes the players. Clip 0 is gated by soundEnabled and rebuilt before each start, the
 * others by musicEnabled.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	private static byte[][] sounds;

	private static ByteArrayInputStream[] streams;

	private static Player[] players;

	private static VolumeControl[] volumes;

	/**
	 * Index of the playing clip, or -1; play(0) returns while 0 is current, so callers may invoke
	 * it every frame.
	 */
	private static int current = -1;

	public static int volume = 50;

	public static boolean soundEnabled = true, musicEnabled = true, paused;

	public static final void load(DataInputStream dis) throws IOException {
		sounds = new byte[17][];
		streams = new ByteArrayInputStream[17];
		players = new Player[17];
		volumes = new VolumeControl[17];

		for (int i = 0; i < 17; i++) {
			sounds[i] = new byte[dis.readUnsignedShort()];
			dis.readFully(sounds[i]);
			// If building or realizing a player fails, that clip keeps a null entry, and a later
			// play of it ends in play's caught exception.
			try {
				players[i] = Manager.createPlayer(
						streams[i] = new ByteArrayInputStream(sounds[i]),
						"audio/midi");
				players[i].realize();
				volumes[i] = (VolumeControl) players[i]
						.getControl("VolumeControl");
			} catch (MediaException m) {
			}

		}
	}

	// closes the player of the given sound and rebuilds it from its stored data
	private static final void createPlayer(int id) {
		try {
			if (players[id] != null) {
				players[id].close();
			}
			players[id] = Manager.createPlayer(new ByteArrayInputStream(
					sounds[id]), "audio/midi");
			players[id].realize();
			volumes[id] = (VolumeControl) players[id]
					.getControl("VolumeControl");
		} catch (Exception e) {
		}
	}

	public static final void play(int id) {
		if (sounds == null) {
			return;
		}

		if ((id == current) && (id == 0)) {
			return;
		}

		if (((id == 0) && !soundEnabled) || ((id != 0) && !musicEnabled)) {
			return;
		}

		try {
			stop();

			if (id == 0) {
				createPlayer(0);
			}

			volumes[current = id].setLevel(volume);
			// Clips 0 and 14 loop forever (-1); every other clip plays once.
			players[current].setLoopCount((id == 0) || (id == 14) ? -1 : 1);
			players[current].prefetch();
			players[current].start();
		} catch (Exception e) {
		}
	}

	public static final void stop() {
		if (sounds == null) {
			return;
		}

		if (current != -1) {
			try {
				players[current].stop();
			} catch (Exception e) {
			}
			// current is cleared even when stopping threw.
			current = -1;
		}
	}

	public static final void release() {
		if (players != null) {
			for (int i = 0; i < 17; i++) {
				if (players[i] != null) {
					players[i].close();
				}
			}
		}
	}

}
