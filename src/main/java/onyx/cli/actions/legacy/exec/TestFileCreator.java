/*
 * Writes a test file of a given byte size filled with consecutive 32-bit integers 0, 1, 2 and so
 * on. The constructor rejects sizes not divisible by 4, and generate runs an anonymous FileIo
 * opened with MODE_WRITE whose process callback does the writing.
 */
package onyx.cli.actions.legacy.exec;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import shared.onyx.io.FileIo;

public class TestFileCreator {

	
	private String	mFile;
	private int		mSize;
	
	
	public TestFileCreator(String file, int size) throws Exception {
		mFile = file;
		mSize = size;
		if (mSize % 4 != 0)
			throw new Exception("Size must be a multiple of 4!");
	}
	
	
	public void generate() throws Exception {
		
		//Open mode 3: write
		FileIo fio = new FileIo(mFile, FileIo.MODE_WRITE) {
			@Override
			protected void process(InputStream istream, OutputStream ostream, Object context) throws Exception {
								
				DataOutputStream dos = new DataOutputStream(ostream);
				
				// Example: size 16 gives 4 ints, 0 to 3, each written as 4 bytes by
				// DataOutputStream; size 0 writes nothing.
				int dwordCount = mSize / 4;
				
				for (int i=0;i<dwordCount;i++) {
					dos.writeInt(i);
				}
			}
		};
		
		fio.process();
	}
	
}
