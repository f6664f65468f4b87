/*
 * Holds one query definition: a type code, name, prompt, choice labels with per-choice annotations
 * and grade values, overall grade points, review and student-grading flags, and for type 4 a
 * points-range list. It converts this state to and from two backtick-separated text forms.
 * makeResetLine builds command lines whose type code carries +20/+60 flag offsets, and
 * makeFromTokens reads them back. convertToSaveStringNew builds a save string whose short type
 * name carries "-nr"/"-ng" suffixes, and makeFromStringNew reads it back. revise copies another
 * descriptor's content in place and adjusts a Query's stored responses to fit. One static flag,
 * once set by setImmutable, makes the type, prompt, name and choice setters do nothing on every
 * instance.
 */
package edu.solrovex.cs.classque.common.query;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.TransmissionInfo;

import java.util.ArrayList;

public class QueryDescriptor implements ClassqueValues{

  /**
   * Shared by all instances; nothing shown sets it back to false once setImmutable has run.
   */
  private static boolean immutable = false;
  
  private int type;
  private String prompt;
  private String name;
  private String[] choiceLabels;
  private String annotation = "";
  /**
   * annotations and grades are sized to choiceLabels by the constructor, duplicate and revise;
   * setAnnotations, setGrades and setChoiceLabels replace arrays without checking lengths.
   */
  private String[] annotations;
  private int[] grades;
  private int gradePoints = 0;
  private boolean reviewable = true;
  private boolean gradeable = true;
  /**
   * Holds the normalized text from QueryPointsRange.parseList, e.g. "1-5:2, 6-:0".
   */
  private String numberGradeList = "";
  private static final int MAX_SHORT_DESCRIPTOR_LENGTH = 50;
  
  /**
   * The label array is stored as given, not copied, and must not be null because its length sizes
   * the other arrays.
   */
  public QueryDescriptor(int type, String name, String prompt, String[] choiceLabels) {
    super();
    this.type = type;
    this.name = name;
    this.prompt = prompt;
    this.choiceLabels = choiceLabels;
    annotations = new String[choiceLabels.length];
    grades = new int[choiceLabels.length];
    for(int i=0; i<choiceLabels.length; i++) {
      annotations[i] = "";
      grades[i] = 0;
    }
    // The flags start at whatever the type permits, so a type that cannot be reviewed or graded
    // starts with that flag false.
    reviewable = Query.canBeReviewed(type);
    gradeable = Query.canBeStudentGraded(type);
  }
    
  public boolean isNormalQuery() {
    if(type<5)
      return true;
    return false;
  }
  
  public void setNumberGradeList(String s) {
    // Other types ignore the call. The text is parsed and rewritten in sorted, non-overlapping
    // form, so "6-:0, 1-5:2" is stored as "1-5:2, 6-:0".
    if(type==4)
      numberGradeList = QueryPointsRange.parseList(s);
  }
  
  public String getNumberGradeList() {
    return numberGradeList;
  }
  
  public void setGradePoints(int n) {
    gradePoints = n;
  }
  
  public int getGradePoints() {
    return gradePoints;
  }

  public void setGrade(int which, int value) {
    // An out-of-range index is silently ignored here, and getGrade returns 0 for one.
    if(which < 0  || which >= grades.length)
      return;
    grades[which] = value;
  }
  
  public int getGrade(int which) {
    if(which < 0  || which >= grades.length)
      return 0;
    return grades[which];
  }

  public int[] getGrades() {
    // Returns the live array, so changes by the caller alter this descriptor.
    return grades;
  }
 
  public boolean isReviewable() {
    return reviewable;
  }
   
  public boolean isGradeable() {
    return gradeable;
  }

  /**
   * A type that disallows review forces false, so reviewInhibited reports only a user choice on a
   * type that permits review.
   */
  public void setReviewable(boolean f) {
    if(Query.canBeReviewed(type))
      reviewable = f;
    else
      reviewable = false;
  }
  
  public void setGradeable(boolean f) {
    if(Query.canBeStudentGraded(type))
      gradeable = f;
    else
      gradeable = false;
  }
  
  /**
   * True only when the type allows review but the flag is off; this condition drives the "-nr"
   * suffix and the +20 type offset.
   */
  public boolean reviewInhibited() {
    if(Query.canBeReviewed(type) && !reviewable)
      return true;
    else
      return false;
  }
  
  public boolean gradeInhibited() {
    if(Query.canBeStudentGraded(type) && !gradeable)
      return true;
    else
      return false;
  }

  public boolean isBarrier() {
    if(type == 8  ||  type == 7 ||  type == 9)
      return true;
    else
      return false;
  }
  
  /**
   * Type 7 gives five dashes, type 8 doubles them to ten, and type 9 gives "!!!!!".
   */
  public String getBarrierString() {
    if(!isBarrier())
      return "";
    String s = "-----";
    if(type == 8)
      s = s + s;
    if(type == 9)
      s = "!!!!!";
    return s;
  }
  
  public void resetName(String s) {
    name = s;
  }

  /**
   * Makes new label, annotation and grade arrays. The constructor re-derives the flags from the
   * type, so they are then overwritten with this instance's values. The loop indexes by
   * annotations.length into arrays sized by choiceLabels.length, so it relies on the two lengths
   * being equal.
   */
  public QueryDescriptor duplicate() {
    String s[] = new String[choiceLabels.length];
    for ( int i=0; i<choiceLabels.length; i++) {
      s[i] = choiceLabels[i];
    }
    QueryDescriptor qd = new QueryDescriptor(type, name, prompt, s);
    qd.gradePoints = gradePoints;
    qd.reviewable = reviewable;
    qd.gradeable = gradeable;
    qd.annotation = annotation;
    for(int i=0; i<annotations.length; i++) {
      qd.annotations[i]  = annotations[i];
      qd.grades[i] = grades[i];
    }
    qd.numberGradeList = numberGradeList;
    return qd;
  }
  
  /**
   * E.g. the display name plus "-nr-ng" when the type allows both features and both are turned
   * off.
   */
  public String getDisplayNameNRNG() {
    String s = Query.getDisplayName(type);
    if(reviewInhibited())
      s += "-nr";
    if(gradeInhibited())
      s += "-ng";
    return s;
  }
  
  /**
   * Returns false and changes nothing if either descriptor has type 5 or 6. A change of type or
   * choice count clears q's responses. For type 0 with an unchanged count, responses are passed
   * through fixResponses in two passes: old label i to the placeholder "`i", then placeholder to
   * new label i. Other same-shape types leave responses alone. Name, reviewable and gradeable keep
   * their current values.
   */
  public boolean revise(QueryDescriptor qd, Query q) {
    if(type==5  ||  type==6   ||    qd.type==5 || qd.type==6)
      return false;
    if(type != qd.type || choiceLabels.length != qd.choiceLabels.length ) {
      q.clearResponses();
    } else if (type == 0) {
      for(int i=0; i<choiceLabels.length; i++ ) {
        q.fixResponses(choiceLabels[i], "`" + i);
      }
      for(int i=0; i<choiceLabels.length; i++ ) {
        q.fixResponses("`" + i, qd.choiceLabels[i]);
      }
    }
    type = qd.type;
    prompt = qd.prompt;
    gradePoints = qd.gradePoints;
    choiceLabels = new String[qd.choiceLabels.length];
    grades = new int[qd.choiceLabels.length];
    for (int i=0; i<choiceLabels.length; i++) {
      choiceLabels[i] = qd.choiceLabels[i];
      grades[i] = qd.grades[i];
    }
    
    annotation = qd.annotation;
    annotations = new String[qd.annotations.length];
    for(int i=0; i<annotations.length; i++) {
      annotations[i] = qd.annotations[i];
    }
    numberGradeList = qd.numberGradeList;
    return true;
  }
  
  public static void setImmutable() {
    immutable = true;
  }
  
  /**
   * Expects tokens laid out as makeResetLine writes them after the command, type, name and prompt.
   * For n choices: [0] encoded annotation, [1] n, then n label/annotation pairs at 2..2n+1, grade
   * points at 2n+2, and n grades from 2n+3. A type above 9 is decoded by subtracting 60 (not
   * gradeable) and then 20 (not reviewable): 84 becomes 4 with both flags inhibited, and 24
   * becomes 4 with only review inhibited.
   */
  public static QueryDescriptor makeFromTokens(int type, String name, String prompt, ArrayList<String> tokens) {
    
    boolean inhibitReview = false;
    boolean inhibitGradeable = false;
    QueryDescriptor qd = null;
    if(type > 9) {
      if(type >= 60) {
        type -= 60;
        inhibitGradeable = true;
      }
      if(type >= 20) {
        type -= 20;
        inhibitReview = true;
      }
    }

    try {
      // A missing or non-numeric count, or a missing label or annotation token, makes the method
      // return null. Grade points and per-choice grades are optional and default to 0.
      int numChoices = Integer.parseInt(tokens.get(1));
      String[] choices = new String[numChoices];
      String[] annotations = new String[numChoices];
      for(int i = 0; i<numChoices; i++) {
        choices[i] = tokens.get(2*i+2);
        annotations[i] = ClassqueUtility.decodeAnnotation(tokens.get(2*i+3));
      }
      
      qd = new QueryDescriptor(type, name, prompt, choices);
      // Flags are applied after construction because the constructor resets them from the type.
      if(inhibitReview)
        qd.setReviewable(false);
      if(inhibitGradeable)
        qd.setGradeable(false);
      qd.gradePoints = getNumberFromTokens(tokens, 2+2*numChoices, 0);
      for(int i=0; i<numChoices; i++) {
        qd.setGrade(i, getNumberFromTokens(tokens, 3+2*numChoices+i, 0));
      }
      
      
      qd.annotation = ClassqueUtility.decodeAnnotation(tokens.get(0));
      qd.annotations = annotations;
      if(type==4   &&  tokens.size()>3)
        qd.numberGradeList = tokens.get(3);
      return qd;
    } catch (NumberFormatException e) {
      return null;
    } catch (Exception e1) {
      return null;
    }
  }
  
  /**
   * Any missing index or non-numeric token yields defaultValue instead of an exception.
   */
  private static int getNumberFromTokens(ArrayList<String> tokens, int which, int defaultValue) {
    try {
      return Integer.parseInt(tokens.get(which));
    } catch (Exception e) {
      return defaultValue;
    }
  }
  
  /**
   * Debug-style listing with the raw numeric type; it indexes annotations and grades by choice
   * index, so all three arrays must have the same length.
   */
  public String getLongDescriptor() {
    StringBuilder sb = new StringBuilder();
    sb.append("Type: " + getType()+"\n");
    sb.append("   name: " + name+"\n");
    sb.append("   prompt: " + getPrompt()+"\n");
    sb.append("   annotation: " + getAnnotation()+"\n");
    sb.append("   grade points: " + gradePoints+"\n");
    for(int i=0; i<getChoiceLabels().length; i++) {
      sb.append("        " + getChoiceLabels()[i]+":   "+getAnnotations()[i]+"("+grades[i]+")\n");
    }
   if(type==4)
     sb.append("   grade list: " + numberGradeList+"\n");
    return sb.toString();
  }
  
  public String getTextString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Query Type: " + Query.getDisplayName(getType())+"\n");
    sb.append("   name: " + name+"\n");
    sb.append("   prompt: " + getPrompt()+"\n");
    sb.append("   annotation: " + getAnnotation()+"\n");
    sb.append("   grade points: " + gradePoints+"\n");
    for(int i=0; i<getChoiceLabels().length; i++) {
      sb.append("   Choice " + (i+1) + ":        " + getChoiceLabels()[i]+"\n");   
      sb.append("   Choice " + (i+1) + " Annotation:   " + getAnnotations()[i]+"\n");
      sb.append("   Choice " + (i+1) + " Points: " + grades[i]+"\n"); 
    }
    if(type==4)
      sb.append("   grade list: " + numberGradeList+"\n");
    return sb.toString();
  }
  
  public boolean getMultipleAnswers() {
    if(type==2)
      return true;
    return false;
  }
  
  public int getType() {
    return type;
  }
  
  public String getName() {
    return name;
  }
  
  public String getPrompt() {
    return prompt;
  }
  
  public String[] getChoiceLabels() {
    return choiceLabels;
  }
  
  public String makeResetLine( ) {
    return makeResetLine("TEACHERRESETQUERY ");
  }

  public String makeSaveLine( ) {
    return makeResetLine("TOTEACHERSAVEQUERY ");
  }
  
  public String makeReviseLine() {
    return makeResetLine("TOTEACHERREVISEQUERY ");
  }
  
  public String makeSendReviseLine() {
    return makeResetLine("TEACHERREVISEQUERY ");
  }

  public String makeListLine( ) {
    return makeResetLine("TOTEACHERQUERYLISTENTRY ");
 }
  
  /**
   * Output is command, then `type`name`prompt`annotation`count, then a `label`annotation pair per
   * choice, then `points and a `grade per choice. A type that permits review but has it off is
   * sent as type+20, and one with student grading off gets a further +60. For example, type 3 with
   * both inhibited would go out as 83, which makeFromTokens decodes back to 3.
   */
  private String makeResetLine(String command) {
    int numChoices = choiceLabels.length;
    StringBuilder sb = new StringBuilder();
    int fixedType = type;
    if(Query.canBeReviewed(type) && !reviewable)
      fixedType = type+20;
    if(Query.canBeStudentGraded(type) && !gradeable)
      fixedType += 60;
    
    sb.append(command+'`'+fixedType+'`'+name+'`'+prompt+'`' + ClassqueUtility.encodeAnnotation(annotation)  +'`'+numChoices);
    for(int i=0; i<numChoices; i++) {
      sb.append('`'+choiceLabels[i]+'`' + ClassqueUtility.encodeAnnotation(annotations[i]));
    }
    
    sb.append("`"+gradePoints);
    for(int i=0; i<numChoices; i++) {
      sb.append("`"+grades[i]);
    }
    // A trailing backtick follows the grades only when there are choices; for type 4 the list is
    // then appended after another backtick.
    if(numChoices > 0)
      sb.append('`');
    if(type==4)
      sb.append("`"+numberGradeList);
    return sb.toString();
  }
  
  /**
   * serialNumber is used as the type code, and -1 is rejected. tokens[1] is the name and tokens[2]
   * the prompt. The first three tokens are removed from the caller's own list, so the remainder
   * starts with the annotation that the other overload expects.
   */
  public static QueryDescriptor makeFromTokens(int serialNumber, ArrayList<String> tokens) {
    if(tokens.size()<3)
      return null;
    int type = serialNumber;
    if(type == -1)
      return null;
    String name = tokens.get(1);
    String prompt = tokens.get(2);
    tokens.remove(0);
    tokens.remove(0);
    tokens.remove(0);
    QueryDescriptor qd =  makeFromTokens(type, name, prompt, tokens);
    return qd;
  }

  public String getAnnotation() {
    return annotation;
  }

  public void setAnnotation(String s) {
    annotation = s;
  }


  public String[] getAnnotations() {
    return annotations;
  }
  
  /**
   * Unlike getAnnotations, returns a new array, so the caller can change it without affecting this
   * descriptor.
   */
  public String[] getAnnotationsClone() {
    String[] a = new String[annotations.length];
    for (int i=0; i<a.length; i++) {
      a[i] = annotations[i];
    }
    return a;
  }
  
  /**
   * No bounds check: an index outside the annotation array throws.
   */
  public void setAnnotation(int which, String s) {
    annotations[which] = s;
  }
  
  public void setAnnotations(String[] annotations) {
    this.annotations = annotations;
  }

  public void setGrades(int[] a) {
    this.grades = a;
  }

  /**
   * Type 5 shows its display name and the name, trimmed; type 6 shows only its display name. Other
   * types are cut to 50 characters.
   */
  public String toString() {
    if(type == 5)
      return (Query.getDisplayName(5) + " " + name).trim();
    if(type == 6)
      return Query.getDisplayName(6);
    String s = name + ": " + Query.getDisplayName(type) +" " + prompt;
    if(s.length()<=MAX_SHORT_DESCRIPTOR_LENGTH)
      return s;
    return s.substring(0,MAX_SHORT_DESCRIPTOR_LENGTH);
  }
  
  /**
   * Every field ends in a backtick. The per-choice grades are written only if at least one is
   * nonzero; makeFromStringNew reads missing grades as 0, so all-zero grades round-trip. Types 5
   * and 6 have short forms with no choice data.
   */
  public String convertToSaveStringNew() {
    if(type == 5)
     return  Query.getShortName(5) + '`' + name + '`' ;
    if(type == 6)
      return Query.getShortName(6);
    String typeName = Query.getShortName(type);
    if(!reviewable  &&  Query.canBeReviewed(type))
      typeName = typeName + "-nr";
    if(!gradeable  &&  Query.canBeStudentGraded(type))
      typeName = typeName + "-ng";
    String s =  typeName + '`' + name + '`' + prompt + '`' + ClassqueUtility.encodeAnnotation(annotation) + '`' + choiceLabels.length + '`';
    for(int i=0; i<choiceLabels.length; i++) {
      s = s +  choiceLabels[i] + '`' +  ClassqueUtility.encodeAnnotation(annotations[i]) + '`';
    }
    s = s  + gradePoints + '`';
    boolean gradesFlag = false;
    for(int i=0; i<grades.length; i++) {
      if(grades[i] != 0)
        gradesFlag = true;
    }
    if(gradesFlag) {
      for(int i=0; i<choiceLabels.length; i++) {
        s = s + grades[i] + '`';
      }
    }
    if(type == 4) 
      s = s + numberGradeList + '`';
    return s;
  }
  
  /**
   * The command is the short type name, lowercased. Suffix stripping runs twice, so either order
   * works: for "x-nr-ng" the first -nr check fails, -ng is stripped, and then -nr is stripped.
   * Token layout for n choices: [0] name, [1] prompt, [2] encoded annotation, [3] n,
   * label/annotation pairs from index 4 (labels trimmed), points at 2n+4, and grades from 2n+5.
   */
  public static QueryDescriptor makeFromStringNew(String s) {
    int gradePoints = 0;
    boolean inhibitReview = false;
    boolean inhibitGradeable = false;
    TransmissionInfo info = new TransmissionInfo(s);
    String infoCommand = info.command.toLowerCase();
    if(infoCommand.endsWith("-nr")) {
      inhibitReview = true;
      infoCommand = infoCommand.substring(0, infoCommand.length()-"-nr".length());
    }
    if(infoCommand.endsWith("-ng")) {
      inhibitGradeable = true;
      infoCommand = infoCommand.substring(0, infoCommand.length()-"-ng".length());
    }
    
    if(infoCommand.endsWith("-nr")) {
      inhibitReview = true;
      infoCommand = infoCommand.substring(0, infoCommand.length()-"-nr".length());
    }
    if(infoCommand.endsWith("-ng")) {
      inhibitGradeable = true;
      infoCommand = infoCommand.substring(0, infoCommand.length()-"-ng".length());
    }
    
    // The type 6 form needs no tokens, so it is checked before the token-count test.
    if(infoCommand.equals(Query.getShortName(6)))
      return new QueryDescriptor(6, "", "", new String[0]);
    if(info.tokens.size()<1) 
      return null;
    if(infoCommand.equals(Query.getShortName(5))) {
      return new QueryDescriptor(5, info.tokens.get(0), "", new String[0]);
    }
    try {
      int type = Query.getTypeFromShortName(infoCommand);
      if(type < 0)
        return null;
      String name = info.tokens.get(0);
      String prompt = info.tokens.get(1);
      String annotation =( info.tokens.get(2));
      annotation = ClassqueUtility.decodeAnnotation(annotation);
      int numChoices = info.getNumber(3);
      if(numChoices<0)
        return null;
      String[] annotations = new String[numChoices];
      String[] choices = new String[numChoices];
      int[] grades = new int[numChoices];
      choices = new String[numChoices];
      for (int i=0; i<numChoices; i++) {
        choices[i] = info.tokens.get(2*i+4).trim();
        annotations[i] = ClassqueUtility.decodeAnnotation(info.tokens.get(2*i+5));
        grades[i] = info.getNumber(5+2*numChoices+i, 0);
      }
      gradePoints = info.getNumber(4+2*numChoices, 0);
      QueryDescriptor qd = new QueryDescriptor(type, name, prompt, choices);
      qd.gradePoints = gradePoints;
      for(int i=0; i<numChoices; i++) {
        qd.grades[i] = grades[i];
      }
      // Both setters also force false for types that do not permit the feature.
      qd.setReviewable(!inhibitReview);
      qd.setGradeable(!inhibitGradeable);
      qd.annotation = annotation;
      qd.annotations = annotations;
      if(type==4)
        showTokens(info.tokens);
      if(type==4  &&  info.tokens.size()>5)
        qd.numberGradeList = info.tokens.get(5);
      return qd;
    } catch (Exception e) {
      return null;
    }
  }
  
  private static void showTokens(ArrayList<String> v) {
  }
  
  private boolean checkImmutable(String s) {
    if(immutable)
      return true;
    return false;
  }
  
  /**
   * Re-derives reviewable and gradeable from the new type, discarding earlier settings; the choice
   * arrays are left unchanged.
   */
  public void setType(int t) {
    if(checkImmutable("type"))
      return;
    type = t;
    reviewable = Query.canBeReviewed(type);
    gradeable = Query.canBeStudentGraded(type);
  }
  
  public void setPrompt(String s) {
    if(checkImmutable("prompt"))
      return;
    prompt = s;
  }
  
  public void setName(String s) {
    if(checkImmutable("name"))
      return;
    name = s;
  }

  public void setChoiceLabels(String[] s) {
    if(checkImmutable("choices"))
      return;
    choiceLabels = s;
  }

}
