/*
 * Carries one id set by ImageLoader.loadIndex, or -1 for unknown names.
 */
package jp.ralrerel.majan3;

class ResourceRef {

    int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void reset() {
    }
}
