/*
 * Splits a colon-separated spec into the names of a TRADACOMS file's header, detail, optional VAT
 * and trailer messages, each trimmed. The constructor fixes all names once and the getters only
 * read them back; the VAT name stays null unless the spec has five parts, which is exactly what
 * hasVAT tests.
 */
package com.wm.edi.standard.tradacoms;

import java.util.StringTokenizer;

/**
 * The messages of a TRADACOMS file: header, detail, optional VAT and trailer message
 * types. Written "file:header:detail:trailer" or "file:header:detail:VAT:trailer"
 * (e.g. ORDERS:ORDHDR:ORDERS:ORDTLR).
 */
public class FileMessageStructure
{
	private String _fileName;
	private String _headerName;
	private String _detailName;
	private String _vatName;
	private String _trailerName;

	public FileMessageStructure(String spec) throws IllegalArgumentException
	{
		// StringTokenizer drops empty tokens, so "A::B:C:D" counts as four parts, not five.
		StringTokenizer st = new StringTokenizer(spec.trim(), ":");
		int n = st.countTokens();
		if (n != 4 && n != 5)
			throw new IllegalArgumentException("File message structure \"" + spec + "\" is not file:header:detail[:VAT]:trailer");
		_fileName = st.nextToken().trim();
		_headerName = st.nextToken().trim();
		_detailName = st.nextToken().trim();
		if (n == 5)
			_vatName = st.nextToken().trim();
		_trailerName = st.nextToken().trim();
	}

	public String getFileName()
	{
		return _fileName;
	}

	public String getHeaderName()
	{
		return _headerName;
	}

	public String getDetailName()
	{
		return _detailName;
	}

	public boolean hasVAT()
	{
		return _vatName != null;
	}

	public String getVATName()
	{
		return _vatName;
	}

	public String getTrailerName()
	{
		return _trailerName;
	}
}
