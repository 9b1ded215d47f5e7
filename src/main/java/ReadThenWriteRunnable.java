/*
 * Takes the monitor for reading, then for writing; reaching fail means the writing request did not
 * block.
 */
import static org.junit.Assert.fail;

class ReadThenWriteRunnable implements Runnable {
	final ReadWriteMonitorScenarioTest test;

	ReadThenWriteRunnable(ReadWriteMonitorScenarioTest test) {
		this.test = test;
	}

	@Override
	public void run() {
		test.monitor.openReading();
		test.monitor.openWriting();
		fail("reading -> writing");
	}
}
