/*
 * Saved view state that carries a map of named Bundles along with the parent state. writeToParcel
 * writes the parent state, the entry count, all keys and then all bundles in matching order. The
 * private parcel constructor reads them back in that same order and rebuilds the map, so the two
 * methods must change together. CREATOR passes along the class loader when the platform supplies
 * one.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

public class ExtendableSavedState extends androidx.customview.view.AbsSavedState {

    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new SimpleArrayMap<>();
    }

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        // The count is read first because it sizes both arrays; a count of zero yields an empty
        // map.
        final int N = in.readInt();
        final String[] keys = new String[N];
        in.readStringArray(keys);
        final Bundle[] states = new Bundle[N];
        in.readTypedArray(states, Bundle.CREATOR);

        this.states = new SimpleArrayMap<>(N);
        for (int i = 0; i < N; i++) {
            // Keys and bundles are paired by index; a repeated key would keep only the later
            // bundle.
            this.states.put(keys[i], states[i]);
        }
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" +
                Integer.toHexString(System.identityHashCode(this)) +
                " states=" + states +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The keys and values are copied into parallel arrays, so index i of each array is one
        // entry.
        final int N = this.states.size();
        dest.writeInt(N);
        final String[] keys = new String[N];
        final Bundle[] values = new Bundle[N];
        for (int i = 0; i < N; i++) {
            keys[i] = this.states.keyAt(i);
            values[i] = this.states.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(values, 0);
    }

    public static final Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>() {

        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
            // No class loader is given on this path, so null is passed to the parent state.
            return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

}
