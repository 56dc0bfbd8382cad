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

	private String current;

	private static boolean reported;

	/** Starts the named MIDI resource, replacing the current track. */
	public final void play(String name) {
		if (name.equals(this.current) && this.player != null) {
			return;
		}
		stop();
		try {
			InputStream in = MusicPlayer.class.getResourceAsStream("/" + name);
			this.player = Manager.createPlayer(in, "audio/midi");
			this.player.setLoopCount(-1);
			this.player.start();
			this.current = name;
		} catch (Exception e) {
			this.player = null;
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
}
