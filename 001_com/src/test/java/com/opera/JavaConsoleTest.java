package com.opera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import org.junit.Test;

public class JavaConsoleTest {
	@Test
	public void showsOutputAndTakesItsKeys() throws Exception {
		Host.browser().command("console show");
		assertTrue(Host.console().isVisible());
		System.err.println("an error line");
		assertTrue(Host.consoleText().contains("an error line"));

		Host.press(KeyEvent.VK_H);
		assertTrue(Host.consoleText().contains("x - clear classloader cache"));
		Host.press(KeyEvent.VK_M);
		assertTrue(Host.consoleText().contains("Total memory: "));
		Host.press(KeyEvent.VK_T);
		assertTrue(Host.consoleText().contains("Dump thread list ..."));
		Host.press(KeyEvent.VK_L);
		assertTrue(Host.consoleText().contains("Classloaders:"));
		Host.press(KeyEvent.VK_F);
		assertTrue(Host.consoleText().contains("Running finalization ... finished."));
		Host.press(KeyEvent.VK_G);
		assertTrue(Host.consoleText().contains("Running garbage collection ... finished."));
		Host.press(KeyEvent.VK_C);
		assertFalse(Host.consoleText().contains("Total memory: "));
		assertTrue(Host.consoleText().contains("type 'h' for help"));

		System.out.println("before the button");
		Button clear = (Button) Host.console().getComponent(1);
		clear.getActionListeners()[0].actionPerformed(new ActionEvent(clear, ActionEvent.ACTION_PERFORMED, "Clear"));
		assertFalse(Host.consoleText().contains("before the button"));

		Host.browser().command("console hide");
		assertFalse(Host.console().isVisible());
	}
}
