// Stand-in for the student's class XY: a position on the screen.
package es.upm.dit.adsw.ej3;

public class XY {
	final int x;
	final int y;

	public XY(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
