package com.talvovia.finaletools;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the external entities a MusicXML file names, such as its DOCTYPE's DTD, to empty
 * text, so that parsing needs no network.
 */
final class ParserEntityResolver implements EntityResolver {

    ParserEntityResolver(Pdk fx) {
    }

    /** An empty source for any external entity. */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        InputSource source = new InputSource(new StringReader(""));
        source.setPublicId(publicId);
        source.setSystemId(systemId);
        return source;
    }
}
