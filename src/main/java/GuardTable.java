/**
 * The keys the program's routines compare their own guard keys with: entries 0 to 7 match
 * MiningCanvas.guardKey0 to guardKey7, entry 8 matches LocalizedStrings.guardKey8.
 */
public class GuardTable
{
    public static int[] keys = { 57472, 23163, 14681, 59613, 1337, 39041, 41641, 63842, 0xE8DD };
}
