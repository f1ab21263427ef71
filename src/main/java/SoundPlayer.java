/*
 * Plays short sounds kept in memory through the MMAPI. loadSounds() reads every sound from the
 * resource /s. play() then stops whatever is playing and starts a new Player on the chosen clip,
 * and stop() and setVolume() act on that single current player. All state is static, and the
 * shared instance serves only as the player listener.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	private static String[] mimeSubtypes =
	{
		"midi",
		"x-wav",
		"mpeg",
		"amr",
		"amr-wb",
		"basic",
		"x-tone-seq",
		"x-mid",
		"x-smaf"
	}
	;
	private static VolumeControl volumeControl;
	private static byte[][] sounds;
	private static byte[] soundTypes;
	private static Player currentPlayer;
	private static int currentSound = -1;
	private static byte volume = 50;
	public static byte mode = 0;
	private static SoundPlayer instance = new SoundPlayer();


	public static void loadSounds() {
		try {
			int count;

			// Resource layout is one unsigned byte count, then for each sound a type byte indexing
			// mimeSubtypes, an unsigned short length and that many bytes. Any exception ends
			// loading quietly.
			DataInputStream inputStream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/s"));

			sounds = new byte[count = inputStream.readUnsignedByte()][];
			soundTypes = new byte[count];

			for (int i = 0; i < count; i++) {
				soundTypes[i] = inputStream.readByte();
				sounds[i] = new byte[inputStream.readUnsignedShort()];
				MathUtil.readFully(inputStream, sounds[i]);
			}

			inputStream.close();
			return;
		} catch (Exception exception) {
			return;
		}

	}



	public static void play(int soundIndex, int loopCount) {



		// Index -1 with nothing playing returns without touching the player.
		if (soundIndex == -1) {

			if (currentSound == -1) return;

		}


		stop();

		// -1 only stops the current sound
		if (soundIndex == -1) return;


		byte[] soundData = sounds[soundIndex];

		String mimeType = new StringBuffer().append("audio/").append(mimeSubtypes[soundTypes[soundIndex]]).toString();


		InputStream stream = new ByteArrayInputStream(soundData, 0, soundData.length);
		Player player = null;

		try
		{

			player = Manager.createPlayer(stream, mimeType);
			stream.close();
			player.realize();
			player.prefetch();
			player.addPlayerListener(instance);

			// Waits in a busy loop until the player reports PREFETCHED.
			while (player.getState() != Player.PREFETCHED) {

			}

			player.setLoopCount(loopCount);


			// Volume is applied before start and again after it.
			if ((volumeControl = (VolumeControl)player.getControl(
							"VolumeControl")) != null) {

				volumeControl.setLevel(volume);
			}

			player.start();


			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
			currentPlayer = player;
			currentSound = soundIndex;
			return;
		} catch (Exception exception) {
			// On failure the new player is closed, and nothing is recorded as playing because
			// stop() already cleared currentSound.
			if (player != null) player.close();
			return;
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {

	}


	public static void stop() {
		if (currentSound >= 0 && currentPlayer != null) {


			try {
				currentPlayer.stop();
			} catch (Exception exception) {}


			currentPlayer.deallocate();
			currentPlayer.close();
			volumeControl = null;
			currentPlayer = null;
		}
		currentSound = -1;
	}


	public static void setVolume(int volume) {

		SoundPlayer.volume = (byte)volume;


		if (currentPlayer != null && volumeControl != null) {
			volumeControl.setLevel(volume);
		}
	}


	public static byte getVolume() {
		return volume;
	}
}
