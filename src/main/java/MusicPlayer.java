import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
	
	private boolean enabled = true;
	private byte currentTrack = -1;
	private String[] trackPaths = {"/music/Start.mid", "/music/BGM.mid", "/music/Efft1.mid", "/music/Efft2.mid","/music/GameOver.mid"};
	private Player player = null;
   
	/**
	 * Replaying the current track reuses the prefetched player, so loopCount is ignored then. When
	 * disabled, this call stops playback instead of starting it.
	 */
	public void playTrack(int targetTrack, int loopCount) {
		if(enabled) {
			if(currentTrack == targetTrack)  {
				stopPlayback();
				startPlayback();
			} else {
				// targetTrack indexes trackPaths, so only values 0 to 4 are valid; others throw
				// ArrayIndexOutOfBoundsException here.
				// The track counts as current only once it has loaded, so a failed load is tried
				// again on the next request.
				if(loadTrack(trackPaths[targetTrack], loopCount)) {
					currentTrack = (byte)targetTrack;
				}
				startPlayback();
			}
		} else {
			stopPlayback();
		}
	}

	private void startPlayback() {
		try {
			// If loading failed, player is null and the resulting NullPointerException is caught
			// and printed here.
			player.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean stopPlayback() {
		if(player != null) {
			try {
				player.stop();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}
	
	public boolean releasePlayer() {
		if(player != null) {
			try {
				player.stop();
				player.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			} 
		}
		player = null;
		// With no player left, the next request for any track loads it again.
		currentTrack = -1;
		return true;
	}

	private boolean loadTrack(String trackPath, int loopCount) {
		// The old player is stopped and closed before the new one is created, so at most one
		// player holds the audio device.
		releasePlayer();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(trackPath), "audio/midi");
			player.setLoopCount(loopCount);
			player.prefetch();
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
