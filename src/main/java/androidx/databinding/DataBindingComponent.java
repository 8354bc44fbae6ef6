package androidx.databinding;

/**
 * Generated-style component interface: the app declares no instance binding adapters, so it has no
 * getters. DataBindingUtil and the binding classes of the app and its libraries name this type.
 */
public interface DataBindingComponent {
}
