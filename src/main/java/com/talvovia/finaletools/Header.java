package com.talvovia.finaletools;

/**
 * The file header of documents from 2K1 to before 2K8: title, composer, copyright and
 * description, read in the encoding set on it.
 */
final class Header extends OtherNoInci {

    private String title = "";

    private String composer = "";

    private String userCopyright = "";

    private String description = "";

    private transient String encoding = "";

    Header(Pdk fx, Version version) {
        super(fx, Extag.XOT_FIELD_INFO, version);
    }

    /** Sets the encoding the fields are read in. */
    void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** Loads the document's header. */
    boolean load() {
        return load((short) 0);
    }

    /** The title. */
    String getTitle() {
        return title;
    }

    /** The composer. */
    String getComposer() {
        return composer;
    }

    /** The copyright line. */
    String getUserCopyright() {
        return userCopyright;
    }

    /** The description. */
    String getDescription() {
        return description;
    }
}
