/*
 * Server operations that other parts of the program call directly: feeding simulated student and
 * teacher input, running playback from a list of lines with a callback and a fast-mode flag,
 * resuming from a saved student log and answers, and managing teachers.
 */
package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

// Server side of classque, as seen by students, teachers and playback.

public interface CRServer {
	public void setSimulatedStudent(CRStudent student);

	/**
	 * The channel argument names the NetworkListener the simulated line is treated as having
	 * arrived on.
	 */
	public void simulatedInput(String line, NetworkListener channel);
			// from
			// channel
			// for
			// simulation

	public void receiveSimulatedTeacherLine(String line, String username);

	public void setSimulatedTeacher(CRTeacher teacher, String username);

	public void receiveSimulatedStudentLine(String line, String username);

	public void playbackStart();

	public void playbackEnd();

	public void playbackLine(String line);

	/**
	 * The PlaybackCallback receives progress of playback from the given lines; fastMode selects
	 * the faster replay.
	 */
	public void playbackFromList(ArrayList<String> lines, PlaybackCallback cb,boolean fastMode);
	
	public void killPlaybackThread();

	public void refreshAllStudentResponses();

	public void setPlaybackInfoReceiver(PlaybackInfoReceiver r);

	public void startResume(String studentLog, ArrayList<String> answers);

	public void createNewTeacher(boolean invisible);

	public String getSavedLogString();

	public void restartStateLog(String stateLog);

	public ArrayList<String> getFixedStateLog();

	/**
	 * The seat number and hidden flag travel with the rename along with the old and new names.
	 */
	public void renameTeacher(String oldName, String newName, int sn,
			boolean hid);

	public ArrayList<TeacherInfo> getKnownTeachers();
}
