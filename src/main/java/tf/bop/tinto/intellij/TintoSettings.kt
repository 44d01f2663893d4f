/*
 * Keeps the two configured paths in one application-wide persistent state object. The platform
 * loads it from and saves it to the named storage file.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/**
 * The configured paths of `tinto` and its Go toolchain. Paths are IDE-wide, so this is application level:
 * stored in `tinto.xml`.
 */
@Service(Service.Level.APP)
@State(name = "Tinto", storages = [Storage("tinto.xml")])
class TintoSettings : SimplePersistentStateComponent<TintoSettings.Paths>(Paths()) {
    /**
     * The mutable state the component exposes through `state`. The string delegates are what the
     * platform reads and writes.
     */
    class Paths : BaseState() {
        /** `tinto` itself. Blank means "find it on the PATH". */
        var tinto by string("")

        /** Tinto's Go toolchain. Blank means none is set. */
        var go by string("")
    }
}
