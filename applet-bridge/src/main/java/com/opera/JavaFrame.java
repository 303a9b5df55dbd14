package com.opera;

import java.awt.Frame;

/**
 * A JavaFrame for reparenting into Opera's window.  Will make the 
 * JavaFrame visible.
 */
public class JavaFrame extends Frame {
    public JavaFrame(int parentId) {
        // The title only records parentId; nothing here uses it otherwise.
        super("Opera will reparent me into " + parentId);
        setVisible(true);
    }
}
