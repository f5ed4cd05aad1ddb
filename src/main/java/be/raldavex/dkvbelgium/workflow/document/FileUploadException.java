/*
 * Checked exception that the upload helpers throw, holding a message from string resources and,
 * optionally, the cause.
 */
package be.raldavex.dkvbelgium.workflow.document;

public class FileUploadException extends Exception {
    public FileUploadException(String message) {
        super(message);
    }

    public FileUploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
