// Stand-in for the Testin crash SDK's callback: told by TestinAgent when an uncaught exception reaches it.
package com.testin.agent;

public interface TestinUncaughtExceptionHandler {
	void testinUncaughtException();
}
