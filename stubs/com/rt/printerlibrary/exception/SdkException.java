// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.exception;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
