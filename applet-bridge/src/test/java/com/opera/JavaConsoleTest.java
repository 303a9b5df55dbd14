/*
 * Shows the Java console and checks that System.err reaches it. It presses each help key and looks
 * for the text it prints, clears by key and by the Clear button, then hides the console.
 */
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

		// The key at index i must print the text at the same index of shown, so the two arrays
		// stay in step.
		int[] keys = { KeyEvent.VK_H, KeyEvent.VK_M, KeyEvent.VK_T, KeyEvent.VK_L, KeyEvent.VK_F, KeyEvent.VK_G };
		String[] shown = { "x - clear classloader cache", "Total memory: ", "Dump thread list ...", "Classloaders:",
				"Running finalization ... finished.", "Running garbage collection ... finished." };
		for (int i = 0; i < keys.length; i++) {
			Host.press(keys[i]);
			assertTrue(shown[i], Host.consoleText().contains(shown[i]));
		}
		// c clears the earlier output and leaves the help prompt.
		Host.press(KeyEvent.VK_C);
		assertFalse(Host.consoleText().contains("Total memory: "));
		assertTrue(Host.consoleText().contains("type 'h' for help"));

		System.out.println("before the button");
		// The console's second component is taken as the Clear button.
		Button clear = (Button) Host.console().getComponent(1);
		clear.getActionListeners()[0].actionPerformed(new ActionEvent(clear, ActionEvent.ACTION_PERFORMED, "Clear"));
		assertFalse(Host.consoleText().contains("before the button"));

		Host.browser().command("console hide");
		assertFalse(Host.console().isVisible());
	}
}
