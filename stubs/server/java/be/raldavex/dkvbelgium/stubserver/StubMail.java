// Replacement of the insurer's REST server, which can't be had here: a mail it would have sent. The
// server records it instead, for the tests to read.
package be.raldavex.dkvbelgium.stubserver;

public class StubMail {
    public enum Type {
        /** After registration, on resend and after an e-mail change: carries the confirmation code. */
        CONFIRMATION,
        /** After POST /user/forgotPassword: carries a reset token. */
        PASSWORD_RESET,
        /** After POST /user/forgotAccount: carries the user name. */
        USER_NAME
    }

    private final Type type;
    private final String to;
    private final String userName;
    private final String subject;
    private final String body;

    StubMail(Type type, String to, String userName, String subject, String body) {
        this.type = type;
        this.to = to;
        this.userName = userName;
        this.subject = subject;
        this.body = body;
    }

    public Type getType() {
        return type;
    }

    public String getTo() {
        return to;
    }

    public String getUserName() {
        return userName;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return type + " to " + to + ": " + subject;
    }
}
