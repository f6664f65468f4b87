package edu.solrovex.cs.classque.masterserver;

import java.util.ArrayList;

/**
 * MasterServerResultHandler
 * This is implemented by the teacher program
 * It handles error and other reports coming from 
 * calling the master server
 */
public interface MasterServerResultHandler
{
   /**
    * handleMasterResult
    *    handle contents of master server return and take
    *    appropriate action
    * @param reportContents  -- contents of the report 
    */
   public void handleMasterResult(ArrayList<String> reportContents);
   

}
