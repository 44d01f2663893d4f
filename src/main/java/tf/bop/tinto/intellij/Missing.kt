/*
 * Failed lookup result: a message and its detail, the other side of Located.
 */
package tf.bop.tinto.intellij

data class Missing(val message: String, val detail: String) : Located
