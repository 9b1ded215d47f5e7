/*
 * Checks that the sample exercise's classes load, meaning checkClassesLoad answers null, and that
 * ReadWriteMonitorScenarioTest runs exactly 7 tests under JUnit with no failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

public class EvaluationTest {

	@Test
	public void sampleExerciseLoadsAndPassesTheEvaluation() {
		assertNull(ReadWriteMonitorScenarioTest.checkClassesLoad());
		Result result = new JUnitCore().run(Request.aClass(ReadWriteMonitorScenarioTest.class));
		assertEquals(7, result.getRunCount());
		assertEquals(result.getFailures().toString(), 0, result.getFailureCount());
	}
}
