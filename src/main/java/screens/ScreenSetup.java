/*
 * Loads the string table through a single static call.
 */
package screens;

import app.graphics.StringTable;

public class ScreenSetup
{
    public static void initialize()
    {
        StringTable.loadStrings();
    }
}
