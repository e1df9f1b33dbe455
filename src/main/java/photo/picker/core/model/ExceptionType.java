/*
 * Reasons a take can fail; each carries the text that TakeException uses as its message.
 */
package photo.picker.core.model;

public enum ExceptionType {
    TYPE_NO_CAMERA("没有可用的相机");

    private final String description;

    ExceptionType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
