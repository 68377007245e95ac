/*
 * Checks that a collection holds exactly the expected values, compared as sets so order and
 * repeats do not matter. When either side has entries the other lacks, it throws a
 * RuntimeException that lists both.
 */
package test;

import java.util.Collection;

public class AssertCollections 
{
    public static <T> void assertContainsAll( Collection<T> inp ,  T... expected )
    {
        java.util.Set<T> inpSet = new java.util.HashSet<T>( inp ) ;
        // Matching uses the elements' equals and hashCode through the two hash sets.
        java.util.Set<T> expSet = new java.util.HashSet<T>( java.util.Arrays.asList( expected ) );

        StringBuilder missingEntries = new StringBuilder() ;
        for (T cur : expected )
        {
            if (!inpSet.contains( cur )) 
            {
                if (missingEntries.length() > 0) missingEntries.append(", ");
                missingEntries.append("'").append(cur).append("'");
            }
        }

        StringBuilder tooManyEntries = new StringBuilder() ;
        // Walks the original collection rather than its set, so an extra value is reported once
        // per occurrence: inp [a, a, b] with expected b gives too many entries 'a', 'a'.
        for (T cur : inp )
        {
            if (!expSet.contains( cur ))
            {
                if (tooManyEntries.length() > 0) tooManyEntries.append(", ") ;
                tooManyEntries.append("'").append(cur).append("'");
            }
        }

        if (missingEntries.length() > 0 || tooManyEntries.length() > 0)
        {
            String missing = (missingEntries.length()>0 ? "missing entries "+missingEntries : "") ;
            String tooMuch = (tooManyEntries.length()>0 ? "too many entries "+tooManyEntries : "") ;

            // Example: inp [a, c] with expected a, b gives the message "missing entries 'b' too
            // many entries 'c'".
            throw new RuntimeException( missing + " "+tooMuch ) ;
        }
    }
}
