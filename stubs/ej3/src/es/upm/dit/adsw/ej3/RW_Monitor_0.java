// Stand-in for the student's class RW_Monitor_0: the readers/writers monitor the exercise asks for.
package es.upm.dit.adsw.ej3;

public abstract class RW_Monitor_0 {
	public abstract void openReading();

	public abstract void closeReading();

	public abstract void openWriting();

	public abstract void closeWriting();

	public abstract int getNReadersIn();

	public abstract int getNWritersIn();
}
