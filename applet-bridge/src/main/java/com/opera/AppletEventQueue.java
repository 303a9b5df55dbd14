/*
 * A synchronized FIFO queue of AppletEvents, where enqueue wakes every thread waiting on the
 * queue's monitor.
 */
package com.opera;

import java.util.LinkedList;

/**
 * Simple thread-safe FIFO queue
 * 
 * @see java.util.LinkedList
 */
class AppletEventQueue
{

	private LinkedList list = new LinkedList();

	AppletEventQueue()
	{
	}

	synchronized void enqueue( AppletEvent obj)
	{
		list.add( obj);
		notifyAll();
	}

	synchronized AppletEvent dequeue()
	{
		// Throws NoSuchElementException when the queue is empty.
		return (AppletEvent) list.removeFirst();
	}

	synchronized boolean isEmpty()
	{
		return (list.size() == 0);
	}

}
