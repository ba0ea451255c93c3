/*
 * Maps PNG file names to GraphicIds values and hands every other name, including all GIF names, to
 * GifIds.getGifId, so one call searches both tables and -1 means neither of them knows the name.
 */
package jp.ralrerel.majan3;

/**
 * 画像リソースID登録テーブル
 *
 */
abstract class PngIds {
    /**
     * Most entries exist only under "-i2x.png" names: for "AndUp.png", loadImage first asks for
     * "AndUp-i2x.png", gets andUp and flags the image as double size. AndBase, AndYBase1 and
     * AndYBase2 match only plain names, so the first lookup fails, the second finds them, and the
     * flag stays false.
     */
    public static int getPngId(String mode) {
        // Matching is exact and case-sensitive. PNG names never enter loadImage's GIF branch,
        // which requires ".gif" in the name, so they always decode from the resource.
        if (mode.equals("AndBase.png"))
            return GraphicIds.andBase;
        else if (mode.equals("AndYBase1.png"))
            return GraphicIds.andYBase1;
        else if (mode.equals("AndYBase2.png"))
            return GraphicIds.andYBase2;

        else if (mode.equals("AndMGames-i2x.png"))
            return GraphicIds.andMGames;
        else if (mode.equals("AndPlane-i2x.png"))
            return GraphicIds.andPlane;
        else if (mode.equals("AndSplash-i2x.png"))
            return GraphicIds.andSplash;

        else if (mode.equals("AndUp-i2x.png"))
            return GraphicIds.andUp;
        else if (mode.equals("AndDown-i2x.png"))
            return GraphicIds.andDown;
        else if (mode.equals("AndLeft-i2x.png"))
            return GraphicIds.andLeft;
        else if (mode.equals("AndRight-i2x.png"))
            return GraphicIds.andRight;
        else if (mode.equals("AndLabel2-i2x.png"))
            return GraphicIds.andLabel2;
        else if (mode.equals("AndLabel3-i2x.png"))
            return GraphicIds.andLabel3;
        else if (mode.equals("AndLabel4-i2x.png"))
            return GraphicIds.andLabel4;
        else if (mode.equals("AndEnter-i2x.png"))
            return GraphicIds.andEnter;
        
        else if (mode.equals("AndYUp-i2x.png"))
            return GraphicIds.andYUp;
        else if (mode.equals("AndYDown-i2x.png"))
            return GraphicIds.andYDown;
        else if (mode.equals("AndYLeft-i2x.png"))
            return GraphicIds.andYLeft;
        else if (mode.equals("AndYRight-i2x.png"))
            return GraphicIds.andYRight;
        else if (mode.equals("AndYLabel2-i2x.png"))
            return GraphicIds.andYLabel2;
        else if (mode.equals("AndYEnter-i2x.png"))
            return GraphicIds.andYEnter;
        else if (mode.equals("AndYMini-i2x.png"))
            return GraphicIds.andYMini;
        
        else if (mode.equals("AndType21-i2x.png"))
            return GraphicIds.andType21;
        else if (mode.equals("AndType22-i2x.png"))
            return GraphicIds.andType22;
        else if (mode.equals("AndType23-i2x.png"))
            return GraphicIds.andType23;
        else
            return GifIds.getGifId(mode);
    }
}
