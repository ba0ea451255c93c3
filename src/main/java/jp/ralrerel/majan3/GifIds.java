/*
 * Maps an image or data file name to the integer id stored for it in GraphicIds or RawIds by
 * comparing it against a fixed list of names, and returns -1 when none matches. PngIds.getPngId
 * hands every name it does not know to this method. ImageLoader therefore reaches these entries
 * through that call, first with the "-i2x" form of a name and then, if that fails, with the plain
 * form.
 */
package jp.ralrerel.majan3;

/**
 * 画像リソースID登録テーブル
 *
 */
abstract class GifIds {
    /**
     * The name must be non-null, because equals is called on it, and it must match a listed name
     * exactly, including case and extension; the first matching branch wins.
     */
    public static int getGifId(String mode) {
        // Example: "HaiAll.gif" returns haiAll, while "HaiAll-i2x.gif" returns haiAll2x, which is
        // how ImageLoader.loadImage detects a double-size entry; "Main.mld" returns the RawIds
        // value instead of a GraphicIds one.
        if (mode.equals("BaseB.gif"))
            return GraphicIds.baseB;
        else if (mode.equals("BaseG.gif"))
            return GraphicIds.baseG;
        else if (mode.equals("BaseH.gif"))
            return GraphicIds.baseH;
        else if (mode.equals("BaseR.gif"))
            return GraphicIds.baseR;

        else if (mode.equals("Persons.gif"))
            return GraphicIds.persons;

        else if (mode.equals("HaiAll.gif"))
            return GraphicIds.haiAll;
        else if (mode.equals("HaiAllS.gif"))
            return GraphicIds.haiAllS;
        else if (mode.equals("HaiPut.gif"))
            return GraphicIds.haiPut;
        else if (mode.equals("HaiPutNS.gif"))
            return GraphicIds.haiPutNS;
        else if (mode.equals("HaiPutS.gif"))
            return GraphicIds.haiPutS;
        else if (mode.equals("HaiPutUS.gif"))
            return GraphicIds.haiPutUS;
        else if (mode.equals("HaiTemochi.gif"))
            return GraphicIds.haiTemochi;
        else if (mode.equals("HaiTemochiLS.gif"))
            return GraphicIds.haiTemochiLS;
        else if (mode.equals("HaiTemochiRS.gif"))
            return GraphicIds.haiTemochiRS;
        else if (mode.equals("HaiTemochiTS.gif"))
            return GraphicIds.haiTemochiTS;
        else if (mode.equals("HaiTemochiU.gif"))
            return GraphicIds.haiTemochiU;
        else if (mode.equals("HaiTurnNS.gif"))
            return GraphicIds.haiTurnNS;
        else if (mode.equals("HaiTurnS.gif"))
            return GraphicIds.haiTurnS;

        else if (mode.equals("Main.mld"))
            return RawIds.mainData;

        else if (mode.equals("Majans.gif"))
            return GraphicIds.majans;
        else if (mode.equals("Persons.gif"))
            return GraphicIds.persons;
        else if (mode.equals("String.gif"))
            return GraphicIds.string;
        else if (mode.equals("Title.gif"))
            return GraphicIds.title;
        
        else if (mode.equals("HaiAll-i2x.gif"))
            return GraphicIds.haiAll2x;
        else if (mode.equals("HaiAllS-i2x.gif"))
            return GraphicIds.haiAllS2x;
        else if (mode.equals("HaiPut-i2x.gif"))
            return GraphicIds.haiPut2x;
        else if (mode.equals("HaiPutNS-i2x.gif"))
            return GraphicIds.haiPutNS2x;
        else if (mode.equals("HaiPutS-i2x.gif"))
            return GraphicIds.haiPutS2x;
        else if (mode.equals("HaiPutUS-i2x.gif"))
            return GraphicIds.haiPutUS2x;
        else if (mode.equals("HaiTemochi-i2x.gif"))
            return GraphicIds.haiTemochi2x;
        else if (mode.equals("HaiTemochiLS-i2x.gif"))
            return GraphicIds.haiTemochiLS2x;
        else if (mode.equals("HaiTemochiRS-i2x.gif"))
            return GraphicIds.haiTemochiRS2x;
        else if (mode.equals("HaiTemochiTS-i2x.gif"))
            return GraphicIds.haiTemochiTS2x;
        else if (mode.equals("HaiTemochiU-i2x.gif"))
            return GraphicIds.haiTemochiU2x;
        else if (mode.equals("HaiTurnNS-i2x.gif"))
            return GraphicIds.haiTurnNS2x;
        else if (mode.equals("HaiTurnS-i2x.gif"))
            return GraphicIds.haiTurnS2x;
        else if (mode.equals("Persons-i2x.gif"))
            return GraphicIds.persons2x;

        // -1 means an unknown name; "Title-i2x.gif" is not listed, so loadImage gets -1 for it and
        // falls back to the plain "Title.gif" entry.
        return -1;
    }
}
