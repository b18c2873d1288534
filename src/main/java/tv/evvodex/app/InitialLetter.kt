/*
 * Returns the word's first character uppercased; an empty word throws NoSuchElementException.
 */
package tv.evvodex.app

internal object InitialLetter : (String) -> CharSequence {
    override fun invoke(word: String): CharSequence {
        return word.first().uppercase()
    }
}
