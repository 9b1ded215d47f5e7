import static org.junit.Assert.fail;

/**
 * Opens writing twice on the same monitor; the second call must block.
 */
class WriteThenWriteRunnable implements Runnable {
	final ReadWriteMonitorScenarioTest outer;

	WriteThenWriteRunnable(ReadWriteMonitorScenarioTest test) {
		outer = test;
	}

	@Override
	public void run() {
		outer.monitor.openWriting();
		outer.monitor.openWriting();
		fail("writing -> writing");
	}
}
