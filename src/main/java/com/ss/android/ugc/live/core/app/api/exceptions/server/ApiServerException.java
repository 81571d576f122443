/*
 * Carries an error the live API answered with, keeping its code, message and user-facing prompt
 * apart; ApiExceptionHandler shows the prompt when there is one.
 */
package com.ss.android.ugc.live.core.app.api.exceptions.server;

/** An error the live API answered with: its code, its message and the text to show the user. */
public class ApiServerException extends Exception {
    private final int errorCode;
    private final String errorMsg;
    private final String prompt;

    public ApiServerException(int errorCode, String errorMsg, String prompt) {
        // The Throwable message joins code and message, so code 5 with message "busy" reads "5:
        // busy".
        super(errorCode + ": " + errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.prompt = prompt;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getPrompt() {
        return prompt;
    }
}
