// Stand-in for the student's class RW_Monitor: a correct readers/writers monitor.
package es.upm.dit.adsw.ej3;

/** Readers share the resource; a writer is alone in it. */
public class RW_Monitor extends RW_Monitor_0 {
	private int nReadersIn = 0;
	private int nWritersIn = 0;

	@Override
	public synchronized void openReading() {
		while (nWritersIn > 0)
			waitHere();
		nReadersIn++;
	}

	@Override
	public synchronized void closeReading() {
		if (nReadersIn == 0)
			throw new IllegalStateException("No hay lectores dentro");
		nReadersIn--;
		notifyAll();
	}

	@Override
	public synchronized void openWriting() {
		while (nReadersIn > 0 || nWritersIn > 0)
			waitHere();
		nWritersIn++;
	}

	@Override
	public synchronized void closeWriting() {
		if (nWritersIn == 0)
			throw new IllegalStateException("No hay escritores dentro");
		nWritersIn--;
		notifyAll();
	}

	@Override
	public synchronized int getNReadersIn() {
		return nReadersIn;
	}

	@Override
	public synchronized int getNWritersIn() {
		return nWritersIn;
	}

	private void waitHere() {
		try {
			wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
