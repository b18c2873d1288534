package tv.evvodex.app;

/**
 * Read-only shape of a listed entry. It has getters only, so whether an implementation's values
 * can change is up to it.
 */
interface Item {
    int getId();

    String getTitle();

    String getImg();

    String getCat();

    double getRating();
}
