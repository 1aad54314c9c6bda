/*
 * Stand-in for the Facebook Account Kit SDK: an error of a login or an account query.
 */
package com.facebook.accountkit;

public final class AccountKitError {

    public enum Type {
        NO_ACCOUNT("No account is logged in"),
        INVALID_PHONE_NUMBER("Invalid phone number"),
        INTERNAL_ERROR("Internal error");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return errorType + ": " + errorType.getMessage();
    }
}
