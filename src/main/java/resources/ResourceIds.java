package resources;

/**
 * Fixed Android resource id; it matches only the resource table it came from.
 */
public final class ResourceIds {
  // Android resource id
  public static final int resourceId = 2131230922;
}
