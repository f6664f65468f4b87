package edu.solrovex.cs.classque.masterserver;

import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.common.TwoStrings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 This class sends email.
 */

public class ReportMailer {
    /**
     * Milliseconds the sending thread sleeps after each delivery attempt.
     */
    private static final long DEFAULT_SLEEP_TIME = 3000;
    private static String gmailUsername = null; // set to null if gmail not used
    private static String gmailPassword = null;
    /**
     * One sending thread and one message queue serve every ReportMailer instance in the process.
     */
    private static SendingThread sendingThread = null;
    private static ReportMessages rm = null;
    private static boolean inhibitMailSend = false;
    private String mailHost;

    /**
     @param mailHost Host of mail server
     @param sleepTime Interval between attempts to send emails
     @param rm Error message queue
     */
    public ReportMailer(String mailHost, long sleepTime,
                        ReportMessages rm) {
        this.mailHost = mailHost;
        // Only the first instance creates the thread, so sleepTime and rm passed to later
        // constructors are ignored.
        makeSendingThread(sleepTime, rm);
    }

    /**
     Uses the default interval between attempts to send emails.
     @param rm Error message queue
     @param mailHost Host of mail server
     */
    public ReportMailer(ReportMessages rm,
                        String mailHost) {
        this(mailHost, DEFAULT_SLEEP_TIME, rm);
    }

    /**
     Sets whether each message should actually be sent.
     @param b If true, prevents sending emails.
     */
    public static void setInhibitMailSend(boolean b) {
        inhibitMailSend = b;
    }

    /**
     Sets the username to be used in gmail authentication, if gmail is used.

     @param s The gmail account name
     */
    public synchronized static void setGmailUsername(String s) {
        gmailUsername = s;
    }

    /**
     Sets the password to be used in gmail authentication, if gmail is used.

     @param s The gmail password
     */
    public synchronized static void setGmailPassword(String s) {
        gmailPassword = s;
    }

    /**
     Instantiates the class that actually sends the email.
     @param sleepTime The interval between trying to send emails
     @param rm1 The error message queue
     */
    private synchronized static void makeSendingThread(long sleepTime, ReportMessages rm1) {
        // First caller wins: later calls keep the existing thread and its interval and queue.
        if (sendingThread != null) return;
        rm = rm1;
        if (rm == null) rm = new ReportMessages();
        // A sleepTime of -1 means the default interval.
        if (sleepTime == -1) sleepTime = DEFAULT_SLEEP_TIME;
        sendingThread = new SendingThread(sleepTime, rm);
    }

    /**
     Returns the number of undeliverable messages (errors) that were queued up.
     @return the number of errors
     */
    public int getErrorCount() {
        return sendingThread.getErrorCount();
    }

    /**
     Returns the number of messages waiting to be sent.
     @return The number of messages queued up for delivery.
     */
    public int getQueueSize() {
        return sendingThread.getQueueSize();
    }

    /**
     Sends one mail item.

     @param sender The return address to tag the mail.
     @param toList Array list of recipients
     @param ccList Array list of cc
     (carbon copy) recipients.
     @param bccList Array list of blind cc
     (blind carbon copy) recipients.
     @param subject The mail message subject
     @param text The mail message body
     @param html True if the mail message body is HTML format
     @param attachments  attachments of text-only files.
     Each attachment is a pair of strings.
     The first component is the filename
     (excluding path, such as "myfile.txt").
     The second component is the file contents (the text of the file).
     @return true if the mail message was queued for delivery without error
     */
    public boolean sendMail(String sender,
                            ArrayList<String> toList,
                            ArrayList<String> ccList,
                            ArrayList<String> bccList,
                            String subject,
                            String text,
                            boolean html,
                            ArrayList<TwoStrings> attachments) {
        // Gmail is used only when both the username and the password are non-null; otherwise
        // mailHost is used.
        boolean useGmail = (gmailUsername != null) && (gmailPassword != null);
        Properties props = new Properties();

        if (useGmail) {
            System.out.println("Sending mail through gmail");
            props.put("mail.smtp.port", "25");
            props.put("mail.smtp.socketFactory.fallback", "false");
            props.put("mail.smtp.quitwait", "false");
            props.put("mail.smtp.host", "smtp.gmail.com");
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            // SendingThread keeps only the first credentials it is given, so changing them later
            // has no effect on delivery.
            SendingThread.setUseGmail(gmailUsername, gmailPassword);
        }
        else {
            System.out.println("Sending mail through local host: "+mailHost);
            props.put("mail.smtp.host", mailHost);
        }
        props.put("mail.from", sender);
        Session session = Session.getInstance(props, null);
        // Null recipient lists become empty so the size calls and loops below work; text and
        // attachments get no such default.
        if (toList == null) toList = new ArrayList<>();
        if (ccList == null) ccList = new ArrayList<>();
        if (bccList == null) bccList = new ArrayList<>();

        System.out.println("In sendMail with sender = "+sender);
        System.out.println("ToList has size "+toList.size());
        for (int i=0; i<toList.size(); i++) System.out.println("   "+toList.get(i));
        System.out.println("ccList has size "+ccList.size());
        System.out.println("bccList has size "+bccList.size());
        System.out.println("Subject: "+subject);
        System.out.println("text has size "+text.length());
        System.out.println("html is "+html);
        System.out.println("Attachments size: "+attachments.size());


        // rm here is the shared static queue from the first constructor, not necessarily the one
        // this instance was built with.
        rm.update("sendMail with toList of size "+toList.size());

        try {
            // The serial number is taken when the message is built, so it follows build order
            // rather than delivery order.
            MimeMessageWithId msg = new MimeMessageWithId(session);
            // The session is kept on the message so the sending thread can open an authenticated
            // transport with these same properties.
            msg.setSession(session);
            msg.setFrom(new InternetAddress(sender));
            // Unparseable addresses are dropped with a warning, and the message is still built for
            // the rest; null means none were valid.
            Address[] addresses = getAddresses(toList, rm);
            if (addresses != null && addresses.length != 0) {
                msg.setRecipients(Message.RecipientType.TO, addresses);
            }
            addresses = getAddresses(ccList, rm);
            if (addresses != null && addresses.length != 0) {
                msg.setRecipients(Message.RecipientType.CC, addresses);
            }
            addresses = getAddresses(bccList, rm);
            if (addresses != null && addresses.length != 0) {
                msg.setRecipients(Message.RecipientType.BCC,addresses);
            }

            msg.setSubject(subject);
            msg.setSentDate(new Date());

            // A multipart body is used only when there are attachments; the message text is always
            // the first part.
            if (attachments.size() != 0) {
                rm.update("Number of attachments: "+attachments.size());
                MimeBodyPart contents = new MimeBodyPart();
                if (html) contents.setContent(text,"text/html");
                else contents.setText(text);

                Multipart mp = new MimeMultipart();
                mp.addBodyPart(contents);

                for (TwoStrings attachment : attachments) {
                    MimeBodyPart attachTextPart = new MimeBodyPart();
                    // A failing attachment is logged and left out, while the message and the other
                    // attachments still go.
                    try {
                        // Every attachment is labelled text/html, whatever its file name.
                        DataSource source = new ByteArrayDataSource(attachment.s2, "text/html");
                        attachTextPart.setDataHandler(new DataHandler(source));
                        attachTextPart.setFileName(attachment.s1);
                        mp.addBodyPart(attachTextPart);
                        rm.update("Added attachment: "+attachment.s1+
                                " of size "+attachment.s2.length());
                        // Math.min keeps substring in range for contents shorter than 50
                        // characters.
                        rm.update("    attachment starts with "+
                                attachment.s2.substring(0,Math.min(50, attachment.s2.length())));
                    }
                    catch (Exception e) {
                        rm.update("Error including attachment "+attachment.s1);
                    }
                }
                msg.setContent(mp);

            }
            else {
                rm.update("No attachments");
                if (html) msg.setContent(text, "text/html");
                else msg.setText(text);
            }

            rm.update("sending email message number " + msg.serialNumber);
            rm.update("Sending "+subject);
            rm.update("To:");
            for (String s : toList) rm.update("  "+s);
            rm.update("CC:");
            for (String s : ccList) rm.update("  "+s);
            rm.update("BCC:");
            for (String s : bccList) rm.update("  "+s);

            // Delivery happens later on the sending thread, so true means queued, not delivered.
            sendingThread.addMessage(msg);

            return true;
        }
        catch (MessagingException mex) {
            rm.update("Mail message generation ("
                    +subject+") failed, [Exception: "+ mex.getMessage()+"]");
            return false;
        }
    }

    /**
     Gets addresses in acceptable mail form for each address in the array list.
     @param recipientList Email addresses as strings
     @param rm Error message queue
     @return an array of addresses in acceptable mail form, or null if there are none
     */
    public static Address[] getAddresses(ArrayList<String> recipientList, ReportMessages rm) {
        // Returns null rather than an empty array when nothing parses, so callers must check for
        // both.
        ArrayList<InternetAddress> addresses = new ArrayList<>();
        if (recipientList != null && !recipientList.isEmpty()) {
            for (String r : recipientList) {
                try {
                    InternetAddress IA = new InternetAddress(r);
                    addresses.add(IA);
                }
                catch (MessagingException mex) {
                    rm.update("Warning--- "+r+
                            " cannot be translated to valid Internet address" +
                            "[Exception: "+ mex.getMessage()+"]");
                }
            }
        }
        if (addresses.isEmpty()) return null;
        Address[] addressArray = new InternetAddress[addresses.size()];
        for (int k=0; k<addresses.size(); k++) {
            addressArray[k] = addresses.get(k);
        }
        return addressArray;
    }

    /**
     * MimeMessage that carries a process-wide serial number for logging and keeps its own
     * reference to the session it was built with.
     */
    private static class MimeMessageWithId extends MimeMessage {
        public final int serialNumber;
        /**
         * Shared counter; the first message is number 1.
         */
        private static int nextSerialNumber = 1;
        private Session session = null;

        public MimeMessageWithId(Session s) {
            super(s);
            serialNumber = getNextSerialNumber();
        }

        public synchronized int getNextSerialNumber() {
            return nextSerialNumber++;
        }

        public void setSession(Session s) {
            session = s;
        }

        public Session getSession() {
            return session;
        }

    } // MimeMessageWithId



    /**
     Class SendingThread
     Each mail system message is placed in messageList (a FIFO queue).
     This class sends all messages in messageList.
     */
    private static class SendingThread extends Thread {

        private static boolean useGmail = false;
        private static String  gmailUsername, gmailPassword;
        private long sleepTime;
        private ReportMessages rm;
        private ArrayList<MimeMessageWithId> messageList;
        private int errorCount = 0;

        public SendingThread(long sleepTime, ReportMessages rm) {
            this.sleepTime = sleepTime;
            this.rm = rm;
            messageList = new ArrayList<>();
            // The thread starts as soon as it is constructed and loops forever.
            start();
        }


        public static synchronized void setUseGmail(String username, String password) {
            if (useGmail) return; // allows only values set by first caller
            gmailUsername = username;
            gmailPassword = password;
            useGmail = true;
        }


        /**
         The run method loops to wait for each new element in the
         messageList and then delivers each message.
         */
        public void run() {
            MimeMessageWithId nextMessage;
            while (true) {
                nextMessage = getNextMessage();
                rm.update("Retrieved message "+nextMessage.serialNumber);
                sendMessage(nextMessage);
                try {
                    // The pause follows every attempt, failed or not, so at most one message is
                    // sent per interval.
                    sleep(sleepTime);
                }
                catch (Exception e) { }
            }
        }

        /**
         Attempts to actually deliver the message.
         @param message The message to deliver
         */
        private void sendMessage(MimeMessageWithId message) {
            // The flag is read at send time, so messages already queued are skipped too while it
            // is set; skipped messages do not count as errors.
            if (inhibitMailSend) {
                rm.update("inhibited sending email message " +
                        message.serialNumber);
                return;
            }
            try {
                System.out.println("sending message "+message.serialNumber);
                // Gmail needs an explicit connect with credentials; Transport.send relies on the
                // session properties alone.
                if (useGmail) {
                    Session session = message.getSession();
                    Transport transport = session.getTransport("smtp");
                    transport.connect(gmailUsername, gmailPassword);
                    transport.sendMessage(message, message.getAllRecipients());
                    transport.close();
                    System.out.println("Gmail connect completed");
                }
                else Transport.send(message);
                System.out.println("send returned for message "+message.serialNumber);
                rm.update("Email message " + message.serialNumber +
                            " successfully sent");
            }
            catch (Exception e) {
                System.out.println("Exception for message with serial number "+
                message.serialNumber);
                System.out.println(e.getMessage());
                e.printStackTrace();
                rm.update("Exception sending email number "+message.serialNumber
                        + "[" + e.getMessage() + "]");
                incrementErrorCount();
            }
        }

        /**
         Blocks until queue is not empty and then gets next message in the queue.
         @return The message to deliver
         */
        private synchronized MimeMessageWithId getNextMessage() {
            // Waiting in a loop re-checks the queue after any wakeup, so remove(0) never sees an
            // empty list.
            while (messageList.size() == 0) {
                try { wait(); } catch (Exception e) { }
            }
            // Removing from the front gives first-in, first-out order.
            return messageList.remove(0);
        }

        /**
         Adds messages to the queue to be delivered.
         @param message The message to queue up
         */
        public synchronized void addMessage(MimeMessageWithId message) {
            rm.update("Adding mail message "+message.serialNumber);
            messageList.add(message);
            // notify wakes the single consumer blocked in getNextMessage.
            notify();
        }

        /**
         Increments the number of errors
         */
        private synchronized void incrementErrorCount() {
            ++errorCount;
        }

        /**
         Returns the number of messages in the queue.
         @return the number of queued messages
         */
        public synchronized int getQueueSize() {
            return messageList.size();
        }

        /**
         Returns the number of messages which raised an error
         @return the number of errors
         */
        private synchronized int getErrorCount() {
            return errorCount;
        }

    } // SendingThread


} // ReportMailer
