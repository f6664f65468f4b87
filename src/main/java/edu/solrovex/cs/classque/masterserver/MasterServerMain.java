/*
 * Reads a line-oriented configuration file named on the command line, builds one CourseInfo per
 * "course" entry, and starts a ClassqueMasterServer with those courses and the port, master
 * password and mail host. The settings live in static fields that setFromConfigFile fills before
 * main passes them on. Global keys may appear anywhere in the file. Keys such as "directory",
 * "config" and "logdir" apply to the most recent "course" line. A bare "standard" line gives every
 * course without a "directory" line a default working directory and log directories.
 */
package edu.solrovex.cs.classque.masterserver;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * MasterServerMain
 * This contains the main for the ClassQue master server
 */
public class MasterServerMain implements ClassqueValues
{
   /**
    * Used as the master password unless a "password" line replaces it.
    */
   private static final String DEFAULT_MASTER_PASSWORD = "pw12947";
   private static int port = 12947;
   private static String password = DEFAULT_MASTER_PASSWORD;
   private static String mailHost = "";
   /**
    * Set by a bare "standard" line and only acted on after the whole file is read.
    */
   private static boolean standard = false;
           
   /**
    * Filled by setFromConfigFile in file order, so it must be created before that call.
    */
   private static ArrayList<CourseInfo> courseList;
   
   /**
    * main
    *   Main master server
    * @param args
    *     1) the name of the config file
    */
   public static void main(String[] args)
   {
      // The version check applies only when "-version" is the sole argument.
      if ((args.length == 1) && (args[0].equals("-version")))
      {
         System.out.println("ClassQue Master Server version 2.00, August 15, 2011");
         return;
      }
      System.out.println("Master Server Main");
      courseList = new ArrayList<CourseInfo>();
      if (args.length == 0)
      {
         System.out.println("Requires one command line parameter");
         return;
      }
      // Only the first argument is read. Parsing stops at the first bad line, and courses already
      // closed by a later "course" line are kept.
      setFromConfigFile(args[0]);
      // Empty if the file could not be read or it held no "course" line.
      if (courseList.size() == 0)
      {
         System.out.println("No courses found");
         return;
      }
      CourseInfo courses[] = new CourseInfo[courseList.size()];
      for (int i = 0; i < courses.length; i++)
         courses[i] = courseList.get(i);
      
      
      ClassqueMasterServer server = new ClassqueMasterServer(courses, port, password, mailHost);
      server.fillLogs();
      
      server.showCourses();
      
      
   }

   
   /**
    * setFromConfigFile
    *     set the private data from  a configuration file
    * @param filename name of the configuration file
    */
   private static void setFromConfigFile(String filename)
   {
      // A null result means nothing was read, so every setting keeps its default.
      String contents = ClassqueUtility.readFileTryResource(filename);
      if (contents == null)
         return;
      // Splitting on both CR and LF handles either line ending, and blank lines vanish because the
      // tokenizer skips runs of delimiters.
      StringTokenizer stk = new StringTokenizer(contents, "\n\r");
      CourseInfo course = null;
      while (stk.hasMoreTokens())
      {
         String line = stk.nextToken();
         System.out.println("got line !" + line + "!");
         // A line is a comment only if ';' is its very first character, since this check does not
         // trim the line.
         if (line.startsWith(";"))
            continue;
         if (line.trim().equals("standard"))
         {
            System.out.println("Using standard default configuration");
            standard = true;
            continue;
         }
            
         // Every other line must yield a keyword and a value. A null result ends parsing but keeps
         // what was read so far.
         String parsedString[] = ClassqueUtility.parse2Strings(line);
         if (parsedString == null)
         {
            System.out.println("Invalid token in configuration file");
            return;
         }
         if (parsedString[0].equals("port"))
         {
            try
            {
               port = Integer.parseInt(parsedString[1]);
               continue;
            }
            catch (NumberFormatException nfe)
            {
               System.out.println("Invliad port number: " + parsedString[1]);
               return;
            }
         }
         if (parsedString[0].equals("gmailusername"))
         {
        	 // Set statically
        	 ReportMailer.setGmailUsername(parsedString[1]);
        	 continue;
         }
         if (parsedString[0].equals("gmailpassword"))
         {
        	 // Set statically
        	 ReportMailer.setGmailPassword(parsedString[1]);
        	 continue;
         }
         if (parsedString[0].equals("password"))
         {
            password = parsedString[1];
            continue;
         }
         if (parsedString[0].equals("mailhost"))
         {
            mailHost = parsedString[1];
            continue;
         }
         // A new "course" line stores the previous course. For "course A", "logdir x", "course B",
         // A is stored here and B is stored after the loop.
         if (parsedString[0].equals("course"))
         {
            if (course != null)
               courseList.add(course);
            course = new CourseInfo(parsedString[1]);
            continue;
         }
         // All following require a preceding course name
         if (course == null)
         {
            System.out.println("Configuration file missing course name");
            return;
         }
         
         // A keyword not matched below is ignored without a message.
         if (parsedString[0].equals("directory"))
         {
            // working directory 
            course.setWorkingDir(parsedString[1]);
            continue;
         }
         if (parsedString[0].equals("config"))
         {
            course.setRunConfigFile(parsedString[1]);
            continue;
         }
         if (parsedString[0].equals("logdir"))
         {
            course.addLogDir(parsedString[1]);
            continue;
         }
      }
      if (course != null)
         courseList.add(course);
      if (standard)
      {
   	  // Because this runs after the loop, "standard" can appear before or after the course lines.
   	  // A course's "config" and "logdir" values are kept.
   	  for (CourseInfo ci : courseList)
	      {
   		  if (ci.workingDir == null)
   		  {
   			  setStandard(ci);
   		  }
	      }
   	  return;
      }


   }


   /**
    * setStandard
    *     use the standard directory layout for a course
    * @param course   course to configure
    */
   private static void setStandard(CourseInfo course)
   {
	   // For course "cs101" this gives "../courses/cs101", with "logs" and "logs/processed"
	   // resolved under it. These are appended after any "logdir" entries already given.
	   course.setWorkingDir("../courses/" + course.name);
	   course.addLogDir("logs");
	   course.addLogDir("logs/processed");
   }

}
