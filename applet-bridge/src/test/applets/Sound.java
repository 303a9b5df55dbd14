import java.applet.Applet;
import java.applet.AudioClip;

/** Test applet: plays a clip from its code base, and asks for it a second time. */
public class Sound extends Applet {
	public void start() {
		AudioClip clip = getAudioClip(getCodeBase(), "tone.wav");
		clip.play();
		// True only when the context returns the same clip for the same URL.
		showStatus("clip " + (clip == getAudioClip(getCodeBase(), "tone.wav")));
	}
}
