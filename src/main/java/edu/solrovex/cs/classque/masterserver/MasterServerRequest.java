/*
 * Performs one request to the master server on its own thread, which each constructor starts as
 * soon as the fields are set. The thread builds an encryption from the master password and
 * optionally waits. It then connects, answers the server's challenge line by encrypting it and
 * sending the hex, and writes the request text plus an optional second string or byte list. It
 * reads reply lines until the server closes the stream. A non-empty reply goes to the handler,
 * while any failure is reported through showMessage instead and the handler is not called.
 */
package edu.solrovex.cs.classque.masterserver;

import edu.solrovex.cs.classque.common.ClassqueEncryption;
import edu.solrovex.cs.classque.common.ClassqueUtility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;

/**
 * MasterServerRequest
 * This makes a request to a master server.  It is assumed that this occurs in a 
 * different thread.
 */
public class MasterServerRequest extends Thread
{
   /**
    * Static, so once set it applies to every request in the process. Nothing clears it.
    */
   private static boolean headless = false;
   private String request;             // Request string
   private String request1;            // Second line of request (if not null)
   private byte list[] = null;         // list for student info (if not null)
   private ClassqueEncryption encryption;   // Used for encryption of messages
   private String masterPassword;           // used in creating the encryption key
   private String masterServer;             // host name of master server
   private int masterPort;                  // port of master server
   private MasterServerResultHandler teacher;
   /**
    * Milliseconds to wait before connecting, since it is passed to Thread.sleep.
    */
   private long delay = 0;
 
   public MasterServerRequest(MasterServerResultHandler teacher, String request, String pw, String server, int port, long delay)
   {
      this.teacher = teacher;
      this.request = request;
      request1 = null;
      masterPassword = pw;
      masterServer = server;
      masterPort = port;
      this.delay = delay;
      // The thread starts inside the constructor, so the caller has nothing to join and any result
      // arrives only through the handler.
      start();
   }

   public MasterServerRequest(MasterServerResultHandler teacher, String request, String request1, String pw, String server, int port, long delay)
   {
      this.teacher = teacher;
      this.request = request;
     this.request1 = request1;
      masterPassword = pw;
      masterServer = server;
      masterPort = port;
      this.delay = delay;
      start();
   }
   
   public MasterServerRequest(MasterServerResultHandler teacher, String request, byte list[], String pw, String server, int port, long delay)
   {
      this.teacher = teacher;
      this.request = request;
      request1 = null;
      this.list = list;
      masterPassword = pw;
      masterServer = server;
      masterPort = port;
      this.delay = delay;
      start();
   }
  /**
    * set headless - will write to System.out, not to graphical display
    */
   public static void setHeadless()
   {
      headless = true;
   }
   
   private void showMessage(String s)
   {
      if (headless)
         System.out.println(s);
      else
         ClassqueUtility.showMessage(s, null);
   }

   public void run()
   {
      // The null check comes after the delay, so a missing password is reported only once the wait
      // is over.
      encryption = ClassqueEncryption.makeEncryption(masterPassword);
      if (delay > 0)
      {
         try
         {
            // An interrupt ends the wait early and the request goes ahead.
            sleep(delay);
         }
         catch (InterruptedException ie) {};
      }
      if (encryption == null)
      {
         showMessage("Connection requires a password");
         return;
      }
      Socket socket = null;
      try
      {
         socket = new Socket(masterServer, masterPort);
      }
      catch (Exception e)
      {
         showMessage("Error connecting to master server " + masterServer);
         return;
      }
      DataOutputStream out;
      BufferedReader in;
      try
      {
         out = new DataOutputStream(socket.getOutputStream());
         in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      }
      catch (IOException e)
      {
         closeSocket(socket);
         showMessage("Error communicating with master server");
         return;
      }
      
      try 
      {    
         // CourseInfo.testPasswordResponse checks such a response by decrypting it and comparing
         // the text with the challenge.
         String passwordChallenge = in.readLine();
         byte t1[] = encryption.encrypt(passwordChallenge);
         String t2 = ClassqueEncryption.arrayToHexString(t1) + "\n";
         out.write(t2.getBytes());
      }
      catch (Exception e)
      {
         closeSocket(socket);
         showMessage("Error receiving password challenge");
         return;
      }

      try
      {
         // No line ending is added here, so callers must include their own. getBytes uses the
         // platform default charset.
         out.write(request.getBytes());
         if (request1 != null)
            out.write(request1.getBytes());
         if (list != null)
            out .write(list);
      }
      catch (Exception e)
      {
         closeSocket(socket);
         showMessage("Error sending request master server");
         return;
      }
      ArrayList<String> results = new ArrayList<String>();
      try
      {
         // Every line is read until the server closes its side, because the reply has no end
         // marker.
         for (;;)
         {
            String result = in.readLine();
            if (result == null)
               break;
            results.add(result);
         }
      }
      catch (Exception e)
      {
         closeSocket(socket);
         showMessage("Error receiving reply from master server");
         return;
      }
      closeSocket(socket);
      // A connection that returns no lines produces no callback.
      if (results.size() == 0)
         return;
      // Runs on this request thread, not on the thread that created the request.
      teacher.handleMasterResult(results);
   }

   /**
    * Errors on close are ignored. Every exit path after the connect calls this.
    */
   private static void closeSocket(Socket socket)
   {
      try
      {
         socket.close();
      }
      catch (IOException e) {}
   }

}
