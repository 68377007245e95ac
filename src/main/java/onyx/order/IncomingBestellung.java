package onyx.order;

import java.io.BufferedReader;
import java.io.EOFException;
import java.util.Locale;

/**
 * The next order mail of a reader (a mailbox read as text). An order is a block of "Label: value"
 * (or "Label=value") lines; labels are matched without regard to case, blanks, '-', '_' and '.'
 * (see setField). Other lines are skipped. The block ends at the first blank line after a label
 * was read, or at the end of input. Fields without a label stay null. Throws EOFException when the
 * input ends before a label was read.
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
			int sep = ln.indexOf(':');
			final int eq = ln.indexOf('=');
			if(sep < 0 || (eq >= 0 && eq < sep)) sep = eq;
			if(sep > 0 && setField(ln.substring(0, sep), ln.substring(sep + 1).trim())) found = true;
		}
		if(!found) throw new EOFException("no further order");
	}

	// The label table: returns false for a line that is no order field.
	private boolean setField(String label, String value)
	{
		switch(label.toLowerCase(Locale.ROOT).replaceAll("[\\s\\-_.]", ""))
		{
		case "email":           mEmail = value; return true;
		case "vorname":         mVorname = value; return true;
		case "nachname":        mNachname = value; return true;
		case "land":            mLand = value; return true;
		case "plz":             mPlz = value; return true;
		case "ort":             mOrt = value; return true;
		case "strasse":
		case "straße":          mStrasse = value; return true;
		case "mitgliedsnr":
		case "mitgliedsnummer": mMitgliedsNr = value; return true;
		case "produktid":
		case "produkt":         mProduktId = value; return true;
		default:                return false;
		}
	}
}
