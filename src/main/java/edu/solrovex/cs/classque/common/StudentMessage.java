package edu.solrovex.cs.classque.common;

/**
 * This is a class to hold one message that has been sent, or is to be sent,
 * to a student, along with the response from the student, if any.
 *
 */
public class StudentMessage {
    private Message message;
    private String username;
    private long sendTime;		// -1 if not sent yet
    private String response;
    private long responseTime;	// -1 if there is no response yet
    private int seatNum;		// seat number used at the time of send or response
    
    public StudentMessage(Message message, String username){
        this.message = message;
        this.username = username;
        sendTime = -1;
        seatNum = -1;
        response = null;
        responseTime = -1;
    }
    
    /**
     * Overwrites the seat recorded at send time, so seatNum always holds the seat from the latest
     * send or response.
     */
    public void setResponse(String response, int seatNum){
        this.response = response;
        responseTime = System.currentTimeMillis();
        this.seatNum = seatNum;
    }

    public String getUsername() {
        return username;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public Message getMessage() {
        return message;
    }

    public int getSeatNum() {
        return seatNum;
    }

    public String getResponse() {
        return response;
    }

    /**
     * The send time stays -1 until this is called.
     */
    public void setSent(int seatNum){
        this.sendTime = System.currentTimeMillis();
        this.seatNum = seatNum;
    }
    
}
