/*
 * Lists the numeric status codes carried in the user protocol's responses, each paired with a
 * readable description. Responses keep the code as a plain int, so getErrorCode turns a constant
 * into its wire value and valueOf(int) turns a received value back into a constant.
 */
package com.evvitec.signer.api.user.errors;

public enum UserErrorCodes {
    OK(0, "All is well"),
    COMMAND_FAILED_ON_SERVER(17, "Command failed on server"),
    UNEXPECTED_COMMAND_PARAMETER(33, "Unexpected command parameters"),
    MALFORMED_COMMAND_PARAMETER(34, "Malformed command parameters"),
    COMMAND_DISABLED(35, "Command disabled"),
    INSUFFICIENT_PRIVILEGES(36, "Insufficient privileges"),
    USER_DISABLED(37, "User account is permanently disabled"),
    KEY_DISABLED(38, "Key is disabled"),
    USER_PASSWORD_RESET_BY_ADMINISTRATOR(39, "The password has been reset by the administrator so the session is unavailable"),
    AUTHENTICATION_FAILED_TRY_AGAIN(40, "Authentication failed, please try again"),
    AUTHENTICATION_FAILED_FORCED_LOGOFF(41, "Authentication has failed too many times so the user was forced to log off"),
    USER_SUSPENDED(48, "User account is temporarily suspended"),
    USER_MUST_CHANGE_PASSWORD(49, "User must change password"),
    USER_MUST_ACTIVATE_ACCOUNT(50, "User has an initial password and must activate the account"),
    USER_IS_ENABLED(51, "The user is already enabled"),
    PRIVILEGE_NOT_FOUND(52, "The privilege for the user was not found"),
    KEY_ALREADY_HAS_CERTIFICATE(53, "A certificate has already been assigned to the key"),
    CERTIFICATE_DOES_NOT_MATCH_KEY(54, "The certificate does not match the key"),
    USER_NOT_PASSWORD_ENABLED_IN_SIGNER(55, "The command is disabled for users without passwords"),
    GENERAL_ERROR(1000, "An unknown error happened"),           // general error
    FORCED_LOGOFF(1001, "The command policy forced user log off"),
    COMMUNICATION_ERROR(1002, "Communication error"),
    NOT_LOGGED_IN(1003, "Not logged in"),
    DESERIALISATION_ERROR(1004, "Protocol deserialisation error"),         // protocol deserialisation error
    INTERMITTENT_SERVER_ERROR_TRY_AGAIN(1005, "Intermittent server error, please try again"),
    AUTHENTICATOR_DISABLED(1006, "Authenticator is disabled, functionality unavailable");

    /**
     * Codes are not contiguous: they jump from 41 to 48 and from 55 to 1000, so a code cannot
     * serve as an index into values().
     */
    private UserErrorCodes(int code, String desc) {
        this.code = code;
        this.description = desc;
    }

    private int code;
    private String description;

    public int getErrorCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Linear scan over all constants, comparing numeric codes; for example 48 returns
     * USER_SUSPENDED. An int that matches no constant, such as 42, ends in
     * IllegalArgumentException, so the responses' getUserErrorCode methods throw on an unknown
     * received code rather than returning null. This overload takes an int and sits beside the
     * String-based valueOf that every enum has.
     */
    public static UserErrorCodes valueOf(int code) {
        for (UserErrorCodes ec : values()) {
            if (code == ec.getErrorCode()) {
                return ec;
            }
        }
        throw new IllegalArgumentException("No such error code in UserErrorCodes");
    }

}
