package at.gv.elga.cda2pdflib.addon;

import unnamed.SettingsBase;

/**
 * The settings a caller configures and hands to the converter.
 */
public class CDA2PDFBuilder extends SettingsBase
{
}
