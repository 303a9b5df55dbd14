/*
 * Opens pages built in temporary folders and checks what the applet context gives applets: lookup
 * by name, the applet list, showDocument, images, and audio clips served from a cache. Each test
 * waits for the lines the browser prints, then closes the page.
 */
package com.opera;

import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;

public class AppletContextTest {
	@Test
	public void givesAppletsTheBrowsersServices() throws Exception {
		Path folder = Files.createTempDirectory("page");
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("dot.png").toFile());
		Host.jar(folder.resolve("probe.jar"), "Probe.class", "Probe$1.class", "dot.png");
		// With the loose copy deleted, dot.png can only come from the archive, so a 2x3 image
		// proves resources are found there.
		Files.delete(folder.resolve("dot.png"));
		// Only the second Probe has "services", so only it reports; the first is the alpha it
		// looks for, and two applets are counted.
		Host.open(folder, "<applet code=\"Probe\" archive=\"probe.jar\" name=\"alpha\"></applet>"
				+ "<applet code=\"Probe\" archive=\"probe.jar\"><param name=\"services\" value=\"\"></applet>");
		Host.expect("status: applet alpha true applets 2");
		Host.expect("document: " + folder.toUri().toURL() + "next.html _blank");
		Host.expect("status: image 2x3");
		Host.run("close", "closed: .*");
	}

	@Test
	public void givesAppletsAudioClipsOnceDecoded() throws Exception {
		Path folder = Files.createTempDirectory("page");
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		// 1600 zero bytes of 16-bit mono sound are 800 frames, a tenth of a second at 8000 Hz.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), format, 800),
				AudioFileFormat.Type.WAVE, folder.resolve("tone.wav").toFile());
		Host.jar(folder.resolve("sound.jar"), "Sound.class");
		AppletContext context = AppletContextManager
				.getContext(Host.open(folder, "<applet code=\"Sound\" archive=\"sound.jar\"></applet>"));
		Host.expect("status: clip true");
		// The context's clip for the same URL has its actualClip field set, read through
		// reflection.
		assertNotNull(Host.field(context.getAudioClip(new URL(folder.toUri().toURL(), "tone.wav")), "actualClip"));
		Host.run("close", "closed: .*");
	}
}
