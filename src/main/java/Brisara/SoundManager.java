/*
 * Manages a growable pool of MIDP media players, one slot per sound id, backed by five parallel
 * static arrays that share that index. A sound is loaded into the first free slot, growing the
 * pool if none is free. It is then played or stopped by id and freed by releaseSound or
 * releaseAll. The one constructed instance is registered as listener on each player. Its
 * playerUpdate callback changes the same per-slot state when playback ends or the audio device
 * comes and goes.
 */
package Brisara;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
	public SoundManager() {
		// createPlayer registers this stored instance on each new player, so it must be
		// constructed before any sound is loaded.
		thisInstance = this;
		new String("no error");
	}

	public static void setEnabled(boolean e) {
		SoundManager.enabled = e;
	}

	public static boolean isEnabled() {
		return SoundManager.enabled;
	}

	/**
	 * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0. The value is stored only when not
	 * muted, but it is still applied to every player that is not closed, and the clamped value is
	 * returned.
	 */
	public static int setVolume(int newVolume) {
		if (newVolume > 100) {
			newVolume = 100;
		}
		if (newVolume < 0) {
			newVolume = 0;
		}
		if (!muted)
			volume = newVolume;

		for (int i = 0; i < SoundManager.playerCount; i++) {
			if (players[i] != null) {
				if (players[i].getState()
						!= Player.CLOSED) {
					SoundManager.volumeControl =
							(VolumeControl) players[i].getControl(
									"VolumeControl");
					SoundManager.volumeControl
							.setLevel(Math.max(newVolume, 0));
				}
			}
		}
		return newVolume;
	}

	public static void setVibrationEnabled(boolean vibration) {
		vibrationEnabled = vibration;
	}

	/**
	 * Returns 0 without vibrating when vibration is disabled, else 1 after asking the display to
	 * vibrate.
	 */
	public static int vibrate(int duration) { //plays for duration

		if (!vibrationEnabled) {
			return 0;
		}
		Display.getDisplay(MainMidlet.midlet).vibrate(duration);
		return 1;
	}

	/**
	 * Counts down one unit per tick while active, then clamps at zero and switches itself off.
	 */
	private static void updateCountdown() {
		if (SoundManager.countdownActive) {
			if (SoundManager.countdown <= 0L) {
				SoundManager.countdown = 0L;
				SoundManager.countdownActive = false;
			} else {
				SoundManager.countdown -= 1L;
			}
		}
	}

	public static void tick() {
		updateCountdown();
	}

	public final void playerUpdate(Player player, String event, Object eventData) { //kind of like the notification from the midi player
		// If the player is not found in the pool, sid stays 0, so slot 0's state is used.
		int sid = 0;
		// releaseAll may have cleared players before this player's last events arrive.
		Player[] slots = players;
		for (int i = 0; slots != null && i < slots.length; i++) {
			if (slots[i] == player) {
				sid = i;
			}
		}

		try {
			if (event.equals("endOfMedia")) {
				if (player.getState()
						!= Player.CLOSED) {
					// A looping player keeps playState 1; a one-shot sound drops to 0 when its
					// media ends.
					if (SoundManager.loopFlags[sid]) {
						return;
					}
					SoundManager.playStates[sid] = 0;
					return;
				}
			} else {
				if (event.equals("deviceUnavailable")) {
					if (player.getState()
							!= Player.CLOSED) {
						// The position is saved before stopping so the state of the interrupted
						// sound is kept.
						mediaTimes[sid] =
								player.getMediaTime();
						player.stop();
					}
					return;
				}
				if (
						(event.equals("deviceAvailable"))
								&& (player.getState()
								!= Player.CLOSED)
								&& (playStates[sid] == 1)) { //resuming playing portion of midi after it was paused
					// In MMAPI a loop count of -1 repeats forever and 1 plays once.
					if (loopFlags[sid]) {
						player.setLoopCount(-1);
					} else {
						player.setLoopCount(1);
					}
					player.start();
					return;
				}
			}
		} catch (Exception e) {
			String str = "MADMedia::playerUpdate: " + e.getMessage();
		}
	}

	/**
	 * Returns 1 after building the arrays, or 0 if the pool already exists. New slots start with
	 * no player, playState 0, looping off, media time 0 and start time -1.
	 */
	public static int initPlayers(int tracks) {//only start the media player once.
		if (playerCount != 0) {//numbers of tracks
			return 0;
		}
		SoundManager.playerCount = tracks;
		if ((SoundManager.players != null) && (SoundManager.players.length > 0)) {
			return 0;
		}
		SoundManager.players = new Player[SoundManager.playerCount];
		for (int i = 0; i < SoundManager.playerCount; i++) {
			SoundManager.players[i] = null;
		}
		SoundManager.playStates = new int[SoundManager.playerCount];
		for (int i = 0; i < SoundManager.playerCount; i++) {
			SoundManager.playStates[i] = 0;
		}
		SoundManager.loopFlags = new boolean[SoundManager.playerCount];
		for (int i = 0; i < SoundManager.playerCount; i++) {
			SoundManager.loopFlags[i] = false;
		}
		SoundManager.mediaTimes = new long[SoundManager.playerCount];
		for (int i = 0; i < SoundManager.playerCount; i++) {
			SoundManager.mediaTimes[i] = 0L;
		}
		SoundManager.startTimes = new long[SoundManager.playerCount];
		for (int i = 0; i < SoundManager.playerCount; i++) {
			SoundManager.startTimes[i] = -1L;
		}
		return 1;
	}

	/**
	 * Widens every parallel array by one slot, copying old entries. For example, with 3 slots the
	 * count becomes 4, indexes 0..2 are copied and index 3 gets the empty defaults. An empty pool
	 * is built by initPlayers(1).
	 */
	private static void growPlayers() {
		if (SoundManager.playerCount == 0) {
			SoundManager.initPlayers(1);
			return;
		}
		SoundManager.playerCount += 1;

		boolean[] loopFlags_dup = new boolean[SoundManager.playerCount];
		long[] mediaTimes_dup = new long[SoundManager.playerCount];
		long[] startTimes_dup = new long[SoundManager.playerCount];
		int[] playStates_dup = new int[SoundManager.playerCount];
		Player[] players_dup = new Player[SoundManager.playerCount];
		int i;
		for (i = 0; i < SoundManager.playerCount - 1; i++) {
			players_dup[i] = SoundManager.players[i];
			playStates_dup[i] = SoundManager.playStates[i];
			loopFlags_dup[i] = SoundManager.loopFlags[i];
			mediaTimes_dup[i] = SoundManager.mediaTimes[i];
			startTimes_dup[i] = SoundManager.startTimes[i];
		}
		players_dup[i] = null;
		loopFlags_dup[i] = false;
		mediaTimes_dup[i] = 0L;
		startTimes_dup[i] = -1L;
		playStates_dup[i] = 0;
		players = null;
		playStates = null;
		loopFlags = null;
		mediaTimes = null;
		startTimes = null;
		SoundManager.players = players_dup;
		SoundManager.loopFlags = loopFlags_dup;
		SoundManager.mediaTimes = mediaTimes_dup;
		SoundManager.startTimes = startTimes_dup;
		SoundManager.playStates = playStates_dup;
	}

	/**
	 * Returns the slot id, or -2 when creating or realizing fails. In that case any partly made
	 * player is closed and its slot is left null for reuse.
	 */
	private static int createPlayer(byte[] sampleData, String mimeType) {
		int id;
		for (id = 0; id < SoundManager.playerCount; id++) {
			if (SoundManager.players[id] == null) {
				break;
			}
		}
		// No null slot was found, so the slot just past the old end is created by growing.
		if (id == SoundManager.playerCount) {
			growPlayers();
		}
		try {
			SoundManager.players[id] = Manager.createPlayer(
					new ByteArrayInputStream(sampleData), mimeType);
			SoundManager.players[id].realize();
			SoundManager.volumeControl =
					(VolumeControl) SoundManager.players[id].getControl(
							"VolumeControl");
			// New players take the current volume and mute setting. volumeControl is overwritten
			// with each player's control.
			SoundManager.volumeControl.setLevel(volume);
			SoundManager.volumeControl.setMute(muted);
			SoundManager.players[id].addPlayerListener(SoundManager.thisInstance);
		} catch (Exception e) {
			String str = "MADMedia::loadSound -- " + e.toString() + ": " +
					e.getMessage();

			if (SoundManager.players[id] != null) {
				SoundManager.players[id].close();
			}
			SoundManager.players[id] = null;
			return -2;
		}
		return id;
	}

	private static int loadSoundResource(int dataId, String sampleFormat) {
		int id;
		for (id = 0; id < SoundManager.playerCount; id++) {
			if (SoundManager.players[id] == null) {
				break;
			}
		}
		// Growing here means createPlayer's own search finds the new empty slot instead of growing
		// again.
		if (id == SoundManager.playerCount) {
			growPlayers();
		}
		return createPlayer(ResourceReader.loadBytes(dataId), sampleFormat);
	}

	public static int loadMidi(int sampleId) {
		return loadSoundResource(sampleId, "audio/midi");
	}

	/**
	 * Returns 0 when there is nothing to release, 1 after stop, deallocate and close, or -2 if any
	 * step throws. This includes an id outside the array.
	 */
	public static int releaseSound(int sid) {
		try {
			if (SoundManager.players == null) {
				return 0;
			}
			if (SoundManager.players[sid] == null) {
				return 0;
			}
			SoundManager.players[sid].stop();
			SoundManager.players[sid].deallocate();
			SoundManager.players[sid].close();
			SoundManager.players[sid] = null;

			return 1;
		} catch (Exception e) {
			String str = "MADMedia::releaseSound -- " + e.toString() + ": " +
					e.getMessage();
		}
		return -2;
	}

	public static int releaseAll() {
		int released = 0;
		for (int i = 0; i < SoundManager.playerCount; i++) {
			if (releaseSound(i) == 1) {
				released++;
			}
		}
		// Resetting the count and array lets initPlayers build a fresh pool later.
		SoundManager.playerCount = 0;
		SoundManager.players = null;
		return released;
	}

	/**
	 * Returns -3 when sound is disabled, 0 when the slot has no player, 1 once started, or -2 if
	 * starting fails twice.
	 */
	public static int playLoadedSound(int sid, boolean loop) {
		if (!SoundManager.enabled) {
			return -3;
		}
		SoundManager.loopFlags[sid] = loop;
		try {
			if (SoundManager.players == null) {
				return 0;
			}
			if (SoundManager.players[sid] == null) {
				return 0;
			}
			SoundManager.startTimes[sid] = System.currentTimeMillis();
			SoundManager.mediaTimes[sid] = 0L;
			SoundManager.playStates[sid] = 1;
			// MMAPI rejects setLoopCount on a started player, so the loop count is only set while
			// it is stopped.
			if (
					(SoundManager.players[sid].getState() != Player.STARTED)
							&& (SoundManager.players[sid].getState()
							!= Player.CLOSED)) {
				if (loop) {
					SoundManager.players[sid].setLoopCount(-1);
				} else {
					SoundManager.players[sid].setLoopCount(1);
				}
			}
			SoundManager.players[sid].start();
			return 1;
		} catch (Exception e) {
			String str = "MADMedia::playLoadedSound (" + sid + ") -- " +
					e.toString() + ": " + e.getMessage();
			try {
				// On failure every other player is deallocated to free device resources, then this
				// one is started once more.
				for (int i = 0; i < SoundManager.playerCount; i++) {
					if ((i != sid) && (SoundManager.players[i] != null)) {
						SoundManager.players[i].deallocate();
					}
				}
				SoundManager.players[sid].start();
				return 1;
			} catch (Exception ex) {
			}
		}
		return -2;
	}

	/**
	 * Stops the sound and rewinds it to position 0. Return codes match playLoadedSound.
	 */
	public static int stopLoadedSound(int sid) {
		if (!SoundManager.enabled) {
			return -3;
		}
		try {
			if (SoundManager.players == null) {
				return 0;
			}
			if (SoundManager.players[sid] == null) {
				return 0;
			}
			SoundManager.startTimes[sid] = -1L;
			SoundManager.mediaTimes[sid] = 0L;
			SoundManager.playStates[sid] = 0;
			SoundManager.players[sid].stop();
			// setMediaTime is not allowed on an unrealized player, so the rewind is skipped in
			// that state.
			if (SoundManager.players[sid].getState()
					!= Player.UNREALIZED) {
				SoundManager.players[sid].setMediaTime(
						SoundManager.mediaTimes[sid]);
			}
			return 1;
		} catch (Exception e) {
			String str = "MADMedia::stopLoadedSound (" + sid + ") -- " +
					e.toString() + ": " + e.getMessage();
		}
		return -2;
	}

	/**
	 * Maps a slot to a small code. It gives 5 for no player or an id past the pool, 3 when started
	 * with playState 3, and 1 for any other started player. It gives 4 when closed and 0
	 * otherwise.
	 */
	public static int getSoundState(int sid) {
		if (sid >= SoundManager.playerCount) {
			return 5;
		}
		if (SoundManager.players[sid] == null) {
			return 5;
		}
		if (SoundManager.players[sid].getState() == Player.STARTED) {
			if (SoundManager.playStates[sid] == 3) {
				return 3;
			}
			return 1;
		}
		if (SoundManager.players[sid].getState()
				== Player.CLOSED) {
			return 4;
		}
		return 0;
	}

	private static SoundManager thisInstance;
	private static boolean enabled = true;
	private static boolean vibrationEnabled = true;
	private static long countdown = 0L;
	private static boolean countdownActive = false;
	/**
	 * Master volume in 0..100 that setVolume applies to every open player and createPlayer gives
	 * to each new one.
	 */
	public static int volume = 50;
	private static boolean muted = false;
	private static VolumeControl volumeControl;
	private static int playerCount = 0;
	/**
	 * Per-slot state: 1 is set when playback starts, 0 on stop or when a non-looping sound ends.
	 */
	private static int[] playStates;
	private static boolean[] loopFlags;
	private static long[] mediaTimes;
	private static long[] startTimes;
	private static Player[] players = null;
}
