package shared.onyx.location;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import shared.onyx.license.License;

public class BoundingBoxTest
{
	/** A box over the date line, stored in a licence (info field cut to 26 chars) and read back. */
	@Test
	public void wrappingBoxSurvivesLicenseInfo() throws Exception
	{
		BoundingBox box = BoundingBox.withLatStartEndLonStartEnd(-16.3456789, -15.9, 179.8123456, -179.8);
		License lic = new License();
		lic.mDeviceId = new byte[License.KEY_LEN];
		lic.mContentId = new byte[License.KEY_LEN];
		lic.mLicenseId = new byte[License.KEY_LEN];
		lic.setBoundingBox(box);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		lic.toStream(bos);
		License read = new License();
		read.fromStream(new ByteArrayInputStream(bos.toByteArray()));

		BoundingBox back = read.getBoundingBox();
		assertEquals(box.toString(), back.toString());
	}
}
