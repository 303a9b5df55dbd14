/*
 * Stand-in for the audio clip factory of the JVM that the program was made for, with the one method
 * that com.opera.J9AudioClip calls. It reads and decodes the clip with javax.sound.sampled; play,
 * loop and stop go to the machine's sound output, or where there is none, print what they would play
 * on the process's standard output (System.out is the program's console by then).
 */
package com.ibm.pvc.applet;

import java.applet.AudioClip;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class AudioClipFactory {
	private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	/** The decoded clip at the URL, or null if it cannot be read. */
	public static AudioClip getAudioClip(URL url) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(url)) {
			AudioFormat format = in.getFormat();
			byte[] data = in.readAllBytes();
			String played = url + ": " + format + ", " + data.length / format.getFrameSize() + " frames";
			return new AudioClip() {
				private Clip clip;

				public void play() {
					start("play", 0);
				}

				public void loop() {
					start("loop", Clip.LOOP_CONTINUOUSLY);
				}

				public synchronized void stop() {
					if (clip != null)
						clip.stop();
					else
						OUT.println("audio stop " + url);
				}

				private synchronized void start(String how, int count) {
					AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
						try {
							if (clip == null) {
								Clip line = AudioSystem.getClip();
								line.open(format, data, 0, data.length);
								clip = line;
							}
							clip.setFramePosition(0);
							clip.loop(count);
						} catch (Exception e) {
							OUT.println("audio " + how + " " + played);
						}
						return null;
					});
				}
			};
		} catch (Exception e) {
			return null;
		}
	}
}
