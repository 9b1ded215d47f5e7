import static org.junit.Assert.fail;

/**
 * Opens reading then writing on the same monitor; the second call must block.
 */
class ReadThenWriteRunnable implements Runnable {
	final ReadWriteMonitorScenarioTest outer;

	ReadThenWriteRunnable(ReadWriteMonitorScenarioTest test) {
		outer = test;
	}

	@Override
	public void run() {
		outer.monitor.openReading();
		outer.monitor.openWriting();
		fail("reading -> writing");
	}
}
