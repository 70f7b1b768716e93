/*
 * Describes one EDI standard: it checks whether getCharsToRead leading characters, or a parsed
 * element, start that standard, and creates the matching Standard.
 */
package com.wm.edi.standard.framework;

import com.wm.ff.parse.ParsedElement;

import java.io.IOException;

public interface Factory
{
    public boolean isStandardRecognized(String aBuffer) throws IOException;

    public Standard createStandard();

    public String getStandardName();

    public String getStandardDocTypeName();

    public boolean equals(Object obj);

    public String[] getSupportedVersions();

    public int getCharsToRead();
    
    public boolean startsStandard(ParsedElement e);
}
