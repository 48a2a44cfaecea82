/*
 * Checked exception that ZenteroClient.start throws when the client key, session id or device id
 * is empty; the constructors pass message and cause on to Exception.
 */
package com.zentero.smytesdk;

public class ZenteroClientException extends Exception {
    //Parameterless Constructor
    public ZenteroClientException() {}

    //Constructor that accepts a message
    public ZenteroClientException(String message) {
       super(message);
    }

    public ZenteroClientException(Throwable cause) {
       super(cause);
    }

    public ZenteroClientException(String message, Throwable cause) {
       super(message, cause);
    }
}
