/*
 * Immutable holder that keeps absence apart from a null value. of always marks the value present,
 * ofNullable maps null to the shared empty instance, and get throws for empty.
 */
package support;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. Unlike Optional, of(null) gives a present null.
 */
public final class Maybe<T> {

    /**
     * One shared empty instance serves every type; the unchecked cast in empty() can't go wrong
     * because it holds only null.
     */
    private static final Maybe<?> EMPTY = new Maybe<>(false, null);

    private final boolean present;
    private final T value;

    private Maybe(boolean present, T value) {
        this.present = present;
        this.value = value;
    }

    public static <T> Maybe<T> of(T value) {
        return new Maybe<>(true, value);
    }

    public static <T> Maybe<T> ofNullable(T value) {
        return value == null ? empty() : of(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Maybe<T> empty() {
        return (Maybe<T>) EMPTY;
    }

    public boolean isPresent() {
        return present;
    }

    public T get() {
        if (!present) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
