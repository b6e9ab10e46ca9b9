// Stand-in for android.arch.lifecycle.ViewModelStoreOwner, which no registry serves at the version the support library needs.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
