/*
 * Holds a billing response code and a message, and puts the code and its readable name into the
 * message for every non-OK code, so getMessage and toString already carry them. isSuccess and
 * isFailure look only at the code.
 */
package com.minelor.spartanwar.google.billing.v3;

/**
 * Outcome of a billing operation: a billing response code (0 = OK, see the
 * Play billing v3 codes) or a negative helper-side error code, and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Example: new IabResult(1, "Purchase failed") stores "Purchase failed (response: 1: User
        // Canceled)"; an OK result keeps the message unchanged.
        mMessage = response == IabHelper.RESPONSE_OK
                ? message
                : message + " (response: " + response + ": " + describe(response) + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }

    private static String describe(int response) {
        switch (response) {
            case 0: return "OK";
            case 1: return "User Canceled";
            case 2: return "Service Unavailable";
            case 3: return "Billing Unavailable";
            case 4: return "Item Unavailable";
            case 5: return "Developer Error";
            case 6: return "Error";
            case 7: return "Item Already Owned";
            case 8: return "Item Not Owned";
            // Codes above 8 give "Unknown" and any negative code gives "Helper Error", so -1003
            // reads "Helper Error".
            default: return response < 0 ? "Helper Error" : "Unknown";
        }
    }
}
