package com.opera;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.Test;

public class AppletContextTest {
	@Test
	public void givesAppletsTheBrowsersServices() throws Exception {
		Path folder = Files.createTempDirectory("page");
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("dot.png").toFile());
		Host.jar(folder.resolve("probe.jar"), "Probe.class", "Probe$1.class", "dot.png");
		Files.delete(folder.resolve("dot.png"));
		Host.open(folder, "<applet code=\"Probe\" archive=\"probe.jar\" name=\"alpha\"></applet>"
				+ "<applet code=\"Probe\" archive=\"probe.jar\"><param name=\"services\" value=\"\"></applet>");
		Host.expect("status: applet alpha true applets 2");
		Host.expect("document: " + folder.toUri().toURL() + "next.html _blank");
		Host.expect("status: image 2x3");
		Host.run("close", "closed: .*");
	}
}
