package com.galvevik.vera.grid.error;

/**
 * Error thrown will have 3 parameters, error type, error code and error message and all 3 are required.
 * Error type: Can be a SERVER_ERROR, CLIENT_ERROR, CHANNEL_ERROR or SOCKET_ERROR
 * Error code: This will be a 5 char error coming from the client or a 8 char error coming from the server.
 * Error message: if available from the server, will return the message otherwise will return the message
 * listed for the error code in the {@link ErrorBuilder} class
 */
public class GridError extends Throwable {

    /**
     * Extends Throwable so it can be thrown, but the drive callbacks also receive it as an
     * ordinary onError argument.
     */
    private ErrorType mErrorType;
    private String mErrorCode;
    private String mErrorMessage;

    public GridError(ErrorType errorType, String errorCode, String errorMessage) {
        // Throwable's message is fixed here. setErrorMessage later changes only mErrorMessage, so
        // getMessage and getErrorMessage can diverge.
        super(errorMessage);

        mErrorType = errorType;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    public void setErrorType(ErrorType errorType) {
        mErrorType = errorType;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {

        String errorType = "UNCOVERED_ERROR";

        // A null mErrorType makes this switch throw NullPointerException. For any listed type, a
        // case sets the label, so "UNCOVERED_ERROR" is never printed.
        switch (mErrorType) {
            case SERVER_ERROR:
                errorType = "SERVER_ERROR";
                break;
            case CLIENT_ERROR:
                errorType = "CLIENT_ERROR";
                break;
            case CHANNEL_ERROR:
                errorType = "CHANNEL_ERROR";
                break;
            case SOCKET_ERROR:
                errorType = "SOCKET_ERROR";
                break;
        }

        // Output spans three lines joined with the platform line separator.
        return "Error type: [ " + errorType + " ]," + System.lineSeparator() +
                "Error code: [ " + mErrorCode + " ]," + System.lineSeparator() +
                "Error message: [ " + mErrorMessage + " ]";
    }
}
