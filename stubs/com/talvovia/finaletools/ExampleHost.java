/*
 * STAND-IN. A short example that plays the host notation program: it opens an empty stand-in
 * document, imports a MusicXML file into it and exports the document to another file.
 */
package com.talvovia.finaletools;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.talvovia.mxl.OsfMetadata;

/**
 * Plays the host: {@code ExampleHost in.musicxml out.musicxml}. It asks for the file to be saved
 * with its metadata, and reports how the export ended.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    /**
     * Imports the file named first into a new document, then exports it to the file named second
     * with its metadata. Where the export stops, it reports the exception's class, where it was
     * thrown and its cause (their messages are behind a hidden bundle name), and how far the
     * export had got.
     */
    public static void main(String[] args) throws DoletException {
        Pdk document = new Pdk();
        new FinaleFromXml(document).importFile(args[0]);
        FinaleToXml exporter = new FinaleToXml(document);
        OsfMetadata metadata = new OsfMetadata();
        try {
            exporter.exportFile(args[1], metadata);
            System.out.println("exported " + args[0] + " to " + args[1]);
        } catch (RuntimeException e) {
            System.out.println("export stopped: " + describe(e));
            if (e.getCause() != null) {
                System.out.println("  caused by " + describe(e.getCause()));
            }
            System.out.println("  reached " + reached(exporter.getDocument()));
        }
        for (Map.Entry<String, String> field : metadata.getFields().entrySet()) {
            System.out.println("  metadata " + field.getKey() + ": \"" + field.getValue() + "\"");
        }
    }

    /** An exception's class and where it came from: the first place in the plug-in's code. */
    private static String describe(Throwable t) {
        for (StackTraceElement place : t.getStackTrace()) {
            if (place.getClassName().startsWith("com.talvovia.")) {
                return t.getClass().getName() + " from " + place;
            }
        }
        return t.getClass().getName();
    }

    /** The last part and measure the export wrote, or that it wrote none. */
    private static String reached(Document doc) {
        NodeList parts = doc == null ? null : doc.getElementsByTagName("part");
        if (parts == null || parts.getLength() == 0) {
            return "no part";
        }
        Element part = (Element) parts.item(parts.getLength() - 1);
        NodeList measures = part.getElementsByTagName("measure");
        return "part " + part.getAttribute("id") + (measures.getLength() == 0 ? ", no measure"
            : ", measure " + ((Element) measures.item(measures.getLength() - 1)).getAttribute("number"));
    }
}
