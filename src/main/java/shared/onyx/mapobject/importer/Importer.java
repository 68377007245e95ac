/*
 * Base for POI importers: subclasses parse a stream in processStream, and importPois wraps that
 * parse in the handler's begin and end calls.
 */
package shared.onyx.mapobject.importer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public  abstract class Importer 
{
	protected abstract void processStream(InputStream inputStream, IImportHandler importHandler);
	
	public void importPois(InputStream inputStream, IImportHandler importHandler)
	{
		// With a null handler or stream nothing runs, not even beginImport or endImport.
		if (importHandler != null && inputStream != null)
		{
			importHandler.beginImport();
			processStream(inputStream, importHandler);
			importHandler.endImport();
		}
	}
	
	public void importPois(String filePath, IImportHandler importHandler)
	{
		File file = new File(filePath);
	       
		// The file is closed after the import; a missing file or I/O error is printed, not thrown.
		try (InputStream inputStream = new FileInputStream(file)) {
			 importPois(inputStream, importHandler);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
