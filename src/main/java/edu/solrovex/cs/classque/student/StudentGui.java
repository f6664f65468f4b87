/*
 * Declares every window operation a student client can invoke on its graphical front end, so
 * client code does not depend on one Swing layout. StudentApplet picks the implementation through
 * ClassqueUtility.useNewStudentGui, building either a StudentSwingNewGui with the user name or a
 * StudentSwingGui, and passes it into the StudentClient constructor. Most methods are void
 * commands, while the boolean and int queries report frame, panel and review state back to the
 * caller.
 */
package edu.solrovex.cs.classque.student;

import edu.solrovex.cs.classque.common.TransmissionInfo;

import java.util.ArrayList;

/**
 * Interface to allow picking from the two different GUI's for the
 * student client
 *
 *
 */
public interface StudentGui {

  /**
   * Receives the StudentClient that drives this GUI, with flag1 passed through unchanged.
   */
  public void setupFrame(StudentClient classqueManager, boolean flag1);

  public void setStatusLabelRed(String label);

  public void setStatusLabel(String label);

  public void setConnectionInfoLabel(String label);

  public void setConnectButtonEnabled(boolean flag);

  public void setConnectButtonEnabledLater(boolean flag);

  public void clearLayout();

  public void clearMainPanel();

  public void setConnectButton(String label);

  /**
   * Mirrors setConnectButton with the same parameter, just as setConnectButtonEnabledLater mirrors
   * setConnectButtonEnabled, so an implementation must supply both forms.
   */
  public void setConnectButtonLater(String label);

  /**
   * Carries a numeric errorCode alongside the label text.
   */
  public void newConnectionError(String label, int errorCode);

  public void createShareFrameLater(String label);

  public void createShareFrameAndJoinLater(String label1, String label2);

  public void disposeFrame();

  public void resetButtonPanel();

  public void setMinimumFrameSize();

  public void setHelpButtonVisible(boolean flag);

  public void setMainPanelMinimumToPreferredSize();

  public void packFrame();

  public void setMessagePanel(String message, int type);

  public void disposeReviewFrame();

  public void setSeeReviewPaneText(String text);

  public void makeShareFrameJoin(ArrayList<String> keys);

  /**
   * The parameters carry only positional names, so callers and implementations must agree on the
   * declared order.
   */
  public void fillReviewPanel(int arg1, int arg2, int arg3, String string,
          String string1, int arg6);

  public void refreshReviewButtonPanelLater();

  public void resetReviewsSentAndReceived();

  public boolean seeReviewFrameIsVisible();

  public void setSurveyButtonsVisibleRemote(boolean flag);

  public void refreshSeeMyReviews();

  public void clearSeeReviewFrame();

  public void setAllowHelpLater(boolean flag);

  public void hideAllShareWindowsLater();

  public void hideReviewWindowsLater();

  public boolean isMessagePanelVisible();

  public boolean isNextSurveyQuestionButtonVisible();

  public void clearShareFramesCreated();

  /**
   * Takes a list of TransmissionInfo entries, two flags and a count; the fillResponse methods
   * below take responses as strings or a list of strings.
   */
  public void fillPanelFromCommands(ArrayList<TransmissionInfo> tInfo,
          boolean flag1, boolean flag2, int num);

  public void fillResponseCheckboxes(ArrayList<String> list);

  public void fillResponseChoice(String response);

  public void fillResponseInt(String response);

  public void fillResponseArea(String response);

  public void sendIfNecessary();

  public void setSurveyNameLabelLater(String label, boolean flag1, boolean flag2);

  public void handleNetworkInputLater(String input);

  public void showSingleTraceFrame();

  public void showBarrierMayNotBePassed();

  public void showBarrierMayNotBePassedYet();

  public boolean getHardBarrierResponse();

  public void toFront();

  public void iconify(boolean state);

  public boolean getIsShowingFrame();

  public boolean getIsNormalFrame();

  public boolean getIsIconifiedFrame();

  /**
   * Returns the frame state as an int, unlike the boolean frame queries above it.
   */
  public int getExtendedState();

  public void clearReviewPanelIfDifferent(int selected);

  /**
   * Takes the same StudentClient type as setupFrame, plus four named initial flags.
   */
  public void promptForSetup(StudentClient studentClient, boolean initialReviewable, boolean initialRemote, boolean singleTraceDebugFlag, boolean draftGuiFlag);

  public void fixInitialFontSize(int i);

  public void resetReviewButtons();

  /**
   * Paired with getVisibility as a setter and getter.
   */
  public void setVisibility(boolean v);

  public boolean getVisibility();

  public void updateSharesList();

  public void setReviewPanelNotReviewable(boolean b);

}
