/*
 * Holds the id that GifIds.getGifId returns for "Main.mld".
 */
package jp.ralrerel.majan3;

// rawリソースID

public abstract class RawIds {

  public static int mainData = 2131492864;
}
