package compat

import android.os.Bundle
import state.SavedParcelable

object BundleApi34 {
    /**
     * Asks for the value typed as SavedParcelable through the class-typed overload. A missing key
     * gives null.
     */
    fun getParcelable(key: String, bundle: Bundle): Any? = bundle.getParcelable(key, SavedParcelable::class.java)
}
