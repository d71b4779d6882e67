package androidx.databinding;

/**
 * Stand-in for data binding's ObservableField (databinding-runtime is not served): a value holder
 * with get/set. The offline part's fuller stand-in (with BaseObservable) replaces this file.
 */
public class ObservableField<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
