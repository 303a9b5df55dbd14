/*
 * Finds the embedding applet viewer runtime's classes, fields and methods by reflection, tracks
 * which AppletContext each viewer belongs to, reports whether an applet has finished loading, and
 * posts paint requests to the toolkit thread. initReflection runs its lookups once and fills the
 * shared static handles. Every other method either calls it first or reads handles it fills.
 * newMacApplet and deleteMacApplet are meant as a pair: one takes a reference on the context and
 * the other releases it. Failed lookups leave the handles null, and each caller catches the
 * resulting exception.
 */
package com.opera;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/* package */ class MacUtil {
    
    private static Class jeViewerClass = null;// non-null if initReflection() was successful
    private static Field panelField = null;
    /**
     * Status code read from a static field of the panel class. It stays 0 until initReflection
     * reads it, and macAppletCheckLoadingFinished compares the native panel status against it.
     */
    private static int APPLET_ERROR = 0;
    private static Method isActive = null;
    private static boolean reflectInited = false;
    
    static void initReflection() {
        if (reflectInited) {
            return;
        }
        // The flag is set before the lookups, so a lookup that throws is never retried on later
        // calls. Every handle after the failing step stays null.
        reflectInited = true;
        
        try {
            jeViewerClass = Class.forName("com.apple.mrj.JavaEmbedding.JE_AppletViewer");
            panelField = jeViewerClass.getField("panel");
            Class appletPanelClass = Class.forName("sun.applet.AppletPanel");
            // getInt(null) reads a static field, so no panel instance is needed.
            APPLET_ERROR = appletPanelClass.getField("APPLET_ERROR").getInt(null);
            isActive = appletPanelClass.getMethod("isActive",(Class[]) null);
            Class vFramePeerClass = Class.forName("com.apple.mrj.internal.awt.frames.VFramePeer");
            embeddingPaintImmediately = vFramePeerClass.getMethod("embeddingPaintImmediately", (Class[]) null);
            postEventForComponent = vFramePeerClass.getMethod("postEventForComponent", new Class[] {Class.forName("java.awt.AWTEvent")});
            Class peerEventClass = Class.forName("sun.awt.PeerEvent");
            Class[] parameterTypes = new Class[] {Class.forName("java.lang.Object"), Class.forName("java.lang.Runnable"), long.class};
            // The PeerEvent constructor taking (Object source, Runnable, long) is kept for
            // macAsyncDrawJavaControl, which wraps a paint Runnable in such an event.
            peerEventCons = peerEventClass.getConstructor(parameterTypes);
        } catch (Exception e) {
            // this should not happen
            e.printStackTrace(System.err);
        }
    }
    
    /**
     * Maps a viewer object to the AppletContext it was registered with. Each entry holds one mac
     * reference on its context.
     */
    private static Hashtable appletContextMap = new Hashtable();
    
    /**
     * Find AppletContext for an applet inside a JE_AppletViewer.
     **/
    static AppletContext getAppletContext(Applet a) {
        try {
            initReflection();
            Container c = a.getParent();
            // Walks up the parent chain to the nearest enclosing viewer. If reflection failed,
            // jeViewerClass is null, and the NullPointerException ends in the catch below.
            while (c != null && !jeViewerClass.isInstance(c)) {
                c = c.getParent();
            }
            if (c == null) {
                return null;
            }
            // Also null when the viewer was never registered through newMacApplet.
            return (AppletContext) appletContextMap.get(c);
        } catch (Exception e) {
            return null;
        }
    }
    
    static void newMacApplet(Object viewer, int contextId) {
        AppletContext context = AppletContextManager.getContext(contextId);
        context.incRefMac();
        // A second registration of the same viewer increments the count again, but the map keeps a
        // single entry, so one deleteMacApplet releases only one of them.
        appletContextMap.put(viewer, context);
        
    }
    
    static void deleteMacApplet(Object viewer) {
        // An unknown viewer, or one already deleted, yields null, so nothing is decremented.
        AppletContext context = (AppletContext)appletContextMap.remove(viewer);
        if(context != null) {
            context.decRefMac();
        }
    }
    
    static boolean macAppletCheckLoadingFinished(Object jeViewer) {
        try
        {
            initReflection();
            // Loading counts as finished once the panel is active or its native status equals
            // APPLET_ERROR. The || skips the native call whenever the panel is already active.
            return ((Boolean) isActive.invoke(panelField.get(jeViewer), (Object[]) null)).booleanValue()
            || getPanelStatus(panelField.get(jeViewer)) == APPLET_ERROR;
        }
        catch (Exception e)
        {
            // Any reflection failure reports finished, so a caller polling this does not wait
            // forever.
            return true;
        }
    }
    
    private static native int getPanelStatus(Object appletPanel);
    
    private static Method embeddingPaintImmediately = null;
    private static Constructor peerEventCons = null;
    private static Method postEventForComponent = null;
    
    static class EmbedPaintRunnable implements Runnable
    {
        Object peer;
        public void run()
        {
            try
            {
                if (peer != null) {
                    embeddingPaintImmediately.invoke(peer, (Object[]) null);
                }
            }
            catch (Exception e)
            {
                // this should not happen
                System.err.println("This exception should not have happened:");
                e.printStackTrace(System.err);
            }
        }
        EmbedPaintRunnable(Object peer)
        {
            this.peer = peer;
        }
    }
    
    // Issue paint event on the toolkit thread.
    static void macAsyncDrawJavaControl(Component c) {
        // The component must be a Frame. Any other component throws ClassCastException here,
        // outside the try.
        ComponentPeer peer = ((Frame) c).getPeer();
        if(peer != null) {
            try {
                initReflection();
                Object[] args = new Object[3];
                args[0] = peer;
                args[1] = new EmbedPaintRunnable(peer);
                args[2] = new Long(1);
                // The peer is both the event source and the target of the wrapped
                // EmbedPaintRunnable. When the event is dispatched, the runnable calls
                // embeddingPaintImmediately on that peer.
                Object peerEvent = peerEventCons.newInstance(args);
                Object[] args2 = new Object[1];
                args2[0] = peerEvent;
                // Posting the event returns at once, and the paint itself later runs on the
                // toolkit thread.
                postEventForComponent.invoke(peer, args2);
            } catch (Exception e) {
                // this should not happen
                System.err.println("This exception should not have happened:");
                e.printStackTrace(System.err);
            }
        }
    }
}
