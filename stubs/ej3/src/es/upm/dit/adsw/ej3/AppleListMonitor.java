// Stand-in for the student's class AppleListMonitor: the apples on the screen, shared by threads.
package es.upm.dit.adsw.ej3;

import java.util.ArrayList;
import java.util.List;

public class AppleListMonitor {
	private final List<Apple> apples = new ArrayList<>();

	public synchronized void add(Apple apple) {
		apples.add(apple);
	}

	public synchronized void remove(Apple apple) {
		apples.remove(apple);
	}

	/** An apple lying in the box spanned by the two corners, or null. */
	public synchronized Apple getCloseApple(XY corner1, XY corner2) {
		for (Apple apple : apples) {
			XY p = apple.position;
			if (Math.min(corner1.x, corner2.x) <= p.x && p.x <= Math.max(corner1.x, corner2.x)
					&& Math.min(corner1.y, corner2.y) <= p.y && p.y <= Math.max(corner1.y, corner2.y))
				return apple;
		}
		return null;
	}

	/** As getCloseApple, and the apple found leaves the list. */
	public synchronized Apple hitCloseApple(XY corner1, XY corner2) {
		Apple apple = getCloseApple(corner1, corner2);
		remove(apple);
		return apple;
	}
}
