/*
 * Inserts one customers row built from an order's name, address and further fields, using its own
 * connection that is closed afterwards. Any failure is printed and swallowed, so the caller gets
 * no signal.
 */
package onyx.db;

import java.sql.PreparedStatement;

import onyx.order.IncomingBestellung;

public class Customer
{
    public static void createCustomer(IncomingBestellung best)
    {
        DbConnection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = new DbConnection();

            String sql_insert = "INSERT INTO customers (`vorname`, `nachname`, `land`, `plz`, `ort`, `strasse`, `bergrettungsnr`, `info`) VALUES(?,?,?,?,?,?,?,?)";

            stmt = conn.getConnection().prepareStatement(sql_insert);
            stmt.setString(1, String.valueOf(best.mVorname));
            stmt.setString(2, String.valueOf(best.mNachname));
            stmt.setString(3, String.valueOf(best.mLand));
            stmt.setString(4, String.valueOf(best.mPlz));
            stmt.setString(5, String.valueOf(best.mOrt));
            stmt.setString(6, String.valueOf(best.mStrasse));
            // Column names differ from field names here: mMitgliedsNr goes to bergrettungsnr and
            // mProduktId to info. String.valueOf stores a null field as the text null.
            stmt.setString(7, String.valueOf(best.mMitgliedsNr));
            stmt.setString(8, String.valueOf(best.mProduktId));

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            System.out.println("ERROR: " + e);
            e.printStackTrace();
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    // close failed
                }
            }
        }
    }
}
