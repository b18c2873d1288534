/*
 * Catalogue entry for one show.
 */
package tv.evvodex.app

data class Show(
    val id: Int,
    val name: String,
    val icon: String,
    val cat: String,
    val rating: Double,
    val added: Long,
    val year: Int?,
    val backdrop: String,
    val norm: String,
    val plot: String
)
