/*
 * Station item as a mutable bean: an id, a default name with its English, Russian and Uzbek forms,
 * a letter, and a list of StationItem entries. getNameByLang chooses one of the names by language
 * code. All values stay null until their setters run.
 */
package uz.via.android.data;

import java.util.List;

public class Station implements Item {
    private static final long serialVersionUID = 1L;
    private Integer id;
    private String name;
    private String letter;
    private String nameEn;
    private String nameRu;
    private String nameUz;
    /**
     * Stores the list reference it is given, not a copy; null until set.
     */
    private List<StationItem> items;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameRu() {
        return nameRu;
    }

    public void setNameRu(String nameRu) {
        this.nameRu = nameRu;
    }

    public String getNameUz() {
        return nameUz;
    }

    public void setNameUz(String nameUz) {
        this.nameUz = nameUz;
    }

    public List<StationItem> getItems() {
        return items;
    }

    public void setItems(List<StationItem> items) {
        this.items = items;
    }

    /**
     * The name in the given language (en, ru, uz), else the name as stored.
     */
    public String getNameByLang(String lang) {
        // Matching is exact and case-sensitive: "EN" or "en-US" falls through to name, and so does
        // a null lang, because the literal's equals returns false for null.
        if ("en".equals(lang)) {
            // Can return null when that language's form was never set; it does not fall back to
            // name.
            return nameEn;
        } else if ("ru".equals(lang)) {
            return nameRu;
        } else if ("uz".equals(lang)) {
            return nameUz;
        }
        return name;
    }
}
