/*
 * Takes the monitor for writing, then for reading; reaching fail means the reading request did not
 * block.
 */
import static org.junit.Assert.fail;

class WriteThenReadRunnable implements Runnable {
	final ReadWriteMonitorScenarioTest test;

	WriteThenReadRunnable(ReadWriteMonitorScenarioTest test) {
		this.test = test;
	}

	@Override
	public void run() {
		test.monitor.openWriting();
		test.monitor.openReading();
		fail("writing -> reading");
	}
}
