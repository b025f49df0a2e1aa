/*
 * Holds four fixed integer constants named as resource ids; nothing here assigns or computes them.
 */
package resources;

public abstract class ResourceIds
{
  public static final int RES_ID_FIRST = 2131755012;
  public static final int RES_ID_FOURTH = 2131755349;
  public static final int RES_ID_SECOND = 2131755336;
  public static final int RES_ID_THIRD = 2131755348;
}
