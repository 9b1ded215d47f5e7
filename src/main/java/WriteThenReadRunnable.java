import static org.junit.Assert.fail;

/**
 * Opens writing then reading on the same monitor; the reading call must block.
 */
class WriteThenReadRunnable implements Runnable {
	final ReadWriteMonitorScenarioTest outer;

	WriteThenReadRunnable(ReadWriteMonitorScenarioTest test) {
		outer = test;
	}

	@Override
	public void run() {
		outer.monitor.openWriting();
		outer.monitor.openReading();
		fail("writing -> reading");
	}
}
