/*
 * Keeps one PluginContext per document pointer in a static table, creating it on first request and
 * removing it when its last panel is destroyed.
 */
package com.opera;

import java.util.Hashtable;

class PluginContextManager {

    private static Hashtable contexts = new Hashtable();

    static PluginContext getContext(int document_ptr) {
        synchronized (contexts) {
            // Integer keys compare by value, so the same pointer finds the same context. A hit
            // also restores that pointer into the context, undoing a zero left by documentDeleted.
            PluginContext context = (PluginContext) contexts.get(new Integer(document_ptr));
            if (context == null) {
                context = new PluginContext(document_ptr);
                contexts.put(new Integer(document_ptr), context);
            } else {
                context.setDocumentPtr(document_ptr);
            }
            return context;
        }
    }

    static void deleteContext(PluginContext context) {
        synchronized (contexts) {
            // The context releases its loader before it leaves the table, both under the table's
            // lock.
            context.cleanup();
            // Removed by value, as the document_ptr it was put under may be zeroed by now.
            contexts.values().remove(context);
        }
    }
}
