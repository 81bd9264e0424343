/*
 * Checked exception thrown by the WAV conversion code when a header cannot be parsed or describes
 * an unsupported channel count, rate, block size or format.
 */
package com.galvetix.sound;

public class UnsupportedAudioFileException extends Exception {
	
	private static final long serialVersionUID = -1150891165581005528L;

    public UnsupportedAudioFileException() {
        super();
    }

    public UnsupportedAudioFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedAudioFileException(String message) {
        super(message);
    }

    public UnsupportedAudioFileException(Throwable cause) {
        super(cause);
    }

}
