package au.gov.brirovan.wiki.cmSystems.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a process's output or error stream to its end on a thread of its own, 
 * so that a process writing more than a pipe holds is never left blocked.
 */
public class StreamGobbler extends Thread {

	private final InputStream in;

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public StreamGobbler(InputStream in) {
		this.in = in;
		start();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * @return all that was read, once the stream has ended
	 */
	public InputStream getStream() throws InterruptedException {
		join();
		return new ByteArrayInputStream(bytes.toByteArray());
	}

}
