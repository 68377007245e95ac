package onyx.order;

import java.io.BufferedReader;
import java.io.EOFException;

/**
 * The next order mail of a reader (a mailbox read as text). An order is a block of "Label: value"
 * lines, one label per field (see setField). Other lines are skipped. The block ends at the first
 * blank line after a label was read, or at the end of input. Fields without a label stay null.
 * Throws EOFException when the input ends before a label was read.
 */
public class IncomingBestellung
{
	public String mEmail;
	public String mVorname;
	public String mNachname;
	public String mLand;
	public String mPlz;
	public String mOrt;
	public String mStrasse;
	public String mMitgliedsNr;
	public String mProduktId;

	public IncomingBestellung(BufferedReader br) throws Exception
	{
		boolean found = false;
		for(String ln = br.readLine(); ln != null; ln = br.readLine())
		{
			if(ln.trim().length() == 0)
			{
				if(found) return;
				continue;
			}
			final int sep = ln.indexOf(':');
			if(sep > 0 && setField(ln.substring(0, sep), ln.substring(sep + 1).trim())) found = true;
		}
		if(!found) throw new EOFException("no further order");
	}

	// The label table: returns false for a line that is no order field.
	private boolean setField(String label, String value)
	{
		switch(label.trim())
		{
		case "E-Mail":      mEmail = value; return true;
		case "Vorname":     mVorname = value; return true;
		case "Nachname":    mNachname = value; return true;
		case "Land":        mLand = value; return true;
		case "PLZ":         mPlz = value; return true;
		case "Ort":         mOrt = value; return true;
		case "Strasse":     mStrasse = value; return true;
		case "MitgliedsNr": mMitgliedsNr = value; return true;
		case "Produkt":     mProduktId = value; return true;
		default:            return false;
		}
	}
}
