/*
 * Data holder for one idiom. Title, definition and example are fixed at construction. id, catId,
 * bookmarked and remembered are public fields that list screens change in place.
 */
package model;

/**
 * One row of the Idioms table, or one entry of phrasal_verbs.lst (catId 0).
 */
public class Idiom {
    public int id;
    public int catId;
    private String title;
    private String definition;
    private String example;
    /**
     * The favorite column as text: "1" when bookmarked, "0" otherwise.
     */
    public String bookmarked;
    /**
     * A screen-side flag that is never written to the database; ProverbsFragment rewrites it on
     * every row bind.
     */
    public boolean remembered = false;

    public Idiom(int id, int catId, String title, String definition, String example, String favorite) {
        this.id = id;
        this.catId = catId;
        this.title = title;
        this.definition = definition;
        this.example = example;
        this.bookmarked = favorite;
    }

    public String getTitle() {
        return title;
    }

    public String getDefinition() {
        return definition;
    }

    public String getExample() {
        return example;
    }
}
