// Stand-in for android.arch.lifecycle.ViewModelStore, which no registry serves at the version the support library needs.
package android.arch.lifecycle;

public class ViewModelStore {
    /**
     * Does nothing here; the library's clear() clears and drops every stored ViewModel.
     */
    public final void clear() {
    }
}
