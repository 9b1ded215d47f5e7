// Stand-in for the student's class RW_MonitorTest: the tool only checks that it loads.
package es.upm.dit.adsw.ej3;

public class RW_MonitorTest {
}
