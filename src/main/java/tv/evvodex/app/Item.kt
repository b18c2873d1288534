/*
 * Read-only contract exposing an Int id, three String properties (title, img, cat) and a Double
 * rating.
 */
package tv.evvodex.app

interface Item {
    val id: Int

    val title: String

    val img: String

    val cat: String

    val rating: Double
}
