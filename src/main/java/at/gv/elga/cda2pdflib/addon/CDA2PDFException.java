package at.gv.elga.cda2pdflib.addon;

/**
 * Failure of a conversion step; the error code tells the failures apart.
 */
public class CDA2PDFException extends Exception
{
	private final int errorCode;

	public CDA2PDFException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public CDA2PDFException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}
}
