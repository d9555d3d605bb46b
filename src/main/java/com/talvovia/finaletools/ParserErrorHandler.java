package com.talvovia.finaletools;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The error handler of a parse of one file: warnings pass, errors and fatal errors stop the
 * parse with the file's name and the place of the fault.
 */
final class ParserErrorHandler implements ErrorHandler {

    private final String file;

    /** The handler of a parse of a file for a document. */
    ParserErrorHandler(Pdk fx, String file) {
        this.file = file;
    }

    private SAXException fault(SAXParseException e) {
        return new SAXException(file + ":" + e.getLineNumber() + ":" + e.getColumnNumber() + ": "
            + e.getMessage(), e);
    }

    /** A warning: the parse goes on. */
    @Override
    public void warning(SAXParseException e) {
    }

    /** Stops the parse. */
    @Override
    public void error(SAXParseException e) throws SAXException {
        throw fault(e);
    }

    /** Stops the parse. */
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        throw fault(e);
    }
}
