/*
 * Receives the playback's total line count and its current line.
 */
package edu.solrovex.cs.classque.common;

public interface PlaybackInfoReceiver {
    public void setPlaybackLines(final int lines);
    public void setCurrentPlaybackLine(final int lineNumber, final int lineIndex);
}
