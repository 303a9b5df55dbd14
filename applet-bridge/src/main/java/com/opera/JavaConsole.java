/*
 * An AWT frame that sends System.out and System.err through one PrintStream built on a read-only
 * text area, so all later console output of the process lands there. Key presses in the text area
 * or on the Clear button run single-letter commands: clear, finalize, collect garbage, help, list
 * or clear cached class loaders, show memory, and dump threads. The Clear button and the 'c' key
 * share the same path: empty the area, then reprint the header. Closing the window only disposes
 * the frame.
 */
package com.opera;

import java.awt.Button;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.PrintStream;

/**
* Console frame that redirects System.out and System.err into a text area.
*/
class JavaConsole extends Frame implements WindowListener, ActionListener, KeyListener {

  private TextArea outputArea;

  private Button clearButton;

  JavaConsole() {
    super("Opera Java console");

    outputArea = new TextArea();
    add(outputArea);
    clearButton = new Button("Clear");
    clearButton.addActionListener(this);
    add("South", clearButton);
    pack();	
    outputArea.setVisible(true);
    outputArea.setEditable(false);
    setSize(300, 250);
    // Both standard streams get the same PrintStream, so output from any thread after this point
    // goes to the text area, and the previous streams are not kept.
    PrintStream stream = new PrintStream( new ConsoleOStream( outputArea ) );
    System.setOut(stream);
    System.setErr(stream);
    addWindowListener(this);
    // Listening on both the area and the button lets the commands work whichever of the two has
    // keyboard focus.
    outputArea.addKeyListener(this);
    clearButton.addKeyListener(this);
    printInfo();
  }


  public void keyTyped(KeyEvent ev) {}

  public void keyPressed(KeyEvent ev) {
    // Any held modifier such as Shift or Ctrl cancels the command, so only bare letter keys act;
    // Ctrl+C, for example, does nothing here.
    if (ev.getModifiers()!=0) { return; }
    switch (ev.getKeyCode()) {
      case KeyEvent.VK_C:
        // setText(null) empties the area, and the header is printed again so the help hint stays
        // visible.
        outputArea.setText(null);
        printInfo();
        break;
      case KeyEvent.VK_F:
        System.out.print("Running finalization ... ");
        System.runFinalization();
        System.out.println("finished.");
        break;
      case KeyEvent.VK_G:
        System.out.print("Running garbage collection ... ");
        System.gc();
        System.out.println("finished.");
        break;
      case KeyEvent.VK_H:
        printHelp();
        break;
      case KeyEvent.VK_L:
        AppletPanel.printClassLoaders();
        break;
      case KeyEvent.VK_M:
        // Integer division truncates to whole kilobytes; for example, 1,500,000 free bytes prints
        // as 1464K.
        long freeMem = Runtime.getRuntime().freeMemory()/1024;
        long totMem = Runtime.getRuntime().totalMemory()/1024;
        System.out.println("Total memory: "+totMem+"K  Free memory: "+freeMem+"K");
        break;
      case KeyEvent.VK_T:
        StringBuffer b = new StringBuffer();
        b.append("Dump thread list ...\n");
        // Only the group of the thread handling this key event and its subgroups are walked, not
        // every group in the VM.
        dumpThreadGroup(Thread.currentThread().getThreadGroup(), b);
        b.append("Done.");
        System.out.println(b.toString());
        break;
      case KeyEvent.VK_X:
        AppletPanel.clearClassLoaderCache();
        break;
      default:
        break;
    }
  }

  private void printInfo() {
    System.out.println("-- Opera Java Console --\n");
    System.out.println("Java vendor: "+System.getProperty("java.vendor"));
    System.out.println("Java version: "+System.getProperty("java.version"));
    System.out.println("\ntype 'h' for help\n\n--");
  }

  private void printHelp() {
    System.out.println("\nCommands:\n----------------------------------------");
    System.out.println("c - clear console");
    System.out.println("f - run finalization");
    System.out.println("g - run garbage collection");
    System.out.println("h - help");
    System.out.println("l - list cached classloaders");
    System.out.println("m - memory usage");
    System.out.println("t - dump threads");
    System.out.println("x - clear classloader cache\n");
  }

  public void keyReleased(KeyEvent ev) {}

  public void windowActivated(WindowEvent e) {}

  public void windowClosed(WindowEvent e) {}

  public void windowClosing(WindowEvent e) {
    dispose();
  }

  public void windowDeactivated(WindowEvent e) {}

  public void windowDeiconified(WindowEvent e) {}

  public void windowIconified(WindowEvent e) {}

  public void windowOpened(WindowEvent e) {}

  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    if (source == clearButton) {
      // clear the output area
      outputArea.setText(null);
      printInfo();
    }
  }

  private void dumpThreadGroup(ThreadGroup tg, StringBuffer b) {
    if (tg != null) {

      try {
        // prune off any empty groups
        if (tg.activeCount() == 0 && tg.activeGroupCount() == 0 && !tg.isDestroyed()) {
          tg.destroy();
        }
      } catch (Throwable ignore) {}   

      b.append("Group "+tg.getName());
      b.append(",ac="+tg.activeCount());
      b.append(",agc="+tg.activeGroupCount());
      b.append(",pri="+tg.getMaxPriority());
      if (tg.isDestroyed()) { b.append(",destoyed"); }
      if (tg.isDaemon()) { b.append(",daemon"); }
      b.append("\n");

      // enumerate fills at most 1000 slots and silently drops the rest, and unused slots stay
      // null, hence the null checks below.
      Thread[] til = new Thread[1000];
      tg.enumerate(til, false);
      for (int i=0; i<til.length; i++) {
        if (til[i]!=null) {
          b.append("    "); // indent
          b.append(til[i].getName()); b.append(",");
          b.append(til[i].getPriority());
          if (til[i].isAlive()) { b.append(",alive"); } else { b.append(",not alive"); }
          if (til[i].isDaemon()) { b.append(",daemon"); }
          if (til[i].isInterrupted()) { b.append(",interrupted"); }
          b.append("\n");
        }
      }

      ThreadGroup[] tgl = new ThreadGroup[1000];
      // Non-recursive enumeration returns direct subgroups only, and the recursive call descends
      // further, so each group is printed once.
      tg.enumerate(tgl, false);
      for (int i=0; i<tgl.length; i++) {
        if (tgl[i]!=null) {
          dumpThreadGroup(tgl[i], b);
        }
      }
    }
  }
}
