package com.opera;

/**
 * This class is a representation of communication between the AppletPanel and
 * the AppletService thread.
 * 
 * @see com.opera.AppletPanel
 */
class AppletEvent
{

	/**
	 * Both fields are assigned only in the constructor, so events never change afterwards.
	 */
	private int eventId;
	private Object parameter;

	/**
	 * Constructs an events identified with an id.
	 */
	AppletEvent( int id)
	{
		// Events built this way carry a null parameter.
		this( id, null);
	}

	/**
	 * Constructs an event.
	 */
	AppletEvent( int id, Object object)
	{
		eventId = id;
		parameter = object;
	}

	/**
	 * Gets the events id.
	 * <p>
	 * 
	 * @return the events id
	 */
	int getId()
	{
		return eventId;
	}

	/**
	 * Gets an event parameter.
	 * <p>
	 * 
	 * @return the events parameter
	 */
	Object getParameter()
	{
		return parameter;
	}

}
