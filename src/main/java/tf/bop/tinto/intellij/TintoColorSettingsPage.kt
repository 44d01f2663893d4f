/*
 * Supplies the IDE colour settings page for Tinto. The platform lexes the demo text with
 * TintoSyntaxHighlighter, then colours each tagged range with the attribute key that
 * TintoColors.TAGS maps to that tag name. Users can then preview and edit every attribute listed
 * in TintoColors.DESCRIPTORS. Every member is a stateless getter over shared constants.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import javax.swing.Icon

/** The Tinto colour settings page with a sample document to preview the highlighting. */
class TintoColorSettingsPage : ColorSettingsPage {
    override fun getIcon(): Icon = TintoIcons.FILE
    /**
     * A new highlighter is built on every call, so separate previews never share lexer state.
     */
    override fun getHighlighter(): SyntaxHighlighter = TintoSyntaxHighlighter()
    override fun getDemoText(): String = DEMO
    /**
     * Untagged text such as keywords, numbers, strings and comments gets its colour from the
     * highlighter alone. Tags cover only what the lexer cannot tell apart, such as declarations,
     * fields, parameters and calls.
     */
    override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey> = TintoColors.TAGS
    override fun getAttributeDescriptors(): Array<AttributesDescriptor> = TintoColors.DESCRIPTORS
    /**
     * Returns no plain colour entries, so the page lists only the text-attribute descriptors.
     */
    override fun getColorDescriptors(): Array<ColorDescriptor> = ColorDescriptor.EMPTY_ARRAY
    override fun getDisplayName(): String = "Tinto"

    /**
     * Inside this raw Kotlin string, ${'$'} yields a literal dollar sign, so the Tinto
     * interpolation samples reach the preview unexpanded.
     */
    companion object {
        // Sample document; the tags mark ranges coloured through the additional highlighting tag map
        val DEMO = """#!/usr/bin/env tinto
import std.log.{info}
import go 'strings' as str

/// A point on the plane.
struct <decl>Point</decl> {
  <field>x</field>: number
  <field>y</field>: number

  fun <fun>dist</fun>(<param>o</param>: <type>Point</type>) -> float => ((x - o.x) ^ 2 + (y - o.y) ^ 2) ^ 0.5
}

trait <trait>Shape</trait> {
  fun <fun>area</fun> -> float
}

enum <decl>Color</decl> { <variant>Red</variant>, <variant>Green</variant>, <variant>Rgb</variant>(<param>r</param>: u8, <param>g</param>: u8, <param>b</param>: u8) }

class <decl>Counter</decl>(var <param>count</param>: int) {
  fun <fun>bump</fun> = this->count += 1
}

/* a block comment /* that nests */ */
fun <fun>greet</fun>[<tparam>T</tparam>](<param>name</param>: string, <param>times</param>: int = 0x1F) -> string! {
  let <local>total</local> = 1_000 + 2.5e3; var <local>count</local> = 0
  val <local>text</local> = "Hello, ${'$'}name! ${'$'}{total * 2}\n\q"
  val <local>pattern</local>: regex = re'^v(\d+)'
  val <local>flags</local>: [string: bool] = [:]
  if (times > 0 && text.size != 0) <builtin>println</builtin>(text) else <builtin>panic</builtin>('nothing to say')
  for (<local>c</local> <- [1, 2, 3]) <call>info</call>(<named>msg</named>: string(c))
  return r'C:\raw\path' ?? ''
}

fun <fun>ready</fun> -> bool ==> true
<contextual>type</contextual> <decl>Id</decl> = int
struct <decl>Bite</decl> { <field>name</field>: string; <field>type</field>: string; <field>id</field>: <type>Id</type> }
val <local>bites</local>: [<type>Bite</type>] = [{ 'a', <named>type</named> = 'b', <named>id</named>: 1 }]
val <local>first</local> = bites.first()!.name
// TODO: tag the release
<call>greet</call>[any]('world', 2)? match {
  case <local>s</local>: string if s.size > 0 => <builtin>println</builtin>(s)
  case _ => ()
}
val <local>broken</local> = 1 § 2"""
    }
}
