/*
 * List header item. The name is fixed at construction; the English, Russian and Uzbek names are
 * optional and stay null until set.
 */
package uz.via.android.data;

public class SectionItem implements Item {
    private static final long serialVersionUID = 1L;
    /**
     * Final and set only by the constructor.
     */
    private final String name;
    private String nameEn;
    private String nameRu;
    private String nameUz;

    public SectionItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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
}
