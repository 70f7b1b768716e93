/*
 * Supplies the English text for the EDI message keys, as a ListResourceBundle keyed by strings of
 * the form EDICOR.nnnnnn.nnnnnn. &1 and &2 in a message mark where arguments go, and some messages
 * are nothing but "&1", so the whole text comes from the argument. Comment lines inside the table
 * group keys by area: common messages, templates, services and settings. EDItemplate logs one of
 * these keys, EDICOR.000020.000202, when an SEF stream yields no transaction set.
 */
package wm.b2b.edi;

import java.util.ListResourceBundle;

/**
 * ResourceBundle lookup finds this class through its fully qualified name, wm.b2b.edi.Resources.
 * Locale-specific text would go in sibling classes whose names add a locale suffix.
 */
public class Resources extends ListResourceBundle {
	/**
	 * Returns the shared static table itself rather than a copy. ListResourceBundle reads it to
	 * build its lookup map when the bundle loads.
	 */
	public Object[][] getContents() {
		return contents;
	}
	/**
	 * Each row pairs a key with its message. Keys must be unique, because ListResourceBundle keeps
	 * one value per key. Some different keys deliberately share the same text, such as both
	 * "Segment name '&1' not defined" entries.
	 */
	static final Object[][] contents = {
		// LOCALIZE THIS
		//Common messages
		{"EDICOR.000010.000010", "Input data or template is null"},
		{"EDICOR.000010.000013","Input object other than 'EDIin' is found"},
		{"EDICOR.000010.000016","Offset specified within the template object is not Integer"},
		{"EDICOR.000010.000018","Invalid reservation reference"},
		{"EDICOR.000010.000020","Unsupported encoding specified - &1"},
		{"EDICOR.000010.000023","Fail to read T-space InputStream - &1"},
		{"EDICOR.000010.000026","Allocating T-space error - &1"},
		{"EDICOR.000010.000030","Fail to write to T-space - &1"},
		{"EDICOR.000010.000033","&1"},
		{"EDICOR.000010.000036","Fail to reside reservation for reservation ID: &1"},

		{"EDICOR.000020.000050", "Unrecognized object found for node - &1"},
		{"EDICOR.000020.000052", "&1 found instead of IData object"},
		{"EDICOR.000020.000054", "No FIELD or POSITION defined in the template object for segment '&1'"},
		{"EDICOR.000020.000056", "No field position defined for field name '&1' in segment '&2'"},
		{"EDICOR.000020.000058", "'&1' field not found in segment '&2'"},
		{"EDICOR.000020.000060", "Unknown field data for field name '&1' in segment '&2'"},
		{"EDICOR.000020.000062", "Segment '&1' is not defined in the template object"},
		{"EDICOR.000010.000070", "Failed to get related notes: &1"},
		{"EDICOR.000010.000072", "No record definition found for '&1'"},
		{"EDICOR.000010.000074", "Exception while compose output '&1'"},

		{"EDICOR.000020.000102", "Variable length record must have byte [] as input"},
		{"EDICOR.000020.000104", "Fail to get more data from InputStream while setting separators"},
		{"EDICOR.000020.000106", "&1"},
		{"EDICOR.000010.000108", "Unsupported encoding specified - &1"},
		{"EDICOR.000020.000110", "Unsupported character encoding - &1"},
		//Templates
		{"EDICOR.000020.000202","No transaction set defined in the input SEF file"},
		{"EDICOR.000020.000402","SEF file format error"},
		{"EDICOR.000020.000404","No transaction set defined in SEF file"},
		{"EDICOR.000020.000406","Transaction set '&1' is not defined in the SEF file"},

		{"EDICOR.000010.000410","Segment name '&1' not defined"},
		{"EDICOR.000010.000414","Incomplete grouping '&1'"},
		{"EDICOR.000010.000420","Segment name '&1' not defined"},
		{"EDICOR.000010.000422","Incomplete grouping '&1'"},
		{"EDICOR.000010.000500","Unsupported encoding '&1' specified in the config file. 'UTF-8' is used"},
		{"EDICOR.000010.000502","Missing required parameter: &1"},
		{"EDICOR.000010.000504","Template name must be specified"},
		{"EDICOR.000010.000506","Write template object failed"},
		{"EDICOR.000010.000508","Remove template object "},
		{"EDICOR.000010.000510","Error reading from file '&1'"},

		//Services
		{"EDICOR.000010.000602","Interface specification error"},
		{"EDICOR.000010.000604","Service specification error"},
		{"EDICOR.000010.000620","Input 'edidata' must not null"},
		{"EDICOR.000010.000622","Invalid object type for input 'edidata'"},
		{"EDICOR.000010.000624","IO Error while reading data from InputStream - '&1'"},
		{"EDICOR.000010.000626","Unsupported Character Encoding specified - '&1'"},
		{"EDICOR.000010.000628","IO Error creating sequence InputStream - '&1'"},
		{"EDICOR.000010.000630","&1"},
		{"EDICOR.000010.000632","Service '&1' is not allowed to be invoked (not defined in file services.cnf under package config directory) "},

		{"EDICOR.000010.000702","'Transaction' node not found"},
		{"EDICOR.000010.000704","Unknown standard for gXML document"},
		{"EDICOR.000010.000706","Required node 'ChildNodes' not found"},
		{"EDICOR.000010.000710","processMain - input node empty"},
		{"EDICOR.000010.000712","Wrong Composite ID: &1"},
		{"EDICOR.000010.000714","Unknown standard: &1"},

		//Services
		{"EDICOR.000010.000802", "Input 'SEFfileName' is not specified for service wm.b2b.edi:createW3CXMLSchema"},
		{"EDICOR.000010.000804", "Input 'transactionSet' is not specified for service wm.b2b.edi:createW3CXMLSchema"},
		{"EDICOR.000010.000806", "No input pipeline present"},
		{"EDICOR.000010.000808", "EDI transaction set ID must be specified"},
		{"EDICOR.000010.000810", "Input 'serverName' or 'IDOCname' for service wm.b2b.edi:createIDOCtemplate must be specified"},
		{"EDICOR.000010.000812", "No syntax table defined for '&1'"},
		{"EDICOR.000010.000814", "No input Values Object specified"},
		{"EDICOR.000010.000816", "Fail to obtain ns record '&1'"},
		{"EDICOR.000010.000818", "Either nsRecord or Template for service wm.b2b.edi:convertToString must be specifid"},
		{"EDICOR.000010.000820", "No input specified for service wm.b2b.edi:convertToEDI"},
		{"EDICOR.000010.000822", "Input template object in service wm.b2b.edi:convertToValues is null"},

		//Settings
		{"EDICOR.000010.000900","EDI"},
		{"EDICOR.000010.000902", "Properties Settings changed successfully"},
		{"EDICOR.000010.000904", "Unable to save Properties Settings. &1"},
		{"EDICOR.000010.000906", "Unable to save Format Settings. &1"},
		{"EDICOR.000010.000908", "Format Settings changed successfully"},
		{"EDICOR.000010.000910", "Unable to load Format Settings. &1"},

		{"EDICOR.000010.001000", "Unable to format value &1."},
		{"EDICOR.000010.001001", "Unable to format value `&1`.  Contained additional characters after character &2."},
        {"EDICOR.000011.000001", "The flat file schema &1 must have a record parser of type 'EDI Document Type'."},
        {"EDICOR.000011.000002", "The flat file schema &1 must have a record identifier of type 'Nth Field'."},
        {"EDICOR.000011.000003", "The flat file schema &1 must specify 0 as field value for the Nth Field record identifier."},
        {"EDICOR.000012.000001", "The WmEDI propertiy file &1 does not exist."},
        {"EDICOR.000012.000002", "The WmEDI propertiy file &1 is read only."},
        {"EDICOR.000012.000003", "Access denied, as the User \"&1\" doesnot have the privilege to view &2."},
        {"EDICOR.000012.000004", "Access denied, as the User \"&1\" doesnot have the privilege to edit &2."},
        
	};
}
