/**
 * Callback that receives the typed credentials and the course and assignment ids on submit.
 */
@FunctionalInterface
public interface LoginListener {
	void loginDone(String user, String password, String courseId, String assignmentId);
}
