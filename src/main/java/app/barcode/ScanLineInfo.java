/*
 * Mutable holder for one scan line's text, column values, row index and inversion flag; it exposes
 * only setters, so nothing here reads the values back.
 */
package app.barcode;

public final class ScanLineInfo {
    private boolean inverted;
    private String text;
    private int[] columns;
    private int rowIndex;

    public void setText(String text) {
        this.text = text;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setColumns(int[] columns) {
        this.columns = columns;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
