/*
 * Concrete settings that add nothing to what SettingsBase provides.
 */
package unnamed;

public final class DefaultConverterSettings extends SettingsBase
{
}
