/*
 * Supplies the TRADACOMS parts that the framework asks a Standard for: the standard name, the
 * supported versions read from TradacomsConfig, the delimiter extractor, a record parser, a record
 * identifier, a template and a process-control factory. The parser and the identifier are created
 * on first request and kept in static fields, so every instance shares the same two objects after
 * that.
 */
package com.wm.edi.standard.tradacoms;

import com.wm.edi.standard.framework.ProcessControlFactory;
import com.wm.edi.standard.framework.Standard;
import com.wm.edi.standard.framework.Template;
import com.wm.ff.parse.DefaultRecordIdentifier;
import com.wm.ff.parse.DelimiterExtractorContainer;
import com.wm.ff.parse.EDIRecordParser;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.interfaces;

import java.io.IOException;

/**
* TradacomsStandard represents the TRADACOMS standard.  It supplies the
* delimiter extractor, record parser, record identifier and templates.
*/
public class TradacomsStandard implements Standard {

    /**
     * Shared by all instances; it stays null until the first getRecordParser call creates it.
     */
    private static interfaces.RecordParser _defaultTradacomsRecordParser;

    private static interfaces.RecordIdentifier _defaultTradacomsRecordIdentifier;

    public TradacomsStandard( ) {
    }

    public String getStandardName() {
        return "TRADACOMS";
    }

    public String[] getSupportedVersions() {
        return TradacomsConfig.getTradacomsConfig().getSupportedVersions();
    }

    public DelimiterExtractorContainer getDelimiterExtractor() {
        return DelimiterExtractorContainer.getTradacomsExtractor();
    }

    public interfaces.RecordParser getRecordParser() {
        if(_defaultTradacomsRecordParser == null) {
            _defaultTradacomsRecordParser = new EDIRecordParser();
        }

        return _defaultTradacomsRecordParser;
    }

    public interfaces.RecordIdentifier getRecordIdentifier() {
        if(_defaultTradacomsRecordIdentifier == null) {
            // Built once on first request and reused by every later caller.
            _defaultTradacomsRecordIdentifier = new DefaultRecordIdentifier(0);
        }

        return _defaultTradacomsRecordIdentifier;
    }

    /**
     * Return the template to format or validate a document.
     * Input is a ParsedElement representing a record.
     */
    public Template getTemplate(ParsedElement record) {
        // If the RootTemplate constructor throws IOException, the trace is printed and null is
        // returned.
        Template retval = null;

        try {
            retval = new RootTemplate();
        } catch( IOException e ) {
            e.printStackTrace();
        }

        // Expects the record to hold a child element at index 1, or this line fails before
        // anything is returned.
        ParsedElement stds = record.get(1);
        String version = stds.getFieldString(1, false);

        if( !"1".equals(version) ) {
            // Other versions also get the root template.
        }

        return retval;
    }

    public ProcessControlFactory getProcessControlFactory() {
        return new ProcessControlFactory_Impl();
    }
}
