/*
 * Receives playback events: a line finished, and playback ended.
 */
package edu.solrovex.cs.classque.common;

public interface PlaybackCallback {
    public void playbackLineDone(final int lineNumber, final int lineIndex);
    public void playbackDone();
}
