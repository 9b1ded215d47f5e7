// Stand-in for the student's class Apple: an apple at a position.
package es.upm.dit.adsw.ej3;

public class Apple {
	final XY position;

	public Apple(XY position) {
		this.position = position;
	}
}
