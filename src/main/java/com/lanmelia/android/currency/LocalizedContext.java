/*
 * Looks up localized strings by resource id or by name, optionally filling in arguments.
 */
package com.lanmelia.android.currency;

public interface LocalizedContext
{
  public abstract String getLocalizedString(int id);

  public abstract String getLocalizedString(int id, String... args);

  public abstract String getLocalizedString(String name);

  public abstract String getLocalizedString(String name, String... args);
}
