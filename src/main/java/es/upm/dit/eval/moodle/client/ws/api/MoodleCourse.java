package es.upm.dit.eval.moodle.client.ws.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A course of a Moodle site with the assignments the user can see.
 */
public final class MoodleCourse {

	private final MoodleSite site;
	private final JSONArray assignments;

	MoodleCourse(MoodleSite site, JSONArray assignments) {
		this.site = site;
		this.assignments = assignments;
	}

	/**
	 * @return the assignment of this course with that id, or null
	 */
	public MoodleAssignment findAssignment(String assignmentId) {
		for (Object assignment : assignments) {
			// JSON may give the id as a number, so both sides are compared as text. Each match
			// builds a new MoodleAssignment.
			if (String.valueOf(((JSONObject) assignment).get("id")).equals(assignmentId))
				return new MoodleAssignment(site, assignmentId);
		}
		return null;
	}
}
