/*
 * Small fragment helpers for reading parcelable arguments and binding LiveData to a lifecycle.
 */
package a2z.Mobile.BaseMultiEvent.utils.v2

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.os.Parcelable
import android.support.v4.app.Fragment

object FragmentUtils {
    /**
     * Null when the fragment has no arguments or the key is absent.
     */
    fun <T : Parcelable> getArgument(fragment: Fragment, key: String): T? = fragment.arguments?.getParcelable(key)

    /** Calls the binder with each value of the data while the owner is started. */
    fun <T> attachBinder(data: LiveData<T>, owner: LifecycleOwner, binder: (T) -> Unit) =
        data.observe(owner, Observer { it?.let(binder) })
}
