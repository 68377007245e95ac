/*
 * String key-value store for test settings, with typed getters that fall back to a default when a
 * name has never been set; reset swaps in an empty table.
 */
package test;

public class TestPropertyHolder 
{
    private java.util.Hashtable<String,String> values = new java.util.Hashtable<String,String> () ;

    public void reset() { this.values = new java.util.Hashtable<String,String> () ; }
    
    public void setProperty( String name , String value ) throws Exception
    {
        // Hashtable rejects null keys and values, so a null name or value throws
        // NullPointerException.
        values.put( name , value ) ;
    }

    public String getProperty( String name ) throws Exception
    {
        return values.get( name ) ;
    }

    public String getProperty( String name , String defaultValue ) throws Exception
    {
        String ret = values.get( name ) ;
        if (ret == null) return defaultValue ;
        else return ret ;
    }

    public int getPropertyInt( String name ) throws Exception
    {
        // An unset name parses "0" and returns 0; stored text that is not an integer makes
        // Integer.valueOf throw NumberFormatException.
        return Integer.valueOf( getProperty( name , "0" ) ) ;
    }

    public boolean getPropertyBool( String name ) throws Exception
    {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
        // reads as false.
        return Boolean.valueOf( getProperty( name , "false" ) ) ;
    }

    public boolean getPropertyBool( String name , boolean defaultValue ) throws Exception
    {
        return Boolean.valueOf( getProperty( name , String.valueOf(defaultValue) ) ) ;
    }
    
    public String getAllProperties()
    {
        throw new RuntimeException( "Not implemented!" ) ;
    }
}
