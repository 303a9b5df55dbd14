package com.opera;

import java.util.Hashtable;

class PluginContextManager {

    private static Hashtable contexts = new Hashtable();

    /**
     * Gets or creates the context for a pointer. Calling it again with the same pointer revives a
     * zeroed document_ptr.
     */
    static PluginContext getContext(int document_ptr) {
        synchronized (contexts) {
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
            context.cleanup();
            // This removes by the current document_ptr. If the document was already deleted and
            // the pointer zeroed, the original key is not the one removed.
            contexts.remove(new Integer(context.document_ptr));
        }
    }
}
