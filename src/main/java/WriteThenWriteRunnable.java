/*
 * Takes the monitor for writing twice from one thread; reaching fail means the second request did
 * not block.
 */
import static org.junit.Assert.fail;

class WriteThenWriteRunnable implements Runnable {
	final ReadWriteMonitorScenarioTest test;

	WriteThenWriteRunnable(ReadWriteMonitorScenarioTest test) {
		this.test = test;
	}

	@Override
	public void run() {
		test.monitor.openWriting();
		test.monitor.openWriting();
		fail("writing -> writing");
	}
}
