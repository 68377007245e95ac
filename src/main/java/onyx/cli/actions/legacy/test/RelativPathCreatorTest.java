/*
 * JUnit tests fixing how RelativPathCreator strips file URL prefixes and builds paths relative to
 * a root URL.
 */
package onyx.cli.actions.legacy.test;

import org.junit.Assert;
import org.junit.Test;

import shared.onyx.util.RelativPathCreator;

public class RelativPathCreatorTest {
	
	@Test
	public void simpleTest() throws Exception {
		
		String rootUrl = "file://root";
		RelativPathCreator relCreator = new RelativPathCreator(rootUrl);
		
	
		String relPath = relCreator.getRelativePath("file:///root/test.txt");
		Assert.assertEquals("test.txt", relPath);
		
		relPath = relCreator.getRelativePath("file://///root\\test.txt");
		Assert.assertEquals("test.txt", relPath);		
		
	}
	
	
	@Test
	public void removeFileUrlPraefixTest() throws Exception {
		
		String ret;
		
		ret = RelativPathCreator.removeFileUrlPraefix("file://root");
		Assert.assertEquals("root", ret);
			
		ret = RelativPathCreator.removeFileUrlPraefix("file://///root");
		Assert.assertEquals("root", ret);
			
		ret = RelativPathCreator.removeFileUrlPraefix("file:/c:\\root");
		Assert.assertEquals("c:\\root", ret);
		
		ret = RelativPathCreator.removeFileUrlPraefix("file:c:\\root");
		Assert.assertEquals("c:\\root", ret);
		
		// A bare prefix leaves an empty string.
		ret = RelativPathCreator.removeFileUrlPraefix("file:///");
		Assert.assertEquals("", ret);
		
		// A string without a file: prefix comes back unchanged.
		ret = RelativPathCreator.removeFileUrlPraefix("/abcd/efgh");
		Assert.assertEquals("/abcd/efgh", ret);		
	}
}
