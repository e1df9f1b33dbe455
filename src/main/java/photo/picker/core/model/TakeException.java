/*
 * Checked failure whose message is its ExceptionType's description.
 */
package photo.picker.core.model;

public class TakeException extends Exception {
    public TakeException(ExceptionType type) {
        super(type.getDescription());
    }
}
