/*
 * Starts the replacement server when a test run starts (surefire's listener); it ends with the run.
 */
package together.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		ReplacementServer.start();
	}
}
