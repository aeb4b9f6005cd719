package support;

/**
 * A DICOM value that may be absent.
 */
public interface TagValue {

    boolean isPresent();

    Object getValue();
}
