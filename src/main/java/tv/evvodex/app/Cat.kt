/*
 * A category with an id and a name; data-class equality compares both.
 */
package tv.evvodex.app

data class Cat(val id: String, val name: String)
