/*
 * Adapts the feratel XML loader to the Importer contract, passing each CamPoi to the handler's
 * importPoi as soon as it is found.
 */
package shared.onyx.mapobject.importer;

import java.io.InputStream;

import shared.onyx.mapobject.importer.feratel.CamPoi;
import shared.onyx.mapobject.importer.feratel.FeratelXmlLoader;

public class FeratelImporter extends Importer {

	@Override
	protected void processStream(InputStream inputStream, final IImportHandler importHandler) {
		
		FeratelXmlLoader feratelXmlLoader = new FeratelXmlLoader()
		{				
			@Override
			protected void onPoiFound(CamPoi cam) {
				importHandler.importPoi(cam);
			}
		};

		// Load errors are printed and swallowed, so importPois still calls endImport.
		try
		{
			feratelXmlLoader.load(inputStream);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
