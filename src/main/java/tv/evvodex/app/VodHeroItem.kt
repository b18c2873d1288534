/*
 * Lazy-list item content that renders a Hero from the stored heroData.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class VodHeroItem(private val heroData: HeroData) {
  @Composable
  operator fun LazyItemScope.invoke() {
    Hero(heroData)
  }
}
