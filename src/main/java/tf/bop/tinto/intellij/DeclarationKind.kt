/*
 * Pairs each Tinto declaration kind with the keyword that introduces it and an icon that is
 * fetched only when needed. Callers that need the kind should keep the enum value, because the
 * keyword alone cannot tell every kind apart.
 */
package tf.bop.tinto.intellij

import com.intellij.icons.AllIcons
import javax.swing.Icon

/**
 * Tinto declaration shapes the IDE cares about: the keyword that introduces
 * each one and the icon shown for it.
 */
enum class DeclarationKind(val keyword: String, val icon: () -> Icon) {
    /**
     * Each icon sits in a lambda, so AllIcons is read only when a caller calls icon(), as the
     * breadcrumbs provider does.
     */
    FUNCTION("fun", { AllIcons.Nodes.Function }),
    /**
     * Shares "fun" with FUNCTION, so a keyword-to-kind lookup cannot pick between them.
     */
    METHOD("fun", { AllIcons.Nodes.Method }),
    STRUCT("struct", { AllIcons.Nodes.Class }),
    CLASS("class", { AllIcons.Nodes.Class }),
    TRAIT("trait", { AllIcons.Nodes.Interface }),
    ENUM("enum", { AllIcons.Nodes.Enum }),
    VARIANT("case", { AllIcons.Nodes.Field }),
    OBJECT("object", { AllIcons.Nodes.Static }),
    TYPE("type", { AllIcons.Nodes.Alias }),
    EXTEND("extend", { AllIcons.Nodes.ClassInitializer }),
    VALUE("val", { AllIcons.Nodes.Variable }),
    FIELD("field", { AllIcons.Nodes.Field }),
    TEST("test", { AllIcons.Nodes.Test }),
    PARAMETER("parameter", { AllIcons.Nodes.Parameter }),
}
