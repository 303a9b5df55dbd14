/*
 * Carries either a message or any thrown object; toString reports that object when one is set.
 */
package netscape.javascript;

public class JSException extends java.lang.Exception {

	Object exceptionObject;

	public JSException() {
	}

	public JSException(String s) {
		super(s);
	}
	
	public JSException(Object obj) {
		this.exceptionObject = obj;
	}

	public String toString() {
		if(exceptionObject != null)
			return exceptionObject.toString();
		return super.toString();
	}
	
}
