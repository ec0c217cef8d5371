package allano.plugin.sdl;

import android.media.MediaPlayer;

// This class is an utility which implements the OnCompletionListener
// interface of the Android SDK; completion is handled natively.

public class MediaPlayerOnCompletionListener
    implements MediaPlayer.OnCompletionListener {

	// Native callback handle, set from native code.
	private long func;

	/**
	 * Forwards completion to native code, which uses the handle in func; func must be set before
	 * playback can complete.
	 */
	public native void onCompletion(MediaPlayer mp);
}
