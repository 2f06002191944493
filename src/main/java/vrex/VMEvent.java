/*
 * Holds three expression strings and three word arrays, all null until assigned.
 */
package vrex;

public class VMEvent
{
   String iExp[] = new String[3];

   String iWords[][] = new String[3][];
}
