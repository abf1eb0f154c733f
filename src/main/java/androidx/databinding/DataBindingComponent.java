package androidx.databinding;

/**
 * The binding component interface that the Android build generates; the app declares no binding
 * adapters, so it has no members.
 */
public interface DataBindingComponent {
}
