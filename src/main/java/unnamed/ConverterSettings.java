/*
 * Holds the options of one conversion and turns them into the string parameters of the
 * transformation, while subclasses supply layout parameters, a Base64 logo and footer column
 * widths. Most options are one-way switches that start off and can only be turned on.
 * getTransformParameters checks their combination and encodes flags as "1" or "0".
 * validateSettingsForVaccinationDocument rejects the options a vaccination document cannot use.
 * The creation time is fixed on its first read and then shared by the calendar, the creation note
 * and callers.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public abstract class ConverterSettings
{
	public static final int MIN_FONT_SCALE = 50;
	public static final int MAX_FONT_SCALE = 115;
	/**
	 * The single state that getDocumentStates reports when the document is marked deprecated.
	 */
	public static final String DEPRECATED = "S T O R N I E R T";
	/**
	 * Parameter key shared with CdaDocument, which sets it to "0" for embedded documents.
	 */
	public static final String KEY_LETTER_SERVICE = "addAddressForLetterService";

	public abstract LayoutParams getLayoutParams();

	public abstract String getLogoB64String();

	public abstract String[] getFooterColumnsWidth();

	private boolean showRevisionMarksFlag;
	private boolean attachCdaToPdf;
	private boolean documentDeprecated;
	private boolean hideFooterLogo;
	private boolean strictModeDisabled;
	private String authUser;
	private Date createdDate;
	private Calendar createdCalendar;

	private boolean vaccinationDocument;

	/**
	 * Percentage scale, kept within MIN_FONT_SCALE to MAX_FONT_SCALE by setFontScaleFactor. The
	 * letter service forces it to 80.
	 */
	private int fontScaleFactor = 100;
	private boolean repeatTableHeader = false;
	private boolean excludeAttachments = false;
	private boolean addAddressForLetterService = false;
	private boolean unstructuredBodyLast = false;
	private boolean fullDocument = false;
	private boolean sectionTitleWhiteBackground = false;
	private String bannerText = "Impfempfehlungen noch in Validierung, Richtigkeit nicht gew\u00e4hrleistet";
	private boolean chronologicalView = true;
	/**
	 * Empty until showPDFCreationInformation fills it. getVerticalNotes may return a fixed text
	 * instead.
	 */
	private String verticalNotes = "";

	/**
	 * Unlike the enable methods, this setter can switch its flag back off.
	 */
	public void setVaccinationDocument(boolean isVaccinationDocument)
	{
		this.vaccinationDocument = isVaccinationDocument;
	}

	public boolean getVaccinationDocument()
	{
		return this.vaccinationDocument;
	}

	public void enableFullDocument()
	{
		this.fullDocument = true;
	}

	public void showRevisionMarks()
	{
		this.showRevisionMarksFlag = true;
	}

	/**
	 * Builds the note from authUser and the creation time at call time, so setAuthUser must come
	 * first. The call also fixes the creation time if it has not been read yet.
	 */
	public void showPDFCreationInformation() {
		this.verticalNotes = new StringBuilder().append("PDF erstellt von ").append(this.authUser).append(" am ").append(DateFormats.defaultDateFormat.get().format(getCreatedDate())).append(".").toString();
	}

	public void attachCDAToPDF()
	{
		this.attachCdaToPdf = true;
	}

	public boolean attachCDAEnabled()
	{
		return this.attachCdaToPdf;
	}

	public boolean isDocumentDeprecated() {
		return this.documentDeprecated;
	}

	public int getFontScaleFactor() {
		return this.fontScaleFactor;
	}

	public boolean isExcludeAttachmentsEnabled() {
		return this.excludeAttachments;
	}

	public void setDocumentDeprecated() {
		this.documentDeprecated = true;
	}

	public void setStrictModeDisabled()
	{
		this.strictModeDisabled = true;
	}

	public void setAuthUser(String user)
	{
		this.authUser = user;
	}

	public void enableAddAddressForLetterService()
	{
		this.addAddressForLetterService = true;
	}

	public boolean isAddAddressForLetterService()
	{
		return this.addAddressForLetterService;
	}

	public void repeatTableHeaderOnPageBreak()
	{
		this.repeatTableHeader = true;
	}

	public void hideFooterLogo() {
		this.hideFooterLogo = true;
	}

	public void enableExcludeAttachments() {
		this.excludeAttachments = true;
	}

	public void disableChronologicalView()
	{
		this.chronologicalView = false;
	}

	/**
	 * The first call fixes the time. Each call returns a copy, so changing the returned Date
	 * leaves the stored time unchanged.
	 */
	public Date getCreatedDate()
	{
		if (this.createdDate == null)
		{
			this.createdDate = new Date();
		}
		return (Date) this.createdDate.clone();
	}

	/**
	 * Built once from getCreatedDate, so it matches the stored time. The same Calendar instance is
	 * returned on every call.
	 */
	public Calendar getCreatedCalendar() {
		if (this.createdCalendar == null)
		{
			this.createdCalendar = Calendar.getInstance();
			this.createdCalendar.setTime(getCreatedDate());
		}
		return this.createdCalendar;
	}

	/**
	 * The bounds are inclusive: 50 and 115 are accepted, while 49 or 116 raise code 7000 and leave
	 * the old factor in place.
	 */
	public void setFontScaleFactor(int factor) throws CDA2PDFException
	{
		if ((factor < MIN_FONT_SCALE) || (factor > MAX_FONT_SCALE)) {
			throw new CDA2PDFException(7000, "Invalid font scale factor. Factor must be between [50,115]");
		}

		this.fontScaleFactor = factor;
	}

	/**
	 * A null or empty user raises code 7001, which also makes getTransformParameters fail.
	 */
	public String getAuthUser() throws CDA2PDFException
	{
		if ((this.authUser == null) || (this.authUser.length() == 0)) {
			throw new CDA2PDFException(7001, "Parameter 'authUser' must be set");
		}
		return this.authUser;
	}

	public boolean isHideFooterLogo()
	{
		return this.hideFooterLogo;
	}

	/**
	 * Returns an empty array, or one element holding DEPRECATED when the document is marked
	 * deprecated.
	 */
	public String[] getDocumentStates() {
		String[] states = new String[0];

		if (this.documentDeprecated) {
			states = new String[] { DEPRECATED };
		}
		return states;
	}

	public void enableUnstructuredBodyLast()
	{
		this.unstructuredBodyLast = true;
	}

	public boolean isUnstructuredBodyLast() {
		return this.unstructuredBodyLast;
	}

	public void enableSectionTitleWhiteBackgroundColor() {
		this.sectionTitleWhiteBackground = true;
	}

	/**
	 * Checks the options in a fixed order and throws for the first enabled one, with codes 7003 to
	 * 7010. Options not tested here pass, such as attaching the CDA, hiding the footer logo, the
	 * font scale and the chronological view.
	 */
	public void validateSettingsForVaccinationDocument() throws CDA2PDFException
	{
		if (this.showRevisionMarksFlag) {
			throw new CDA2PDFException(7003, "Parameter 'showRevisionMarks' not supported for vaccination documents.");
		}

		if (this.strictModeDisabled) {
			throw new CDA2PDFException(7004, "Parameter 'strictModeDisabled' not supported for vaccination documents.");
		}

		if (this.repeatTableHeader) {
			throw new CDA2PDFException(7005, "Parameter 'repeatTableHeaderOnPageBreak' not supported for vaccination documents.");
		}

		if (this.excludeAttachments) {
			throw new CDA2PDFException(7006, "Parameter 'excludeAttachments' not supported for vaccination documents.");
		}

		if (this.addAddressForLetterService) {
			throw new CDA2PDFException(7007, "Parameter 'addAddressForLetterService' not supported for vaccination documents.");
		}

		if (this.unstructuredBodyLast) {
			throw new CDA2PDFException(7008, "Parameter 'unstructuredBodyLast' not supported for vaccination documents.");
		}

		if (this.fullDocument) {
			throw new CDA2PDFException(7009, "Parameter 'fullDocument' not supported for vaccination documents.");
		}

		if (this.sectionTitleWhiteBackground)
			throw new CDA2PDFException(7010, "Parameter 'sectionTitleWhiteBackgroundColor' not supported for vaccination documents.");
	}

	public void setBannerText(String text)
	{
		this.bannerText = text;
	}

	/**
	 * Letter service and deprecated together are refused with 7002 before anything changes.
	 * Otherwise the letter service overwrites the font scale with 80, which lies inside the
	 * allowed range, so setFontScaleFactor never throws there.
	 */
	public HashMap getTransformParameters() throws CDA2PDFException
	{
		if ((this.addAddressForLetterService) && (this.documentDeprecated)) {
			throw new CDA2PDFException(7002, "Parameter 'addressForLetterService' is not allowed for deprecated documents");
		}

		if (this.addAddressForLetterService) {
			setFontScaleFactor(80);
		}

		HashMap params = new HashMap();

		params.put("showRevisionMarks", booleanToBinaryString(this.showRevisionMarksFlag));

		params.put("documentDeprecated", booleanToBinaryString(this.documentDeprecated));

		params.put("isStrictModeDisabled", booleanToBinaryString(this.strictModeDisabled));

		params.put("repeatTableHeaderOnPageBreak", booleanToBinaryString(this.repeatTableHeader));

		params.put("fontScaleFactor", String.valueOf(this.fontScaleFactor));

		params.put("excludeAttachments", booleanToBinaryString(this.excludeAttachments));

		params.put(KEY_LETTER_SERVICE, booleanToBinaryString(this.addAddressForLetterService));

		params.put("hideFooterLogo", booleanToBinaryString(this.hideFooterLogo));

		params.put("unstructuredBodyLast", booleanToBinaryString(this.unstructuredBodyLast));

		params.put("fullDocument", booleanToBinaryString(this.fullDocument));

		// Throws 7001 here when no user is set, after the font scale may already have been changed
		// to 80.
		params.put("authUser", getAuthUser());

		params.put("attachCDAToPDF", booleanToBinaryString(this.attachCdaToPdf));

		params.put("sectionTitleWhiteBackgroundColor", booleanToBinaryString(this.sectionTitleWhiteBackground));

		// Goes through getVerticalNotes, so a vaccination document without chronological view gets
		// the fixed text instead of the stored note.
		params.put("verticalNotes", getVerticalNotes());

		params.put("bannerText", this.bannerText);

		params.put("showChronologicalView", booleanToBinaryString(this.chronologicalView));

		return params;
	}

	/**
	 * Flags travel to the transformation as the strings "1" or "0".
	 */
	public static String booleanToBinaryString(boolean expression)
	{
		if (expression) return "1";
		return "0";
	}

	public String getVerticalNotes()
	{
		// For a vaccination document without chronological view, this fixed text takes precedence
		// over anything showPDFCreationInformation stored.
		if (getVaccinationDocument() && !this.chronologicalView) {
			return "Berechnungen basierend auf dem Impfplan Österreich - herausgegeben vom nationalen Impfgremium";
		}
		if (this.verticalNotes == null) {
			return "";
		}
		return this.verticalNotes;
	}
}
