/*
 * Holds one question of a given type, owns the student answers to it, and turns that state into
 * the backtick-separated command lines sent to student and teacher clients. Answers arrive through
 * saveStudentResponse, which dispatches by type. Choice and integer answers are also pooled into
 * shared GenericResponse entries, so identical answers can be shown and reviewed once; checkbox
 * answers carry per-label flags. insertResponse keeps a single current entry per user in responses
 * and moves the replaced one to oldResponses, and the statistics and review lookups read those
 * lists. Type numbers 0 through 9 index the display and short name tables, and the static logger
 * and query list are shared by every instance.
 */
package edu.solrovex.cs.classque.common.query;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugLog;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.GenericResponse;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.StringsInt;
import edu.solrovex.cs.classque.common.StudentResponse;
import edu.solrovex.cs.classque.common.StudentResponseReview;
import edu.solrovex.cs.classque.common.TeacherInfo;

import java.util.ArrayList;

/**
 * Class that represents queries questions.
 * 
 *@see edu.solrovex.cs.classque.common.query.QueryDescriptor
 */
public class Query implements ClassqueValues
{
	/**
	 * Shared by all instances. When set, addGenericResponse reports each new generic answer to it;
	 * when null, that logging is skipped.
	 */
	private static GenericResponseLogger genericLogger = null;
	
	/**
	 * Only read by debugQueries, and stays null until setAllQueries is called.
	 */
	private static ArrayList<Query> allQueries = null;
	
	public final int serialNumber;
	private final QueryDescriptor queryDescriptor;
	/**
	 * Full name, made of the descriptor name plus "-" plus the serial number, and fixed in the
	 * constructor.
	 */
	private String name;

	private boolean surveyQuery = false;
	/**
	 * Serial number of the survey-start query that this one belongs to; it is -1 until
	 * setSurveyQuery runs.
	 */
	private int surveyStartSerialNumber = -1;
	private String surveyName = "";
	
	public final long queryGenerateTime;
	
	/**
	 * Current answers in arrival order. insertResponse and insertResponseCheckbox replace a user's
	 * earlier entry in place, so the new entry keeps the old one's slot.
	 */
	private ArrayList<StudentResponse> responses;
	/**
	 * Answers displaced by a newer one or removed through removeResponseMultiple;
	 * appendResponsesByLogin still returns them.
	 */
	private ArrayList<StudentResponse> oldResponses;
	/**
	 * Distinct answer values shared by several students. A StudentResponse links to one of them
	 * through its generic serial number, which the combined statistics views count.
	 */
	private ArrayList<GenericResponse> genericResponses;
	/**
	 * Answers taken out of the current list by removeResponse.
	 */
	private ArrayList<StudentResponse> removedResponses;
	
	private boolean barrierReleased = false;
	/**
	 * When true, getStudentSetupString forces the student controls to be sent disabled.
	 */
	private boolean discussionStarted = false;
	
	public static final String NOT_REVIEWABLE_SUFFIX = "-nr";
	public static final String NOT_GRADEABLE_SUFFIX = "-ng";
	
	public static final int QUERY_TYPE_CHOICE = 0;
	public static final int QUERY_TYPE_FREE_FORM = 1;
	public static final int QUERY_TYPE_CHECKBOX = 2;
	public static final int QUERY_TYPE_CODE = 3;
	public static final int QUERY_TYPE_INT = 4;
	/**
	 * Types 0 through this value are answer-bearing questions; canBeReviewed compares against it.
	 */
	public static final int QUERY_TYPE_MAX_REVIEWABLE = 4;
		
	/**
	 * Types 5 through 9 are survey structure markers rather than questions, and isNormalQuery
	 * treats every type below 5 as a question.
	 */
	public static final int QUERY_TYPE_SURVEY_START = 5;
	public static final int QUERY_TYPE_SURVEY_END = 6;
	public static final int QUERY_TYPE_SURVEY_SOFT_BARRIER = 7;
	public static final int QUERY_TYPE_SURVEY_HARD_BARRIER = 8;
	public static final int QUERY_TYPE_SURVEY_TEACHER_BARRIER = 9;

	public static final int QUERY_TYPE_MAX = 9;
	
	/**
	 * Added to the type sent in teacher setup lines when review or grading is inhibited. Base
	 * types 0-9 become 20-29, 60-69, or 80-89 with both, so the three ranges never overlap and the
	 * receiver can tell them apart.
	 */
	public static final int TYPE_NOT_REVIEWABLE_INCREMENT = 20;
	public static final int TYPE_NOT_GRADEABLE_INCREMENT = 60;

	/**
	 * Indexed by type number, so its order must match the QUERY_TYPE constants; getMaxQueryType
	 * derives the highest type from this array's length.
	 */
	private static final String[] QUERY_DISPLAY_NAMES = { "Choice", "Free Form", "Checkbox", "Code",
		"Integer", "Survey Start", "Survey End", "Soft Barrier", "Hard Barrier", "Teacher Barrier"};

	/**
	 * Runs parallel to the display names; getTypeFromShortName returns the index of the matching
	 * entry.
	 */
	public static final String[] QUERY_SHORT_NAMES = { "choice", "freeform", "checkbox", "code", "integer",
		"surveystart", "surveyend", "softbarrier", "hardbarrier", "teacherbaarrier"};

	/**
	 * Builds the full name from the descriptor: descriptor name "Quiz" with sn 5 gives "Quiz-5",
	 * and an empty name gives "Query-5". For sn >= 0 the descriptor is renamed to the full name as
	 * well, while a negative sn leaves it untouched. The descriptor type must be a valid index
	 * into the display names, or the trace call throws.
	 */
	public Query(int sn, QueryDescriptor qd)
	{
		queryDescriptor = qd;
		serialNumber = sn;
		
		if (qd.getName().length() == 0)
		{
			name = "Query-" + sn;
		}
		else
		{
			name = qd.getName() + "-" + sn;
		}
		if (sn >= 0)
		{
			qd.resetName(name);
		}
		
		// Creation time, stamped on every StudentResponse built in this class.
		queryGenerateTime = System.currentTimeMillis();
		responses = new ArrayList<StudentResponse>();
		oldResponses = new ArrayList<StudentResponse>();
		removedResponses = new ArrayList<StudentResponse>();
		genericResponses  = new ArrayList<GenericResponse>();
		
		DebugTrace.trace("new query", QUERY_DISPLAY_NAMES[qd.getType()], name);
	}
	
	/**
	 * Pushes the teacher list to current and generic answers only; entries in oldResponses and
	 * removedResponses are not updated.
	 */
	public void updateKnownTeachers(ArrayList<TeacherInfo> knownTeachers)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			responses.get(i).updateKnownTeachers(knownTeachers);
		}
		for (int i = 0; i < genericResponses.size(); i++)
		{
			genericResponses.get(i).updateKnownTeachers(knownTeachers);
		}
	}
	
	/**
	 * Walks the same two lists as updateKnownTeachers and delegates to each answer.
	 */
	public void consolidateTeachers(String username)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			responses.get(i).consolidateTeachers(username);
		}
		for (int i = 0; i < genericResponses.size(); i++)
		{
			genericResponses.get(i).consolidateTeachers(username);
		}
	}
	
	public void consolidateAssistants(String username)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			responses.get(i).consolidateAssistants(username);
		}
		for (int i = 0; i < genericResponses.size(); i++)
		{
			genericResponses.get(i).consolidateAssistants(username);
		}
	}

	/**
	 * True for types 0 to 4, and also for any negative value, since only the upper bound is
	 * checked.
	 */
	public static boolean canBeReviewed(int type)
	{
		if (type <= QUERY_TYPE_MAX_REVIEWABLE)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only free-form and code answers can be graded by students.
	 */
	public static boolean canBeStudentGraded(int type)
	{
		if (type == QUERY_TYPE_FREE_FORM || type == QUERY_TYPE_CODE) return true;
		return false;
	}
	
	public int getGradePoints()
	{
		return queryDescriptor.getGradePoints();
	}

	public void setDiscussionStarted(boolean f)
	{
		discussionStarted = f;
	}
	
	public boolean reviewInhibited()
	{
		return queryDescriptor.reviewInhibited();
	}


	public static void setGenericResponseLogger(GenericResponseLogger logger)
	{
		genericLogger = logger;
	}
	
	public void setSurveyName(String s)
	{
		surveyName = s;
	}
	
	public String getSurveyName()
	{
		return surveyName;
	}
	
	/**
	 * Soft, hard, and teacher barriers all count as barriers.
	 */
	public boolean isBarrier()
	{
		return isBarrier(queryDescriptor.getType());
	}
	
	public boolean isTeacherBarrier()
	{
		if (queryDescriptor.getType() == QUERY_TYPE_SURVEY_TEACHER_BARRIER)
		{
			return true;
		}
		return false;
	}
	
	public boolean getBarrierReleased()
	{
		return barrierReleased;
	}
	
	public void setBarrierReleased(boolean f)
	{
		barrierReleased = f;
	}
	
	/**
	 * Types 0 to 4, and negative values, count as normal questions; survey markers 5 to 9 do not.
	 */
	public boolean isNormalQuery()
	{
		if (queryDescriptor.getType() < QUERY_TYPE_SURVEY_START)
		{
			return true;
		}
		return false;
	}
	
	public boolean isHardBarrier()
	{
		if (queryDescriptor.getType() == QUERY_TYPE_SURVEY_HARD_BARRIER)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Records that a user passed a hard barrier by appending a marker answer of hard barrier type.
	 * It is added directly rather than through insertResponse, so no earlier entry for the user is
	 * moved to oldResponses.
	 */
	public void setBarrierPassed(String username)
	{
		StudentResponse response = new StudentResponse(username, "Hard Barrier Passed", QUERY_TYPE_SURVEY_HARD_BARRIER, queryGenerateTime);
		responses.add(response);
	}

	/**
	 * Delegates to the descriptor and hands it this query; the boolean comes straight from
	 * QueryDescriptor.revise.
	 */
	public boolean revise(QueryDescriptor qd)
	{
		return queryDescriptor.revise(qd, this);
	}
	
	/**
	 * Empties the current and generic answers, while oldResponses and removedResponses are kept.
	 */
	public void clearResponses()
	{
		responses.clear();
		genericResponses.clear();
	}
	
	/**
	 * Rewrites the text of each current answer whose text equals oldString exactly, including
	 * case; answers in oldResponses are not touched.
	 */
	public void fixResponses(String oldString, String newString)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (oldString.equals(responses.get(i).getString()))
			{
				responses.get(i).setString(newString);
			}
		}
	}
	
	/**
	 * Only integer-type queries report true.
	 */
	public boolean isEnumerated()
	{
		if (queryDescriptor.getType() == QUERY_TYPE_INT)
		{
			return true;
		}
		return false;
	}
	
	public int getGenericResponseCount()
	{
		return genericResponses.size();
	}
	
	/**
	 * The three finders below scan current answers in list order and skip the given user's own
	 * answers. This one returns the first answer not pending review, or null if there is none.
	 */
	public StudentResponse findFirstResponse(String username)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (!responses.get(i).username.equals(username) && !responses.get(i).isReviewPending())
			{
				return responses.get(i);
			}
		} 
		return null;
	}
	
	/**
	 * Returns the first answer by another user that has no reviews yet, or null.
	 */
	public StudentResponse findOtherResponse(String username)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (!responses.get(i).username.equals(username) && responses.get(i).getReviewCount() == 0)
			{
				return responses.get(i);
			}
		} 
		return null;
	}
	
	/**
	 * Returns the first answer by another user that the given user has not reviewed, or null.
	 */
	public StudentResponse findNextResponse(String username)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (!responses.get(i).username.equals(username) && !responses.get(i).reviewedBy(username))
			{
				return responses.get(i);
			}
		} 
		return null;
	}

	public String getLongDescriptor()
	{
		return "serialNumber: " + serialNumber + "\nFull Name: " + name + "\n" 
			 + queryDescriptor.getLongDescriptor();
	}
	
	/**
	 * Accepts either a number or a short name. A numeric string is returned as parsed, with no
	 * range check, so "7" gives 7 and "42" gives 42. Anything else is lowercased and matched
	 * against the short names, so "CheckBox" gives 2, and an unknown name gives -1.
	 */
	public static int getTypeFromShortName(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
			String sLower = s.toLowerCase();
			for (int i = 0; i < QUERY_SHORT_NAMES.length; i++)
			{
				if (sLower.equals(QUERY_SHORT_NAMES[i]))
				{
					return i;
				}
			}
			return -1;
		}
	}

	public static int getMaxQueryType()
	{
		return QUERY_DISPLAY_NAMES.length - 1;
	}
	
	/**
	 * Negative values clamp to type 0, so -3 gives "Choice"; values above the highest type give
	 * "unknown".
	 */
	public static String getDisplayName(int n)
	{
		if (n < 0) n = 0;
		if (n > getMaxQueryType()) return "unknown";
		
		return QUERY_DISPLAY_NAMES[n];
	}
	
	/**
	 * Uses the same clamping as getDisplayName.
	 */
	public static String getShortName(int n)
	{
		if (n < 0) n = 0;
		if (n > getMaxQueryType()) return "unknown";
		
		return QUERY_SHORT_NAMES[n];
	}

	public String makeSaveLine()
	{
		return queryDescriptor.makeSaveLine();
	}
	
	public String makeReviseLine()
	{
		return queryDescriptor.makeReviseLine();
	}

	public String getAnnotation()
	{
		return queryDescriptor.getAnnotation();
	}
	
	public String makeListLine()
	{
		return queryDescriptor.makeListLine();
	}
	
	public String[] getAnnotations()
	{
		return queryDescriptor.getAnnotations();
	}

	public String[] getResponseLabels()
	{
		return queryDescriptor.getChoiceLabels();
	}

	/**
	 * Builds token`serial`type`name`prompt`count followed by each label. For example, labels Yes
	 * and No end the line with `2`Yes`No. With no labels the count is 0 and nothing follows it.
	 */
	public String getLogDescriptor(String token)
	{
		StringBuilder sb = new StringBuilder();
		int responseSize = 0;
		if (queryDescriptor.getChoiceLabels() != null)
		{
			responseSize = queryDescriptor.getChoiceLabels().length;
		}
		sb.append(token + '`' + serialNumber + '`' + queryDescriptor.getType() + '`' + name + '`' + queryDescriptor.getPrompt()
			+ '`' + responseSize);
		for (int i = 0; i < responseSize; i++)
		{
			sb.append('`' + queryDescriptor.getChoiceLabels()[i]);
		}
		return sb.toString();
	}

	/**
	 * Marks this query as part of a survey. A null start query means this query is itself the
	 * survey start, so it records its own serial number.
	 */
	public void setSurveyQuery(Query startQuery)
	{
		surveyQuery = true;
		if (startQuery == null)
		{
			surveyStartSerialNumber = serialNumber;
		}
		else
		{
			surveyStartSerialNumber = startQuery.serialNumber;
		}
	}
	
	public String getSaveString()
	{
		return queryDescriptor.convertToSaveStringNew();
	}

	public boolean isSurveyQuery()
	{
		return surveyQuery;
	}
	
	public int getSurveySerialNumber()
	{
		return surveyStartSerialNumber;
	}
	
	/**
	 * Console dump for debugging, with each answer listed by its position.
	 */
	public void showResponses()
	{
		System.out.println("Number of responses is " + responses.size());
		for (int i = 0; i < responses.size(); i++)
		{
			System.out.println("  " + i + ": " + responses.get(i)); 
		}
	}
	
	/**
	 * Returns a string representing all of the teacher reviews associated with a student's responses to a query.
	 * 
	 * @param username Username of the student asking for the reviews
	 * @param evaluateReviews true if the description of the review ranking should be included
	 * @return the reviews in HTML
	 */
	public String getReviewStringForStudent(String username, boolean evaluateReviews)
	{
		// Looks up the user's own current answer; a user who never answered gets a fixed
		// placeholder block instead.
		StudentResponse response = getStudentResponse(username);
		if (response == null)
		{
			return "<hr/>No reviews<br><hr/>";

		}
		else
		{
			return response.getStudentReviewString(username, false, evaluateReviews);
		}
	}
	
	
	/**
	 * Linear search by answer serial number, across current answers only.
	 */
	public StudentResponse getResponseFromSerialNumber(int sn)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).serialNumber == sn) return responses.get(i);
		}
		return null;
	}
	
	public GenericResponse getGenericResponseFromSerialNumber(int sn)
	{
		for (int i = 0; i < genericResponses.size(); i++)
		{
			if (genericResponses.get(i).serialNumber == sn) return genericResponses.get(i);
		}
		return null;
	}
	
	/**
	 * Returns -1 for any position outside 0..size-1.
	 */
	public int getGenericResponseSerialNumberFromPosition(int pos)
	{
		if (pos >= 0 && pos < genericResponses.size())
		{
			return genericResponses.get(pos).serialNumber;
		}
		return -1;
	}
	
	public GenericResponse getGenericResponseFromPosition(int pos)
	{
		if (pos >= 0 && pos < genericResponses.size())
		{
			return genericResponses.get(pos);
		}
		return null;
	}
		

	/**
	 * Picks a statistics layout from the query type and detailType. Free form and code always list
	 * answers. Integer lists answers at detail 1 and groups by generic value otherwise. Checkbox
	 * groups at detail 2 and lists per user at other nonzero details. Choice lists at 1 and groups
	 * at 2. Remaining cases, such as choice or checkbox at detail 0, count each label.
	 */
	private void appendStatisticsStringBody(int sn, int total, int detailType, boolean wrapReviews, boolean evaluateReviews, 
			boolean useReviews, String teacherName, int userType, ArrayList<String> forceReview, StringBuilder sb)
	{
		int type = queryDescriptor.getType();
		// Position slot for the final total line: 1 for the list layouts, or the label count for
		// the per-label layout, so the total follows labels 0..n-1.
		String labelPosition = "1";
		if (type == Query.QUERY_TYPE_FREE_FORM
			|| type == Query.QUERY_TYPE_CODE)
		{
			appendStatisticsStringBodyFreeForm(total, wrapReviews, evaluateReviews, useReviews, teacherName, 
				userType, forceReview, sb);
		}
		else if (detailType == 1 && type == Query.QUERY_TYPE_INT)
		{
			appendStatisticsStringBodyFreeForm(total, wrapReviews, evaluateReviews, useReviews, teacherName, 
				userType, forceReview, sb);
		}
		else if (type == Query.QUERY_TYPE_INT)
		{
			appendStatisticsStringBodyIntCombined(total, wrapReviews, evaluateReviews, useReviews, teacherName, 
				userType, forceReview, sb);
		}
		else if (detailType == 2 && type == Query.QUERY_TYPE_CHECKBOX)
		{
			appendStatisticsStringBodyCheckboxCombined(total, wrapReviews, evaluateReviews, useReviews, teacherName, 
				userType, forceReview, sb);
		}
		else if (detailType != 0  && type == Query.QUERY_TYPE_CHECKBOX)
		{
			appendStatisticsStringBodyCheckbox(total, wrapReviews, evaluateReviews, useReviews, teacherName, 
				userType, forceReview, sb);
		}
		else if (detailType == 1 && type == Query.QUERY_TYPE_CHOICE)
		{
			appendStatisticsStringBodyFreeForm(total, wrapReviews, evaluateReviews, useReviews, teacherName, 
				userType, forceReview, sb);
		}
		else if (detailType == 2 && type == Query.QUERY_TYPE_CHOICE)
		{
			appendStatisticsStringBodyChoiceCombined(total, wrapReviews, evaluateReviews, useReviews, teacherName, 
				userType, forceReview, sb);
		}
		else
		{
			labelPosition = queryDescriptor.getChoiceLabels().length + "";
			appendStatisticsStringBodyChoice(total, sb);
		}
		// Every layout ends with a total line, for example "total: 12 out of 30" when 12 current
		// answers exist and total is 30.
		sb.append("TOTEACHERSTATISTICSLABEL `" + serialNumber + '`' + labelPosition + '`'
			+ "total: " + responses.size() + " out of " + total + "\n");
	}
	
	/**
	 * Writes one line per label, keyed by label index, with the count from getResponseCount1.
	 */
	private void appendStatisticsStringBodyChoice(int total, StringBuilder sb)
	{
		for (int i = 0; i < queryDescriptor.getChoiceLabels().length; i++)
		{
			sb.append("TOTEACHERSTATISTICSLABEL `" + serialNumber + '`' + i + '`'
				+ queryDescriptor.getChoiceLabels()[i] + ": " +
				getResponseCount1(i) + "\n");
		}
	}

	/**
	 * Emits one line per current answer: the prefix, a 1/0 flag for whether teacherName already
	 * reviewed it, that teacher's grade, then "user: text". A prefix1 line with the review text
	 * follows when useReviews is set or the user is listed in forceReview. forceReview is only
	 * read when useReviews is false, so it may be null only when useReviews is true.
	 */
	protected void appendStringResponses(String prefix, String prefix1,  boolean wrapReviews, boolean evaluateReviews, 
			boolean useReviews, String teacherName, int userType, ArrayList<String> forceReview, StringBuilder sb)
			
	{
		for (int i = 0; i < responses.size(); i++)
		{
			int reviewFlag;
			if (responses.get(i).alreadyReviewed(teacherName))
			{
				reviewFlag = 1;
			}
			else
			{
				reviewFlag = 0;
			}
			int grade = responses.get(i).getReviewGrade(teacherName);
			sb.append(prefix + reviewFlag + '`' + grade + '`' + responses.get(i).username + ": " + responses.get(i).getString() 
				+ "\n");
			if (useReviews || forceReview.contains(responses.get(i).username))
			{
				sb.append(prefix1 + responses.get(i).getReviewString(teacherName, userType, wrapReviews, evaluateReviews) + "\n");
			}
		}
	}

	private void appendStatisticsStringBodyFreeForm(int total, boolean wrapReviews, boolean evaluateReviews, 
			boolean useReviews, String teacherName, int userType, ArrayList<String> forceReview, StringBuilder sb)
	{
		// Header lines use the TEXTAREA token and follow-on lines the NOCONVERT token, and both
		// are keyed by this query's serial number.
		String comTextArea = "TOTEACHERSTATISTICSTEXTAREA `" + serialNumber + '`';
		String comTextArea1 = "TOTEACHERSTATISTICSTEXTAREANOCONVERT `" + serialNumber + '`';
		
		appendStringResponses(comTextArea, comTextArea1, wrapReviews, evaluateReviews, useReviews, teacherName, 
			userType, forceReview, sb);
	}

	/**
	 * Lists each user once, even when the user has several current entries, as
	 * insertResponseMultiple allows. The flag, grade, and review come from the user's first entry
	 * in list order, and the chosen labels come from getPositiveResponsesString.
	 */
	private void appendStatisticsStringBodyCheckbox(int total, boolean wrapReviews, boolean evaluateReviews, 
			boolean useReviews, String teacherName, int userType, ArrayList<String> forceReview, StringBuilder sb)
	{
		String comTextArea = "TOTEACHERSTATISTICSTEXTAREA `" + serialNumber + '`';
		String comTextArea1 = "TOTEACHERSTATISTICSTEXTAREANOCONVERT `" + serialNumber + '`';
		// HTML non-breaking spaces, used to indent each chosen label.
		String blanks = "&nbsp&nbsp&nbsp&nbsp;";

		ArrayList<String> usernames = new ArrayList<String>();
		for (int i = 0; i < responses.size(); i++)
		{
			int reviewFlag;
			if (responses.get(i).alreadyReviewed(teacherName))
			{
				reviewFlag = 1;
			}
			else
			{
				reviewFlag = 0;
			}
			int grade = responses.get(i).getReviewGrade(teacherName);
			String username = responses.get(i).username;
			if (!usernames.contains(username))
			{
				usernames.add(username);
				sb.append(comTextArea + reviewFlag + '`' + grade + '`' + username + ": \n");
				String allResponses = getPositiveResponsesString(username);
				// Turns the backtick-separated labels into indented lines: "A`C" becomes blanks +
				// "A<br>" + blanks + "C".
				allResponses = blanks + allResponses.replace("`", "<br>" + blanks);
				sb.append(comTextArea1 + allResponses + "\n");
				if (useReviews || forceReview.contains(responses.get(i).username))
				{
					sb.append(comTextArea1 + responses.get(i).getReviewString(teacherName, userType, wrapReviews,evaluateReviews) + "\n");
				}
			}
		}
	}
	
	/**
	 * Groups checkbox answers by shared generic response. Each group is labeled by its 1-based
	 * list position, such as "[2]", and shows how many current answers link to it, followed by the
	 * labels its flags select.
	 */
	private void appendStatisticsStringBodyCheckboxCombined(int total, boolean wrapReviews, boolean evaluateReviews, 
			boolean useReviews, String teacherName, int userType, ArrayList<String> forceReview, StringBuilder sb)
	{
		String comTextArea = "TOTEACHERSTATISTICSTEXTAREA `" + serialNumber + '`';
		String comTextArea1 = "TOTEACHERSTATISTICSTEXTAREANOCONVERT `" + serialNumber + '`';
		String blanks = "&nbsp&nbsp&nbsp&nbsp;";

		for (int i = 0; i < genericResponses.size(); i++)
		{
			int reviewFlag;
			if (genericResponses.get(i).alreadyReviewed(teacherName))
			{
				reviewFlag = 1;
			}
			else
			{
				reviewFlag = 0;
			}
			int grade = genericResponses.get(i).getReviewGrade(teacherName);
			String username = "[" + (i+1) + "]";
			// Generic answers that no current answer links to are skipped; this happens, for
			// example, after every holder changed their answer.
			int count = countUsersWithGenericReview(genericResponses.get(i).serialNumber);
			if (count != 0)
			{
				sb.append(comTextArea + reviewFlag + '`' + grade + '`' + username + ": " + count + "\n");
				String allResponses = getPositiveResponsesString(genericResponses.get(i).flags);
				allResponses = blanks + allResponses.replace("`", "<br>" + blanks);
				sb.append(comTextArea1 + allResponses + "\n");
				// forceReview is matched against the positional label such as "[2]", not against a
				// username.
				if (useReviews || forceReview.contains(username))
				{
					sb.append(comTextArea1 + genericResponses.get(i).getReviewString(wrapReviews, teacherName, 
						userType, evaluateReviews) + "\n");
				}
			}
		}
	}

	/**
	 * Uses the same grouping as the combined checkbox view, but shows the stored integer text of
	 * each generic answer.
	 */
	private void appendStatisticsStringBodyIntCombined(int total, boolean wrapReviews, boolean evaluateReviews, 
			boolean useReviews, String teacherName, int userType, ArrayList<String> forceReview, StringBuilder sb)
	{
		String comTextArea = "TOTEACHERSTATISTICSTEXTAREA `" + serialNumber + '`';
		String comTextArea1 = "TOTEACHERSTATISTICSTEXTAREANOCONVERT `" + serialNumber + '`';

		for (int i = 0; i < genericResponses.size(); i++)
		{
			int reviewFlag;
			if (genericResponses.get(i).alreadyReviewed(teacherName))
			{
				reviewFlag = 1;
			}
			else
			{
				reviewFlag = 0;
			}
			int grade = genericResponses.get(i).getReviewGrade(teacherName);
			String username = "[" + (i+1) + "]";
			int count = countUsersWithGenericReview(genericResponses.get(i).serialNumber);
			// only display the statistics if at least one person says this
			if (count != 0)
			{
				sb.append(comTextArea + reviewFlag + '`' + grade + '`' + username + ": " + count + "\n");
				sb.append(comTextArea1 + genericResponses.get(i).s + "\n");
				if (useReviews || forceReview.contains(username))
				{
					sb.append(comTextArea1 + genericResponses.get(i).getReviewString(wrapReviews, teacherName, 
						userType, evaluateReviews) + "\n");
				}
			}
		}
	}
	
	/**
	 * Uses the same grouping, showing the label at the generic answer's choice index. Entries are
	 * skipped when there are no labels or the index lies outside the label array.
	 */
	private void appendStatisticsStringBodyChoiceCombined(int total, boolean wrapReviews, boolean evaluateReviews, 
		boolean useReviews, String teacherName, int userType, ArrayList<String> forceReview, StringBuilder sb)
	{
		String comTextArea = "TOTEACHERSTATISTICSTEXTAREA `" + serialNumber + '`';
		String comTextArea1 = "TOTEACHERSTATISTICSTEXTAREANOCONVERT `" + serialNumber + '`';
		
		for (int i = 0; i < genericResponses.size(); i++)
		{
			int reviewFlag;
			if (genericResponses.get(i).alreadyReviewed(teacherName))
			{
				reviewFlag = 1;
			}
			else
			{
				reviewFlag = 0;
			}
			int grade = genericResponses.get(i).getReviewGrade(teacherName);
			String username = "[" + (i+1) + "]";
			int count = countUsersWithGenericReview(genericResponses.get(i).serialNumber);
			// only display the statistics if at least one person says this
			if (count == 0) continue;
			int which = genericResponses.get(i).which;
			String[] labels = queryDescriptor.getChoiceLabels();
			if (labels == null || which < 0 || which >= labels.length) continue;
			sb.append(comTextArea + reviewFlag + '`' + grade + '`' + username + ": " + count + '\n');
			sb.append(comTextArea1 + labels[which] + '\n');
			if (useReviews || forceReview.contains(username))
			{
				sb.append(comTextArea1 + genericResponses.get(i).getReviewString(wrapReviews, teacherName, 
					userType, evaluateReviews) + "\n");
			}
		}
	}
	
	/**
	 * Counts current answers linked to generic answer sn; a user with several linked current
	 * entries is counted once per entry.
	 */
	private int countUsersWithGenericReview(int sn)
	{
		int count = 0;
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).getGenericSerialNumber() == sn)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts current answers that selected label n. When an answer has a flags array, flag n must
	 * exist and be set; otherwise int1 must equal n, which is where single-choice answers store
	 * their index.
	 */
	private int getResponseCount1(int n)
	{
		int count = 0;
		for (int i = 0; i < responses.size(); i++)
		{
			boolean[] flags = responses.get(i).getFlags(); 
			if (flags != null) 
			{
				if (n < flags.length && flags[n]) count++;
			}
			else
			{
				if (responses.get(i).getInt1() == n)
				{
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Builds a single-choice answer: it links the generic entry, stores the index in int1, sets
	 * the label text, and inserts through insertResponse, which replaces the same user's earlier
	 * answer.
	 */
	private StudentResponse saveStudentResponse(String name, int responseNum, GenericResponse gResponse)
	{
		StudentResponse studentResponse = new StudentResponse(name, this.name, queryDescriptor.getType(), queryGenerateTime);
		studentResponse.setGenericResponse(gResponse);
		studentResponse.setInt1(responseNum);
		safeSetStringFromNum(studentResponse, responseNum);
		insertResponse(studentResponse);
		return studentResponse;
	}

	/**
	 * Returns without setting the text when there are no labels, or num is below zero or above the
	 * label count.
	 */
	private void safeSetStringFromNum(StudentResponse response, int num)
	{
		if (queryDescriptor.getChoiceLabels() == null || num < 0 
				|| num > queryDescriptor.getChoiceLabels().length)
		{
			return;
		}
		response.setString(queryDescriptor.getChoiceLabels()[num]);
	}
	
	/**
	 * Only choice and checkbox queries need explicit choice labels.
	 */
	public static boolean requiresExplicitChoice(int queryType)
	{
		if (queryType == Query.QUERY_TYPE_CHECKBOX || queryType == Query.QUERY_TYPE_CHOICE)
		{
			return true;
		}
		return false;
	}


	/**
	 * False for the five survey marker types and true for every other value.
	 */
	public static boolean requiresPrompt(int queryType)
	{
		if (queryType == Query.QUERY_TYPE_SURVEY_START || queryType == Query.QUERY_TYPE_SURVEY_END
			|| queryType == Query.QUERY_TYPE_SURVEY_SOFT_BARRIER || queryType == Query.QUERY_TYPE_SURVEY_HARD_BARRIER
			|| queryType == Query.QUERY_TYPE_SURVEY_TEACHER_BARRIER) 
		{
			return false;
		}

		return true;
	}	

	/**
	 * Survey start keeps a name, while survey end and the three barriers have none.
	 */
	public static boolean hasName(int queryType)
	{
		if (queryType == Query.QUERY_TYPE_SURVEY_END
			|| queryType == Query.QUERY_TYPE_SURVEY_SOFT_BARRIER || queryType == Query.QUERY_TYPE_SURVEY_HARD_BARRIER
			|| queryType == Query.QUERY_TYPE_SURVEY_TEACHER_BARRIER) 
		{
			return false;
		}

		return true;	
	}
	
	/**
	 * Builds on hasName and also excludes survey start, so among types 0-9 only the question types
	 * 0 to 4 carry grade points.
	 */
	public static boolean hasGradePoints(int queryType)
	{
		if (hasName(queryType) && queryType != Query.QUERY_TYPE_SURVEY_START && queryType != Query.QUERY_TYPE_SURVEY_END)
			return true;
		return false;
	}
	/**
	 * True exactly for the soft, hard, and teacher barrier types, 7, 8, and 9.
	 */
	public static boolean isBarrier(int queryType)
	{
		if (queryType != Query.QUERY_TYPE_SURVEY_SOFT_BARRIER && queryType != Query.QUERY_TYPE_SURVEY_HARD_BARRIER
			&& queryType != Query.QUERY_TYPE_SURVEY_TEACHER_BARRIER)
		{
			return false;
		}
		return true;
	}

	/**
	 * Appends the user's current answers first, then those in oldResponses. Entries in
	 * removedResponses are not included.
	 */
	public void appendResponsesByLogin(String login, ArrayList<StudentResponse> list)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).username.equals(login))
			{
				list.add(responses.get(i));
			}
		}
		for (int i = 0; i < oldResponses.size(); i++)
		{
			if (oldResponses.get(i).username.equals(login))
			{
				list.add(oldResponses.get(i));
			}
		}
	}
	
	/**
	 * Copies labels, annotations, grade points, and per-label grades into a new descriptor;
	 * answers are not copied. The current full name is passed as the descriptor name, and the new
	 * Query's constructor appends "-" and sn to whatever the descriptor reports. The source
	 * descriptor must have a non-null label array.
	 */
	public Query duplicate (int sn)
	{
		String[] choices = new String[queryDescriptor.getChoiceLabels().length];
		for (int i = 0; i < choices.length; i++)
		{
			choices[i] = queryDescriptor.getChoiceLabels()[i];
		}
		QueryDescriptor qd = new QueryDescriptor(queryDescriptor.getType(),
			name, queryDescriptor.getPrompt(), choices);
		qd.setAnnotation(queryDescriptor.getAnnotation());
		qd.setAnnotations(queryDescriptor.getAnnotationsClone());
		qd.setGradePoints(queryDescriptor.getGradePoints());
		for (int i = 0; i < choices.length; i++)
		{
			qd.setGrade(i, queryDescriptor.getGrade(i));
		}
		Query q = new Query(sn, qd);
		return q;
	}

	/**
	 * Only checkbox queries accept several answers.
	 */
	public boolean getMultipleAnswers()
	{
		if (queryDescriptor.getType() == QUERY_TYPE_CHECKBOX) return true;
		
		return false;
	}

	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the prompt alone when there are no labels; otherwise the prompt followed by each
	 * label after a backtick, as in "Pick`Red`Blue".
	 */
	public String getPromptWithChoices()
	{
		if (queryDescriptor.getChoiceLabels() == null || queryDescriptor.getChoiceLabels().length == 0)
		{
			return queryDescriptor.getPrompt();
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(queryDescriptor.getPrompt());
		for (int i = 0; i < queryDescriptor.getChoiceLabels().length; i++)
		{
			sb.append('`' + queryDescriptor.getChoiceLabels()[i]);
		}
		return sb.toString();
	}
	
	public int getQueryType()
	{
		return queryDescriptor.getType();
	}
	
	/**
	 * Wraps the chosen statistics layout between start and done lines keyed by serial number. n
	 * becomes the total in the final count line, and fromStudent is appended to the done line as
	 * true or false.
	 */
	public String getStatisticsString(int n, int detailType, boolean wrapReviews, boolean evaluateReviews, 
		boolean useReviews, String teacherName, int userType, ArrayList<String> forceReview, boolean fromStudent)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SETUPTEACHERSTART `" + serialNumber + '\n');
		appendStatisticsStringBody(-1, n, detailType, wrapReviews, evaluateReviews, useReviews, teacherName, userType, 
			forceReview, sb);
		sb.append("SETUPTEACHERDONE `" + serialNumber + '`' + fromStudent + '\n');
		return sb.toString();
	}
	
	/**
	 * Returns the indices of set flags, comma-separated: flags true,false,true give ",0,2",
	 * trimmed to "0,2". The result is empty when the user has no answer or the answer has no
	 * flags.
	 */
	public String getStudentAnswerListString(String name)
	{
		StudentResponse response = findResponseFromUsername(name);
		if (response == null) return "";
		boolean[] flags = response.getFlags();
		if (flags == null) return "";
		
		String answers = "";
		for (int i = 0; i < flags.length; i++)
		{
			if (flags[i])
			{
				answers = answers + ',' + i;
			}
		}
		if (answers.startsWith(","))
		{
			answers = answers.substring(1);
		}
		return answers;
	}

	public StudentResponse getStudentResponse(String name)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (name.equals(responses.get(i).username))
			{
				return responses.get(i);
			}
		}
		return null;
	}
	 
	/**
	 * Builds the student client's setup lines; once a discussion has started, the controls are
	 * sent disabled whatever the argument says. Survey start and end send only reset and done
	 * lines. Free form, code, and integer share one builder that differs only in its field
	 * command. Checkbox gets CHECKBOX rows, and every other type gets RADIOBUTTON rows.
	 */
	public String getStudentSetupString(boolean showAnnotations, boolean disable, boolean showGrade)
	{
		if (discussionStarted)
		{
			disable = true;
		}
		int type = queryDescriptor.getType();
		if (type == Query.QUERY_TYPE_SURVEY_START || type == Query.QUERY_TYPE_SURVEY_END)
		{
			StringBuilder sb = new StringBuilder();
			// The reset line carries reviewInhibited as a 0/1 value.
			sb.append("SETUPSTUDENTRESET `" + serialNumber + '`' + ClassqueUtility.booleanToInt(reviewInhibited()) + "\n");
			sb.append("SETUPSTUDENTDONE `" + serialNumber + "\n");
			return sb.toString();
		}
		if (type == Query.QUERY_TYPE_FREE_FORM)
		{
			return getStudentSetupStringFreeForm("TEXTFIELD ", showAnnotations, disable);
		}
		if (type == Query.QUERY_TYPE_CODE)
		{
			return getStudentSetupStringFreeForm("TEXTFIELDCODE ", showAnnotations,  disable);
		}
		if (type == Query.QUERY_TYPE_INT)
		{
			return getStudentSetupStringFreeForm("TEXTFIELDINT ", showAnnotations, disable);
		}
		
		String labelCommand;
		if (type == Query.QUERY_TYPE_CHECKBOX)
		{
			labelCommand = "CHECKBOX ";
		}
		else
		{
			labelCommand = "RADIOBUTTON ";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("SETUPSTUDENTRESET `" + serialNumber + '`' + ClassqueUtility.booleanToInt(reviewInhibited()) + "\n");
		sb.append("SETUPSTUDENT `" + serialNumber + '`' + "STUDENTLABEL " + '`' + queryDescriptor.getPrompt() + '`' + "\n");
		if (showAnnotations)
		{
			sb.append("SETUPSTUDENT `" + serialNumber +  '`' + "BOXEDLABEL " + '`' + "0" + '`' +  "Annotation" + '`'
				+ ClassqueUtility.encodeAnnotation(getAnnotation()) + "\n");
		}
		for (int i = 0; i < queryDescriptor.getChoiceLabels().length; i++)
		{
			String gradeString = "";
			// A choice's grade is shown only when requested and the query has nonzero grade
			// points; label "Yes" with grade 2 is sent as "Yes (2)".
			if (showGrade && queryDescriptor.getGradePoints() != 0)
			{
				gradeString = " (" + queryDescriptor.getGrade(i) + ")";
			}
			sb.append("SETUPSTUDENT `" + serialNumber + '`'  + labelCommand + '`' + queryDescriptor.getChoiceLabels()[i]
				+ gradeString + '`' + "\n");
			if (showAnnotations)
			{
				// Choice annotation boxes are numbered from 1 and read from the descriptor's
				// annotation array at the same index as the label.
				sb.append("SETUPSTUDENT `" + serialNumber +  '`' + "BOXEDLABEL " + '`' + "20" + '`' +  "Choice Annotation " + (i + 1) + '`'
					+ ClassqueUtility.encodeAnnotation(queryDescriptor.getAnnotations()[i]) + "\n");
			}
		}
		// For choice-style queries the gradeable line always carries 0 points, unlike the
		// free-form builder.
		if (queryDescriptor.getGradePoints() != 0 && queryDescriptor.isGradeable())
		{
			sb.append("SETUPSTUDENTGRADEABLE `" + serialNumber + '`' + "0" + "\n");
		}
		if (!queryDescriptor.isReviewable())
		{
			sb.append("SETUPSTUDENTNOTREVIEWABLE `" + serialNumber + "\n");
		}
		if (disable)
		{
			sb.append("SETUPSTUDENTDONEDISABLE `" + serialNumber + "\n");
		}
		else
		{
			sb.append("SETUPSTUDENTDONE `" + serialNumber + "\n");
		}
		return sb.toString();
	}

	/**
	 * Uses the same framing as the choice builder: reset, prompt label, an optional annotation,
	 * then a single input field line named by command.
	 */
	private String getStudentSetupStringFreeForm(String command, boolean showAnnotations, boolean disable)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SETUPSTUDENTRESET `" + serialNumber + '`' + ClassqueUtility.booleanToInt(reviewInhibited()) + "\n");
		sb.append("SETUPSTUDENT `" + serialNumber + '`' + "STUDENTLABEL " + '`' + getPrompt() + "\n");
		if (showAnnotations)
		{
			sb.append("SETUPSTUDENT `" + serialNumber +  '`' + "BOXEDLABEL " + '`' + "0" + '`' +  "Annotation" + '`'
				+ ClassqueUtility.encodeAnnotation(getAnnotation()) + "\n");
		}
		sb.append("SETUPSTUDENT `" + serialNumber + '`' + command + '`' + getPrompt() + "\n");
		// Grade points are sent as a magnitude, so -5 becomes 5, and integer queries always send
		// 0.
		int gradePoints = Math.abs(queryDescriptor.getGradePoints());
		if (queryDescriptor.getType() == QUERY_TYPE_INT) gradePoints = 0;
		if (queryDescriptor.getGradePoints() != 0 && queryDescriptor.isGradeable())
		{
			sb.append("SETUPSTUDENTGRADEABLE `" + serialNumber + '`' + gradePoints + "\n");
		}
		if (!queryDescriptor.isReviewable())
		{
			sb.append("SETUPSTUDENTNOTREVIEWABLE `" + serialNumber + "\n");
		}
		if (disable)
		{
			sb.append("SETUPSTUDENTDONEDISABLE `" + serialNumber + "\n");
		}
		else
		{
			sb.append("SETUPSTUDENTDONE `" + serialNumber + "\n");
		}
		return sb.toString();
	}

	/**
	 * Announces the query to a teacher client. The sent type folds in the inhibition flags: a
	 * free-form query (1) with review inhibited goes out as 21, and with both inhibited as 81.
	 */
	public String getTeacherSetupString(int sn, int total, int detailType)
	{
		StringBuilder sb = new StringBuilder();
		
		int sendType = queryDescriptor.getType();
		if (queryDescriptor.reviewInhibited()) sendType += TYPE_NOT_REVIEWABLE_INCREMENT;
		if (queryDescriptor.gradeInhibited()) sendType += TYPE_NOT_GRADEABLE_INCREMENT;
		sb.append("TOTEACHERNEWQUERY `" + serialNumber + '`' + sendType + '\n');
		sb.append("SETUPTEACHERPROMPT `" + serialNumber + '`' + queryDescriptor.getPrompt() 
			+ '`' + queryDescriptor.getName() + '`' + queryDescriptor.getGradePoints() + '\n');
		appendSetupBody(total, detailType, sb);
		sb.append("SETUPTEACHERNEWQUEURYDONE `" + serialNumber + '\n');
		return sb.toString();
	}
	
	// the termination is sent as "`!\n" instead of '\n'
	public String getTeacherSetupStringNoRefresh(int sn, int total, int detailType)
	{
		StringBuilder sb = new StringBuilder();
		
		int sendType = queryDescriptor.getType();
		if (queryDescriptor.reviewInhibited()) sendType += TYPE_NOT_REVIEWABLE_INCREMENT;
		if (queryDescriptor.gradeInhibited()) sendType += TYPE_NOT_GRADEABLE_INCREMENT;
		sb.append("TOTEACHERNEWQUERY `" + serialNumber + '`' + sendType + '\n');
		sb.append("SETUPTEACHERPROMPT `" + serialNumber + '`' + queryDescriptor.getPrompt() 
			+ '`' + queryDescriptor.getName() + '`' + queryDescriptor.getGradePoints() + '\n');
		appendSetupBody(total, detailType, sb);
		sb.append("SETUPTEACHERNEWQUEURYDONE `" + serialNumber + '`' + "!\n");
		return sb.toString();
	}
	
	/**
	 * Code queries get a code text area. Otherwise, detail 0 with labels gets one keyed label per
	 * choice with its current count, and any other case gets a plain text area. A total line
	 * always follows. Non-code types need a non-null label array.
	 */
	public void appendSetupBody(int total, int detail, StringBuilder sb)
	{
		int type = queryDescriptor.getType();
		if (type == Query.QUERY_TYPE_CODE)
		{
			sb.append("SETUPTEACHERNEWCODETEXTAREA `" + serialNumber + '\n');
		}
		else if (detail == 0 &&  queryDescriptor.getChoiceLabels().length > 0)
		{
			for (int i = 0; i < queryDescriptor.getChoiceLabels().length; i++)
			{
				sb.append("SETUPTEACHERNEWKEYEDLABEL `" + serialNumber + '`' + i + '`'
					+ queryDescriptor.getChoiceLabels()[i] + ": " +
					getResponseCount1(i) + "\n");
			}
		}
		else
		{
			sb.append("SETUPTEACHERNEWTEXTAREA `" + serialNumber + '\n');
		}
		sb.append("SETUPTEACHERNEWLABEL `" + serialNumber + '`' + "total: " + 
			responses.size() + " out of " + total + '\n');
	}
	

	/**
	 * True when a backtick is present, meaning the text has the "label`flag" form that checkbox
	 * answers use.
	 */
	public boolean hasCheckedStatus(String s)
	{
		if (s.indexOf('`') != -1) return true;
		return false;
	}
	
	/**
	 * Returns the text before the first backtick, or the whole string when there is none, so
	 * "Red`T" gives "Red".
	 */
	public String getCheckedResponse(String s)
	{
		int pos = s.indexOf('`');
		if (pos == -1) return s;
		
		return s.substring(0, pos);
	}
	
	/**
	 * True only when the text after the first backtick is exactly "T"; "Red`F" and "Red" both give
	 * false.
	 */
	public boolean  isChecked(String s)
	{
		int pos = s.indexOf('`');
		if (pos == -1) return false;
		
		String checked = s.substring(pos + 1);
		return checked.equals("T");
	}
	
	/**
	 * Returns the index of the exact-matching label, or -1 if none; it needs a non-null label
	 * array.
	 */
	public int getResponsePosition(String s)
	{
		String[] choiceLabels = queryDescriptor.getChoiceLabels();
		for (int i = 0; i < choiceLabels.length; i++)
		{
			if (s.equals(choiceLabels[i])) return i;
		}
		return -1;
	}
	
	/**
	 * Entry point for a student's answer, dispatching by type. Checkbox expects "label`T" or
	 * "label`F", free form and code store the text, and integer answers are pooled by text. Other
	 * types must match a label exactly: s "Blue" with labels Red and Blue picks index 1 and its
	 * shared generic answer. It returns null, after a message on standard error, when labels are
	 * missing or nothing matches.
	 */
	public StudentResponse saveStudentResponse(String name, String s)
	{
		int type = queryDescriptor.getType();
		if (type == Query.QUERY_TYPE_CHECKBOX)
		{
			return saveStudentResponseCheckbox(name, s);
		}
		
		if (type == Query.QUERY_TYPE_FREE_FORM || type == Query.QUERY_TYPE_CODE)
		{
			return saveStudentResponseFreeForm(name, s);
		}
		
		if (type == Query.QUERY_TYPE_INT)
		{
			return saveStudentResponseInt(name, s);
		}
		
		if (queryDescriptor.getChoiceLabels() == null)
		{
			System.err.println("This one: " + type + " should have labels");
			return null;
		}
		
		for (int i = 0; i < queryDescriptor.getChoiceLabels().length; i++)
		{
			if (queryDescriptor.getChoiceLabels()[i].equals(s))
			{
				GenericResponse gResponse = saveGenericChoiceResponse(i);
				return saveStudentResponse(name, i, gResponse);
			}
		}
		
		System.err.println("type is " + type + " , but not one supported!");
		return null;
	}
	
	/**
	 * Links to the shared generic entry for this exact text first, then inserts, replacing the
	 * user's earlier answer.
	 */
	private StudentResponse saveStudentResponseInt(String name, String response)
	{
		GenericResponse gResponse = saveGenericIntResponse(response);
		StudentResponse studentResponse = new StudentResponse(name, getName(), getQueryType(), 
			queryGenerateTime);
		studentResponse.setString(response);
		studentResponse.setGenericResponse(gResponse);
		insertResponse(studentResponse);
		return studentResponse;
	}
	
	/**
	 * Reuses an existing generic entry whose text equals s exactly, so two "42" answers share one
	 * entry while "042" gets its own. Holding this query's monitor makes the search and the add
	 * one step with respect to other synchronized callers.
	 */
	private synchronized GenericResponse saveGenericIntResponse(String s)
	{
		for (int i = 0; i < genericResponses.size(); i++)
		{
			if (s.equals(genericResponses.get(i).s))
			{
				return genericResponses.get(i);
			}
		}
		GenericResponse gResponse = new GenericResponse(s);
		addGenericResponse(gResponse);
		return gResponse;
	}

	/**
	 * Applies the same reuse rule, keyed by choice index.
	 */
	private synchronized GenericResponse saveGenericChoiceResponse(int which)
	{
		for (int i = 0; i < genericResponses.size(); i++)
		{
			if (genericResponses.get(i).which == which)
			{
				return genericResponses.get(i);
			}
		}
		GenericResponse gResponse = new GenericResponse(which);
		addGenericResponse(gResponse);
		return gResponse;
	}

	/**
	 * Appends the entry, then, when a shared logger is set, reports the entry's serial number and
	 * this query to it.
	 */
	public synchronized void addGenericResponse(GenericResponse gResponse)
	{
		genericResponses.add(gResponse);
		if (genericLogger != null)
		{
			genericLogger.logGenericResponse(gResponse.serialNumber, this);
		}
	}
	
	/**
	 * Parses "label`T" or "label`F". When several labels are prefixes of the input, the last
	 * matching index wins. An unknown label, or a flag other than exactly T or F, returns null.
	 * For "Red`T" with Red at index 0, the answer stores int1 0, flag1 true, and text "Red".
	 */
	private StudentResponse saveStudentResponseCheckbox(String name, String response)
	{
		int responseNumber = -1;
		for (int i = 0; i < queryDescriptor.getChoiceLabels().length; i++)
		{
			if (response.startsWith(queryDescriptor.getChoiceLabels()[i] + '`'))
			{
				responseNumber = i;
			}
		}
		if (responseNumber == -1) return null;
		
		// Skips the label and its backtick to reach the flag, so "Red`T" gives "T".
		String responseValue = response.substring(queryDescriptor.getChoiceLabels()[responseNumber].length() + 1);
		
		boolean responseFlag;
		if (responseValue.equals("T"))
		{
			responseFlag = true;
		}
		else if (responseValue.equals("F"))
		{
			responseFlag = false;
		}
		else
		{
			return null;
		}
		
		StudentResponse studentResponse = new StudentResponse(name, getName(), 
			getQueryType(), queryGenerateTime);
		studentResponse.setInt1(responseNumber);
		studentResponse.setFlag1(responseFlag);
		
		studentResponse.setString(queryDescriptor.getChoiceLabels()[responseNumber]);
		
		// Checkbox insertion carries the user's earlier flags array over to the new answer instead
		// of starting fresh.
		insertResponseCheckbox(studentResponse);
		
		return studentResponse;
	}

	/**
	 * Stores the raw text as given and replaces the user's earlier answer.
	 */
	private StudentResponse saveStudentResponseFreeForm(String name, String response)
	{
		StudentResponse studentResponse = new StudentResponse(name, 
				getName(), 
				getQueryType(), 
				queryGenerateTime);
		studentResponse.setString(response);
		insertResponse(studentResponse);
		
		return studentResponse;
		
	}

	private StudentResponse findResponseFromUsername(String username)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).username.equals(username))
			{
				return responses.get(i);
			}
		}
		return null;
	}
	 
	/**
	 * Returns the type, a backtick, then the answer. For checkbox that is one 1 or 0 per flag,
	 * each followed by a backtick, as in "2`1`0`1`"; for other types it is the answer text, as in
	 * "1`hello". Returns null when the user has no current answer.
	 */
	public String getStudentFullResponse(String username)
	{
		StudentResponse response = findResponseFromUsername(username);
		if (response == null) return null;
		
		int type = queryDescriptor.getType();
		
		String s = type + "`";
		if (queryDescriptor.getType() == QUERY_TYPE_CHECKBOX)
		{
			boolean[] flags = response.getFlags();
			for (int i = 0; i < flags.length; i++)
			{
				if (flags[i])
				{
					s += "1`";
				}
				else
				{
					s += "0`";
				}
			}
			return s;
		}
		
		s += response.getString();
		return s;
	}
	
	/**
	 * Joins the chosen labels of the user's first current answer with backticks: flags
	 * true,false,true over labels A,B,C give "A`C". Returns "None Chosen" when no flag is set and
	 * "" when the user has no answer. The flags are indexed against the labels, so the flags array
	 * must be no longer than the label array.
	 */
	public String getPositiveResponsesString(String username)
	{ 
		String s = "";
		StudentResponse response = findResponseFromUsername(username);
		if (response == null) return s;
		
		boolean[] flags = response.getFlags();
		String[] labels = queryDescriptor.getChoiceLabels();
		for (int i = 0; i < flags.length; i++)
		{
			if (flags[i])
			{
				s += labels[i] + '`';
			}
		}
		// The backtick after the last label is trimmed below.
		if (s.length() == 0) return "None Chosen";
		
		return s.substring(0, s.length() - 1);
	}
	
	/**
	 * Uses the same joining as the per-user version, but for a generic answer's flags.
	 */
	public String getPositiveResponsesString(boolean[] flags)
	{
		String s = "";
		String[] labels = queryDescriptor.getChoiceLabels();
		for (int i = 0; i < flags.length; i++)
		{
			if (flags[i])
			{
				s += labels[i] + '`';
			}
		}
		if (s.length() == 0) return "None Chosen";
		
		return s.substring(0, s.length() - 1);
	}
	
	/**
	 * Returns the display text of a generic answer by type; other types give an empty string.
	 */
	public String getResponseString(GenericResponse response)
	{
		int type = getQueryType();
		if (type == QUERY_TYPE_INT) return response.s;
		if (type == QUERY_TYPE_CHOICE) return queryDescriptor.getChoiceLabels()[response.which];
		if (type == QUERY_TYPE_CHECKBOX) return getPositiveResponsesString(response.flags);
		
		return "";
	}

	private static void addToListUnique(ArrayList<String> list, String val)
	{
		if (list.contains(val)) return;
		
		list.add(val);
	}	
	
	/**
	 * Returns the distinct users whose current answers link to generic answer sn, in first-seen
	 * order.
	 */
	private ArrayList<String> findUsersWithGenericResponse(int sn)
	{
		ArrayList<String> userList = new ArrayList<String>();
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).getGenericSerialNumber() == sn)
			{
				addToListUnique(userList, responses.get(i).username);
			}
		}
		return userList;
	}
	
	/**
	 * Moves the answer with serial sn to removedResponses; returns false if no current answer has
	 * that serial.
	 */
	public boolean removeResponse(int sn)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).serialNumber == sn)
			{
				StudentResponse response = responses.get(i);
				removedResponses.add(response);
				responses.remove(i);
				return true;
			}
		}
		return false;
	}

	// return a list of users whose reviews need to be changed
	public StringsInt saveReviewResponse(int sn, String username, String review, 
			int reviewType, int grade, int correctionType)
	{
		StudentResponse response = null;
		StudentResponseReview srv = null;
		ArrayList<String> userList = null;
		
		// One review object is built up front and attached to every answer that receives it; its
		// serial number is returned in the StringsInt together with the users.
		srv = new StudentResponseReview(username, review, reviewType, grade, correctionType);
		int reviewSerialNumber = srv.serialNumber;
		
		// First looks for a student answer with serial sn, and gathers the users that
		// findUsersWithThisResponse reports for it from the current list.
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).serialNumber == sn)
			{
				response = responses.get(i);
				userList = response.findUsersWithThisResponse(responses);
				break;
			}
		}

		// if no response has this serial number, it may be a generic response
		
		if (response == null)
		{
			// Otherwise sn may name a generic answer. The review is attached to that entry once,
			// and the users currently holding it are returned, minus username.
			for (int i = 0; i < genericResponses.size(); i++)
			{
				if (genericResponses.get(i).serialNumber == sn)
				{
					genericResponses.get(i).addReview(srv);
					userList = findUsersWithGenericResponse(sn);
					if (userList == null) return null;
					if (userList.contains(username))
					{
						userList.remove(username);
					}
					return new StringsInt(userList, reviewSerialNumber);
				}
			}
		}
		
		// Null when sn matched neither a student answer nor a generic answer.
		if (userList == null) return null;
		
		// The user named in the review is dropped from the list, so that user is neither returned
		// nor given the review below.
		if (userList.contains(username))
		{
			userList.remove(username);
		}
		
		
		// Attaches the same review to every current answer of each listed user.
		for (int i = 0; i < responses.size(); i++)
		{
			if (userList.contains(responses.get(i).username)) 
			{
				responses.get(i).addReview(srv);
			}
		}
		
		return new StringsInt(userList, reviewSerialNumber);
	}
	
	/**
	 * Returns the review count of the user's first current answer, or 0 when the user has none.
	 */
	public int getReviewCountOfUser(String username)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).username.equals(username))
			{
				return responses.get(i).getReviewCount();
			}
		}
		return 0;
	}

	public String getPrompt()
	{
		return queryDescriptor.getPrompt();
	}

	/**
	 * Among entries inserted here, each username has at most one: a match is replaced in place and
	 * the old entry saved to oldResponses; otherwise the answer is appended.
	 */
	protected void insertResponse(StudentResponse response)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).username.equals(response.username))
			{
				oldResponses.add(responses.get(i));
				responses.set(i, response);
				return;
			}
		}
		responses.add(response);
	}

	/**
	 * Works like insertResponse, but the new answer takes the previous answer's flags array, and a
	 * new user gets a flags array sized to the label count. In both cases the answer is then
	 * linked through setGenericResponse against this query's generic list.
	 */
	protected void insertResponseCheckbox(StudentResponse response)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).username.equals(response.username))
			{
				oldResponses.add(responses.get(i));
				response.setFlags(responses.get(i).getFlags());
				responses.set(i, response);
				response.setGenericResponse(genericResponses, this);
				return;
			}
		}
		response.makeFlags(queryDescriptor.getChoiceLabels().length);
		response.setGenericResponse(genericResponses, this);
		responses.add(response);
	}
	
	/**
	 * Matches on username and choice index together, so one user may hold one entry per index.
	 */
	protected void insertResponseMultiple(StudentResponse response)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).username.equals(response.username)
				&& responses.get(i).getInt1() == response.getInt1())
			{
				oldResponses.add(responses.get(i));
				responses.set(i, response);
				return;
			}
		}
		responses.add(response);
	}

	/**
	 * Removes the user's entry for the same index and records both the stored entry and the given
	 * one in oldResponses; does nothing when no such entry exists.
	 */
	protected void removeResponseMultiple(StudentResponse response)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			if (responses.get(i).username.equals(response.username)
				&& responses.get(i).getInt1() == response.getInt1())
			{
				oldResponses.add(responses.get(i));
				oldResponses.add(response);
				responses.remove(i);
				return;
			}
		}
		return;
	}

	/**
	 * Sets the shared list that debugQueries reports on.
	 */
	public static void setAllQueries(ArrayList<Query> all)
	{
		allQueries = all;
	}

	/**
	 * Logs at level 5 the number of queries and each query's current answer count; returns quietly
	 * when no list was set.
	 */
	public static void debugQueries()
	{
		if (allQueries == null) return;
		
		DebugLog.log(5, "number", "Number of queries: " + allQueries.size());
		
		for (int i = 0; i < allQueries.size(); i++)
		{
			DebugLog.log(5, allQueries.get(i).name, "responses: " + allQueries.get(i).responses.size());
		}
	}
}
