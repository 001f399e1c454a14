// Stand-in for the play-services flags internals: a named flag with a default value.
package com.google.android.gms.flags;

public abstract class Flag<T> {
  private final String name;
  private final T defaultValue;

  Flag(String name, T defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return name;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  public static class StringFlag extends Flag<String> {
    public StringFlag(String name, String defaultValue) {
      super(name, defaultValue);
    }
  }
}
