/*
 * Eleven short constants, powers of two from 16 to 16384, each double the one before; Duration
 * uses them as undotted EDU values and as keys in its tables.
 */
package com.talvovia.finaletools;

interface Duration$Type {
    short TWO_HUNDRED_FIFTY_SIXTH = 16;
    short ONE_HUNDRED_TWENTY_EIGHT = 32;
    short SIXTY_FOURTH = 64;
    short THIRTY_SECOND = 128;
    short SIXTEENTH = 256;
    short EIGHTH = 512;
    short QUARTER = 1024;
    short HALF = 2048;
    short WHOLE = 4096;
    short BREVE = 8192;
    short LONG = 16384;
}
