/*
 * Callbacks for one import run: beginImport, importPoi per POI, then endImport.
 */
package shared.onyx.mapobject.importer;

import shared.onyx.mapobject.Poi;

public interface IImportHandler 
{
	void beginImport();
	void importPoi(Poi poi);
	void endImport();
}
