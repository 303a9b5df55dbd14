/*
 * Stand-in for the frame peer of the Mac's Java embedding, with the two methods that com.opera.MacUtil
 * looks up. Its only caller, MacUtil.macAsyncDrawJavaControl, needs Component.getPeer(), which Java 9
 * removed, so nothing runs them here.
 */
package com.apple.mrj.internal.awt.frames;

import java.awt.AWTEvent;
import java.awt.Toolkit;

public class VFramePeer {
	/** Paints the embedded frame at once: here there is no embedding window to paint into. */
	public void embeddingPaintImmediately() {
	}

	/** Posts the event to the event queue. */
	public void postEventForComponent(AWTEvent event) {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
	}
}
