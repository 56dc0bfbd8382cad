package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one music resource at a time, looped. Without a sound device the
 * game goes on silently; the problem is reported once.
 */
public final class MusicPlayer {

	private Player player;

	/** The track the game plays now, also while the music is off */
	private String current;

	private boolean on = true;

	/**
	 * Static, so the first failure is printed once for all instances.
	 */
	private static boolean reported;

	/**
	 * Starts the named MIDI resource, replacing the current track; while the
	 * music is turned off it only notes the track.
	 */
	public final void play(String name) {
		// Only a running player skips the restart; after a failure or while off, the same name is
		// tried again.
		if (name.equals(this.current) && this.player != null) {
			return;
		}
		stop();
		// Noted before the on check, so resume() and setOn(true) can start it later.
		this.current = name;
		if (!this.on) {
			return;
		}
		try {
			InputStream in = MusicPlayer.class.getResourceAsStream("/" + name);
			this.player = Manager.createPlayer(in, "audio/midi");
			// -1 loops the track indefinitely.
			this.player.setLoopCount(-1);
			this.player.start();
		} catch (Exception e) {
			// Releases a player that was created but did not start, so resume() finds none and can
			// retry.
			stop();
			if (!reported) {
				reported = true;
				System.out.println("No music: " + e);
			}
		}
	}

	/** Stops the track; resume() starts it again. */
	public final void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}

	/** Starts the last track again (the music was turned back on). */
	public final void resume() {
		if (this.current != null && this.player == null) {
			play(this.current);
		}
	}

	public final boolean isOn() {
		return this.on;
	}

	/** Turns the music off, or on with the track the game plays now. */
	public final void setOn(boolean on) {
		this.on = on;
		if (on) {
			resume();
		} else {
			stop();
		}
	}
}
