package app.restore

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.savedstate.SavedStateRegistry

import com.quarara.aw8npr.MainActivity

import java.util.ArrayList
import java.util.LinkedHashSet

/**
 * Saved state provider with two kinds: one for the activity's delegate state,
 * one that persists the list of classes to restore after recreation.
 */
class RestorerProvider : SavedStateRegistry.SavedStateProvider {

    private val kind: Int
    private val target: Any

    // Registers itself in the given registry and collects class names to restore
    constructor(registry: SavedStateRegistry) {
        kind = 1
        target = LinkedHashSet<String>()
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this)
    }

    constructor(activity: MainActivity) {
        kind = 0
        target = activity
    }

    /**
     * Returns a Bundle containing the state to be persisted.
     */
    @Suppress("UNCHECKED_CAST")
    override fun saveState(): Bundle {
        return when (kind) {
            0 -> {
                val bundle = Bundle()
                (target as AppCompatActivity).delegate
                bundle
            }
            else -> {
                val bundle = Bundle()
                bundle.putStringArrayList("classes_to_restore", ArrayList(target as Set<String>))
                bundle
            }
        }
    }
}
