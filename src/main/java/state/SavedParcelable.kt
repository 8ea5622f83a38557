package state

import android.os.Parcelable

/** A parcelable written into saved state. */
interface SavedParcelable : Parcelable
