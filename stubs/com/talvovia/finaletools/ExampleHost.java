/*
 * STAND-IN. A short example that plays the host notation program: it opens an empty stand-in
 * document, imports a MusicXML file into it and exports the document to another file.
 */
package com.talvovia.finaletools;

/**
 * Plays the host: {@code ExampleHost in.musicxml out.musicxml}.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    /** Imports the file named first into a new document, then exports it to the file named second. */
    public static void main(String[] args) throws DoletException {
        Pdk document = new Pdk();
        new FinaleFromXml(document).importFile(args[0]);
        new FinaleToXml(document).exportFile(args[1]);
        System.out.println("exported " + args[0] + " to " + args[1]);
    }
}
