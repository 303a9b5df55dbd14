/*
 * Reads big.bin through the applet's class loader one byte at a time and shows the count and
 * unsigned sum of the bytes. It then posts a small form body to "echo" below the code base and
 * shows the reply. Any exception ends up in a "failed" status line.
 */
import java.applet.Applet;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Test applet: reads a resource through its class loader and posts a body to its codebase. */
public class Fetch extends Applet {
	public void start() {
		try {
			InputStream in = getClass().getResourceAsStream("big.bin");
			long sum = 0;
			int length = 0;
			// read gives 0 to 255, or -1 at the end. For 100000 bytes where byte i is i mod 256,
			// the sum is 390 cycles of 32640 plus 0..159, which is 12742320.
			for (int b; (b = in.read()) >= 0; length++)
				sum += b;
			showStatus("read " + length + " sum " + sum);
			URLConnection post = new URL(getCodeBase(), "echo").openConnection();
			OutputStream out = post.getOutputStream();
			out.write("a=1&b=2".getBytes("UTF-8"));
			byte[] reply = new byte[100];
			showStatus("reply " + new String(reply, 0, post.getInputStream().read(reply, 0, post.getContentLength()), "UTF-8"));
		} catch (Exception e) {
			showStatus("failed " + e);
		}
	}
}
