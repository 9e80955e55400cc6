/*
 * Wraps a realized MIDI player loaded from a resource; failures to start or stop are ignored.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//MIDI 音乐播放
public final class Sound {
	Player player;

	Sound(String path) {
		try {
			// If creation fails, player stays null and the setter calls below throw.
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
		} catch (Exception e) {
		}
	}

	void setLoopCount(int count) {
		player.setLoopCount(count);
	}

	void setVolume(int level) {
		((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
	}

	void play() {
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}
}
