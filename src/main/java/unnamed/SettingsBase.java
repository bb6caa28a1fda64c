package unnamed;

/**
 * Fixed page layout, footer logo and footer columns of the converter settings.
 */
public class SettingsBase extends ConverterSettings
{
	// Blank 1x1 placeholder image
	private static final String LOGO_B64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC";

	@Override
	public LayoutParams getLayoutParams()
	{
		return new LayoutParams(new Margins(40, 60, 60, 10));
	}

	@Override
	public String getLogoB64String()
	{
		return LOGO_B64;
	}

	@Override
	public String[] getFooterColumnsWidth()
	{
		return new String[] { "20%", "60%", "20%" };
	}
}
