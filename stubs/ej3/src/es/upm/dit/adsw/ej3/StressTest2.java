// Stand-in for the student's class StressTest2: the tool only checks that it loads.
package es.upm.dit.adsw.ej3;

public class StressTest2 {
}
