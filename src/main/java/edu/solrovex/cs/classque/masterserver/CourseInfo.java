package edu.solrovex.cs.classque.masterserver;

import edu.solrovex.cs.classque.common.ClassqueEncryption;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * ClassqueMasterServer
 * This contains data on a given course on the ClassQue server
 *    the name
 *    the directory for running
 *    the place to look for the log files
 *    the password to access it
 */
public class CourseInfo implements ClassqueValues
{
   public static final String DEFAULT_RUN_CONFIG_FILE = "run/cqserverconfig.txt";
   public static final String DEFAULT_BASE_DIRECTORY_1 = "d:\\workspace-classque\\serverlogs";
   public static final String DEFAULT_BASE_DIRECTORY_2 = "/home/exampleuser/classque";
   
   public String name;                // Name of course:
   public String workingDir = null;   // working directory
   public String runConfigFile;       // name of run configuration file
   public ArrayList<String> logDirs;  // Names of the logging directories
   public ArrayList<StateLogInfo> logs;     // found logs and resumes
   private boolean encryptionDone = false;    // encryption done instance data
   private ClassqueEncryption encryption = null;  // encryption object for password checking
   
    
   public CourseInfo(String name)
   {
      this.name = name;
      runConfigFile = DEFAULT_RUN_CONFIG_FILE;
      logDirs = new ArrayList<String>();
      logs = new ArrayList<StateLogInfo>();
   }
   
   /**
    * setWorkingDir
    *    Set the working directory
    * @param s    working directory
    */
   public void setWorkingDir(String s)
   {
      workingDir = s;
   }
   
   /**
    * setRunConfigFile
    *         config file for the teacher program
    * @param s   config filename
    */
   public void setRunConfigFile(String s)
   {
      runConfigFile = s;
   }
   
   /**
    * addLogDir
    *        add a directory for log files
    * @param s  log dir, relative or absolute
    */
   public void addLogDir(String s)
   {
      logDirs.add(s);
   }
   
   /**
    * testPasswordResponse
    *    test if a response to a challenge is correct
    *        response by encrypting the challenge with the key
    * @param passwordChallengeHex   the challenge
    * @param response               the encrypted response to the challenge
    * @return true if access is granted
    */
   public boolean testPasswordResponse(String passwordChallengeHex,  byte response[])
   {
      System.out.println("Testing access to course " + name);
      if (!encryptionDone)
         encryption = getEncryption();
      if (encryption == null)
         return true;      // does not really require password, 
                           // always return OK;
      if ((response == null) || (response.length == 0))
         return false;
      String testString = encryption.decrypt(response);
      boolean access = passwordChallengeHex.equals(testString);
      System.out.println("     " + access);
      return access;
   }

   /**
    * toString
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      String s = "Name: " + name + "\n";
      s += "   Working directory: " + workingDir + "\n";
      s += "   Run Configuration: " + runConfigFile + "\n";
      for (int i = 0; i < logDirs.size(); i++)
         s += "   log directory: " + logDirs.get(i) + "\n";
      s += "   Number of logs found: " + logs.size() + "\n";
      for (int i = 0; i < logs.size(); i++)
      {
         s += "      log: " + logs.get(i) + "\n";
         int resumeCount = logs.get(i).getResumeFilesCount();
         for (int j = 0; j < resumeCount; j++)
            s += "          " + logs.get(i).getResumeFile(j) + "\n";
            
            
      }
         
      return s;
   }
   
   /**
    * reset
    *    re-reads the encryption key and refills the logs
    */
   public void reset()
   {
      encryptionDone = false;
      fillLogs();
   }

   /**
    * fillLogs
    *    fill the log fields 
    */
   public void fillLogs()
   {
      if (! encryptionDone)
      {
         encryption = getEncryption();
      }
      encryptionDone = true;
       logs.clear();
       for (int i = 0; i < logDirs.size(); i++)
       {
          fillLogs(logDirs.get(i));
       }
       Collections.sort(logs);
   }

   /**
    * getEncryption
    *       get the encryption key from the config file
    * @return encryption key or null if none
    */
    private ClassqueEncryption getEncryption()
    {
       File file = new File(workingDir, runConfigFile);
       System.out.println("Trying to read config file for " + name + ": " + file);
       String contents = ClassqueUtility.readFile(file.toString());
       if (contents == null)
       {
          System.out.println("Could not read config file for " + name);
          return null;
       }
       System.out.println("Got config file for " + name + " of size " + contents.length());
       
       
       StringTokenizer stk = new StringTokenizer(contents, "\n\r");
       while (stk.hasMoreTokens())
       {
          String token = stk.nextToken().trim();
          if (! token.startsWith("password "))
             continue;
          token = token.substring("password".length()).trim();
          System.out.println("   found password entry");
          
          if (token.length() > 0)
             return ClassqueEncryption.makeEncryption(token);
          return null;
       }
       return null;
    }

    /**
     * getCorrespondingStateLogInfo
     *     find the log whose file name matches the base name of a resume file
     * @param s   resume file name
     * @return matching log or null if none
     */
    private StateLogInfo getCorrespondingStateLogInfo(String s)
    {
       int ind = s.indexOf("_resume_");
       if (ind == -1)
          return null;
       String filename = s.substring(0, ind) + ".txt";
       for (int i = 0; i < logs.size(); i++)
       {
          if (logs.get(i).filename.equals(filename))
             return logs.get(i);
       }
       return null;
    }
       
    /**
     * fillLogs
     *     fill logs from one logging directory
     * @param logdir   name of logging directory, 
     *                 relative or absolute
     */
    private void fillLogs(String logdir)
    {
       File directory = new File(workingDir, logdir);
       String files[] = directory.list();
       if (files == null)
          return;
       for (int i = 0; i < files.length; i++)
       {
          StateLogInfo info = StateLogInfo.makeStateLogInfo(workingDir, logdir, files[i]);
          if (info != null)
             logs.add(info);
       }
       
       for (int i = 0; i < files.length; i++)
       {
          StateLogInfo info = getCorrespondingStateLogInfo(files[i]);
          if (info != null)
             info.addResumeFile(files[i]);
       }
       for (int i = 0; i < logs.size(); i++)
          logs.get(i).sortResumeFiles();
    }
}
