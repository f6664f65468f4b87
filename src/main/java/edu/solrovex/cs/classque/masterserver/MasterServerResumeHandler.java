package edu.solrovex.cs.classque.masterserver;

import java.util.ArrayList;

/**
 * MasterServerResumeHandler
 * This defines what must be called to handle the contents of a
 * resume reply from the master server.
 */
public interface MasterServerResumeHandler 
{

   public void handleMasterReplyContentsResume(ArrayList<String> contents);
}
