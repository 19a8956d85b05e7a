// one comma-separated record; the fields read depend on the type char
public final class MenuRecord {
    public char type;
    /**
     * Offset read from the first token, plus the base passed to parseRecord.
     */
    public int baseIndex;
    public int value;
    public int extra;
    public String text;
    public String secondText;
    public String leftLabel;
    public String rightLabel;

    /**
     * Reads the type char at position 6, then comma tokens from position 8. The first token is an
     * offset added to base, and the remaining tokens are read in an order set by the type. Types
     * other than '0' to '8' read only the offset. Example: type '1' with tokens "3,5,7,hi" and
     * base 10 gives baseIndex 13, value 5, extra 7, text "hi".
     */
    public final void parseRecord(String raw, int base) 
    {
        type = raw.charAt(6);
        AppState.ui.tokenize(raw, 8, ",");
        baseIndex = base + Integer.parseInt(AppState.ui.nextToken());
        if (type == '0') 
        {
            value = Integer.parseInt(AppState.ui.nextToken());
            leftLabel = AppState.ui.nextToken();
            rightLabel = AppState.ui.nextToken();
            text = AppState.ui.nextToken();
            secondText = AppState.ui.nextToken();
        } 
        else if (type == '1') 
        {
            value = Integer.parseInt(AppState.ui.nextToken());
            extra = Integer.parseInt(AppState.ui.nextToken());
            text = AppState.ui.nextToken();
        } 
        else if (type == '2') 
        {
            value = Integer.parseInt(AppState.ui.nextToken());
            secondText = AppState.ui.nextToken();
            leftLabel = AppState.ui.nextToken();
            rightLabel = AppState.ui.nextToken();
            text = AppState.ui.nextToken();
        } 
        else if (type == '3') 
        {
            value = Integer.parseInt(AppState.ui.nextToken());
            extra = Integer.parseInt(AppState.ui.nextToken());
            secondText = AppState.ui.nextToken();
            text = AppState.ui.nextToken();
        } 
        else if (type == '4') 
        {
            value = Integer.parseInt(AppState.ui.nextToken());
        } 
        else if (type == '5') 
        {
            value = Integer.parseInt(AppState.ui.nextToken());
        } 
        else if (type == '6') 
        {
            value = Integer.parseInt(AppState.ui.nextToken());
        } 
        else if (type == '7') 
        {
            text = AppState.ui.nextToken();
        } 
        else if (type == '8') 
        {
            text = AppState.ui.nextToken();
        }

        // Empty labels become null so callers can test for absence with null alone. Fields that a
        // type does not read keep whatever they held before.
        if ("".equals(leftLabel)) {
            leftLabel = null;
        }
        if ("".equals(rightLabel)) {
            rightLabel = null;
        }
    }
}
