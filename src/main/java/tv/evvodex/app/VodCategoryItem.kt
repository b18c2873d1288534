package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Category chip in the VOD screen's category row; locked categories get a padlock prefix.
 */
internal class VodCategoryItem(
  private val items: List<Cat>,
  private val ck: String,
  private val catState: MutableState<String>,
  private val qState: MutableState<String>,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val c = items[index]
    // Padlock shows only while the category is locked and parental controls are not unlocked;
    // selected when its id equals the current category.
    Chip(
      (if (CatPrefs.isLocked(ck, c.id) && !Parental.unlocked()) "🔒 " else "") + c.name,
      catState.value ==
        c.id,
    ) { goCat(ck, catState, qState, c.id) }
  }
}
