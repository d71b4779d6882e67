// Stand-in for androidx.databinding.ObservableField (databinding-runtime is not served): a value
// holder that notifies its callbacks when a different value is set.
package androidx.databinding;

public class ObservableField<T> extends BaseObservable {
    private volatile T value;

    public ObservableField() {
    }

    public ObservableField(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        T old = this.value;
        // Equal values notify nothing here; androidx's ObservableField compares references only.
        if (value == old || (value != null && value.equals(old))) {
            return;
        }
        this.value = value;
        notifyChange();
    }
}
