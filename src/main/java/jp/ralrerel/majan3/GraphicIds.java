/*
 * Holds one public static int per image; GifIds.getGifId and PngIds.getPngId return these values,
 * and ImageLoader passes them to BitmapFactory.decodeResource as resource ids. Every field is
 * returned by one of those two lookups: the and-prefixed fields only by PngIds, and the rest by
 * GifIds. The fields are not final, so a lookup returns whatever value a field holds at the time
 * of the call.
 */
package jp.ralrerel.majan3;

// 画像リソースID

public abstract class GraphicIds {

  public static int baseH = 2131165228;

  public static int baseR = 2131165229;

  public static int haiAll = 2131165251;

  /**
   * Fields ending in 2x are returned only for names carrying the "-i2x" suffix, such as
   * "HaiAll-i2x.gif"; loadImage then marks the loaded image as double size.
   */
  public static int haiAll2x = 2131165252;

  public static int haiAllS = 2131165253;

  public static int haiAllS2x = 2131165254;

  public static int haiPut = 2131165255;

  public static int haiPut2x = 2131165256;

  public static int haiPutNS = 2131165257;

  public static int haiPutNS2x = 2131165258;

  public static int haiPutS = 2131165259;

  public static int haiPutS2x = 2131165260;

  public static int haiPutUS = 2131165261;

  public static int haiPutUS2x = 2131165262;

  public static int haiTemochi = 2131165263;

  public static int haiTemochi2x = 2131165264;

  public static int haiTemochiLS = 2131165265;

  public static int haiTemochiLS2x = 2131165266;

  public static int haiTemochiRS = 2131165267;

  public static int haiTemochiRS2x = 2131165268;

  public static int haiTemochiTS = 2131165269;

  public static int haiTemochiTS2x = 2131165270;

  public static int haiTemochiU = 2131165271;

  public static int haiTemochiU2x = 2131165272;

  public static int haiTurnNS = 2131165273;

  public static int haiTurnNS2x = 2131165274;

  /**
   * The and-prefixed ids are reached only through PngIds, mostly under "-i2x.png" names, so
   * loadImage flags those images as double size too; andBase, andYBase1 and andYBase2 are
   * registered only under plain names.
   */
  public static int andBase = 2131165187;

  public static int haiTurnS = 2131165275;

  public static int andDown = 2131165190;

  public static int haiTurnS2x = 2131165276;

  public static int andEnter = 2131165192;

  public static int majans = 2131165278;

  public static int andLabel2 = 2131165194;

  public static int persons = 2131165293;

  public static int andLabel3 = 2131165195;

  public static int persons2x = 2131165294;

  public static int andLabel4 = 2131165197;

  public static int string = 2131165295;

  public static int andLeft = 2131165199;

  public static int title = 2131165296;

  public static int andMGames = 2131165200;

  public static int andPlane = 2131165201;

  public static int andRight = 2131165203;

  public static int andSplash = 2131165204;

  public static int andType21 = 2131165205;

  public static int andType22 = 2131165206;

  public static int andType23 = 2131165207;

  public static int andUp = 2131165209;

  public static int andYBase1 = 2131165210;

  public static int andYBase2 = 2131165211;

  public static int andYDown = 2131165213;

  public static int andYEnter = 2131165215;

  public static int andYLabel2 = 2131165217;

  public static int andYLeft = 2131165219;

  public static int andYMini = 2131165221;

  public static int andYRight = 2131165223;

  public static int andYUp = 2131165225;

  public static int baseB = 2131165226;

  public static int baseG = 2131165227;
}
