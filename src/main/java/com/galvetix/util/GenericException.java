package com.galvetix.util;

/**
 * The checked exception of the utilities and the XML loader; it wraps the cause where there is one.
 */
public class GenericException extends Exception {

    private static final long serialVersionUID = 4183394626733592031L;

    public GenericException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericException(String message) {
        super(message);
    }

    public GenericException(Throwable cause) {
        super(cause);
    }

}
